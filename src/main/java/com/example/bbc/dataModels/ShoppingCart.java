/*
 * Holds a table's order: its items, its payments and its totals. CartItem renders itself as
 * quantity x name for tickets and screens.
 */
package com.example.bbc.dataModels;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCart {
    public enum PayMethod { UNIQUE_ACCOUNT }

    public int diningTableId;
    public double netValue;
    public Double totalPaid;
    public Double change;
    public PayMethod paymentMethod;
    public List<CartItem> cartItems = new ArrayList<>();
    public List<Payment> payments = new ArrayList<>();

    public static class CartItem {
        public String name;
        public int quantity;
        /** The price of one. */
        public double price;

        @Override
        public String toString() {
            // Used by the kitchen screen, the cart screen and printed tickets. For example,
            // quantity 2 and name Water give 2 x Water, with no price.
            return quantity + " x " + name;
        }
    }
}
