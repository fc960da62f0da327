/*
 * Lists the current table's cart items, one per line with their unit price, and shows the cart's
 * net value as the total. All of the data comes from State.
 */
package com.example.bbc.ipos.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

/**
 * The cart of the table that was opened (extra diningTableId): its items and its total.
 */
public class ShoppingCartActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);
        // State.Instance.currentDiningTable and shoppingCart must be set before this screen
        // starts, or these reads throw.
        setTitle(State.Instance.currentDiningTable.Name);

        ShoppingCart cart = State.Instance.shoppingCart;
        StringBuilder items = new StringBuilder();
        for (ShoppingCart.CartItem item : cart.cartItems) {
            // Shows the unit price, not quantity times price. For example: 2 x Water   1,50 €.
            items.append(item).append("   ").append(Util.getPriceString(item.price)).append('\n');
        }
        ((TextView) findViewById(R.id.tvCartItems)).setText(items);
        ((TextView) findViewById(R.id.tvCartTotal))
                .setText(getString(R.string.ShoppingCartTotal, Util.getPriceString(cart.netValue)));
    }
}
