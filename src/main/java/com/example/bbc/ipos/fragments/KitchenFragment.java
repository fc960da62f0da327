/*
 * Lists the open orders by fetching the store's tables through State and writing, for each table
 * with items, its name followed by its indented items into one TextView. The list is fetched again
 * whenever the view is created or handleIntent is called. The request replaces
 * State.Instance.diningTables, which other screens also read.
 */
package com.example.bbc.ipos.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bbc.dataModels.DiningTable;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;

/**
 * The store's open orders: every table whose cart has items, with its name and its items.
 */
public class KitchenFragment extends Fragment {

    private TextView ordersView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kitchen, container, false);
        ordersView = view.findViewById(R.id.tvKitchenOrders);
        // The first load starts as soon as the view exists, and the answer fills ordersView later
        // on the main thread.
        loadOrders();
        return view;
    }

    /**
     * The intent's contents are not read; any new intent only triggers a reload.
     */
    public void handleIntent(Intent intent) {
        loadOrders();
    }

    /** The kitchen screen has nothing to go back from, so back and Up go on to the activity. */
    public boolean onBackPressed() {
        return false;
    }

    private void loadOrders() {
        // Needs State.Instance.store to be loaded already, because its StoreId is read when the
        // request is made.
        State.Instance.loadDiningTables(getActivity(), new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                StringBuilder orders = new StringBuilder();
                for (DiningTable table : State.Instance.diningTables) {
                    if (table.ShoppingCart == null || table.ShoppingCart.cartItems.isEmpty()) continue;
                    orders.append(table.Name).append('\n');
                    for (ShoppingCart.CartItem item : table.ShoppingCart.cartItems) {
                        orders.append("    ").append(item).append('\n');
                    }
                }
                ordersView.setText(orders);
            }

            @Override
            public void onError(String errorString) {
                // On failure the error text replaces the order list.
                ordersView.setText(errorString);
            }
        }, State.Instance.store.StoreId);
    }
}
