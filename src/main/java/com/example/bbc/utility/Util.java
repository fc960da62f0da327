/*
 * Small UI helpers for alerts and toasts, and price text with two decimals and a euro sign.
 */
package com.example.bbc.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

public class Util {
    public static void showSimpleAlert(Context context, String title, String message) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showToastMessage(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static String getPriceString(double price) {
        // Uses the default locale's decimal separator, so 12.5 shows as 12,50 € in Italian and
        // 12.50 € in English.
        return String.format(Locale.getDefault(), "%.2f €", price);
    }
}
