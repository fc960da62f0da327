/*
 * Holds the app's settings in one public singleton whose fields load copies from the default
 * shared preferences. BaseAppCompatActivity calls load each time a screen is created, so a changed
 * preference is seen by the next screen created. State, TransactionHandler, EpsonFiscalPrinter and
 * StandaloneModeController read the fields at each call.
 */
package com.example.bbc.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, read from the default shared preferences. No address has a default: the
 * backend and the payment terminal are found only where the settings point.
 */
public class Settings {
    public static final Settings Instance = new Settings();

    /**
     * Boxed, but never null after load, since it falls back to 1.
     */
    public Integer storeId;
    /** The backend's base address, such as http://host:port. */
    public String serverUrl;
    public String terminalIp;
    /**
     * 0 when unset.
     */
    public int terminalPort;
    public boolean standaloneMode;
    public boolean allowEReceipt;
    /** The password that releases a table locked by another device. */
    public String tableUnlockPassword;

    public void load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each key must hold the type read here. SharedPreferences throws ClassCastException if,
        // for example, this key was saved as a String.
        storeId = preferences.getInt("storeId_preference", 1);
        serverUrl = preferences.getString("serverUrl_preference", null);
        terminalIp = preferences.getString("terminalIp_preference", null);
        terminalPort = preferences.getInt("terminalPort_preference", 0);
        standaloneMode = preferences.getBoolean("standaloneMode_preference", false);
        allowEReceipt = preferences.getBoolean("allowEReceipt_preference", false);
        // A built-in default applies when no password is stored.
        tableUnlockPassword = preferences.getString("tableUnlockPassword_preference", "4444");
    }
}
