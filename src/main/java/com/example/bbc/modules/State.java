/*
 * Holds the app-wide state in one singleton and talks to the backend over HTTP. Each load method
 * builds a URL with api and calls send. send runs request on a new thread and parses the JSON with
 * Parser into the given class. Then, on the main thread, it applies onResult and calls the
 * listener, so fields such as diningTables are written on the main thread. Screens read the filled
 * fields after their callback. TransactionHandler and EpsonFiscalPrinter reuse send with full URLs
 * of their own.
 */
package com.example.bbc.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.example.bbc.dataModels.DefaultResult;
import com.example.bbc.dataModels.DiningTable;
import com.example.bbc.dataModels.DiningTableLocation;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.PreparationZone;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.Store;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.utility.Parser;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The app's shared state and its requests to the backend. Every request runs off the main thread;
 * its answer fills the matching field and reaches the listener on the main thread.
 */
public class State {
    public static final State Instance = new State();

    public enum RequestType {
        STORE, DINING_TABLE_LOCATIONS, DINING_TABLES, DINING_TABLE, UPDATE_DINING_TABLE,
        DELETE_DINING_TABLE, PREPARATION_ZONES, PAYMENT_TYPES, PROGRESSIVE, ELECTRONIC_PAYMENT, PRINT
    }

    public Store store;
    /**
     * Set outside this class. ShoppingCartActivity reads this and currentDiningTable and needs
     * both non-null.
     */
    public ShoppingCart shoppingCart;
    public DiningTable currentDiningTable;
    public List<DiningTable> currentDiningTables = new ArrayList<>();
    /**
     * Replaced, not changed in place, by each loadDiningTables answer, so a reference held earlier
     * keeps the old tables.
     */
    public List<DiningTable> diningTables = new ArrayList<>();
    public List<DiningTableLocation> diningTableLocations = new ArrayList<>();
    public List<PreparationZone> preparationZones = new ArrayList<>();
    /**
     * Searched by PaymentType.getPaymentType. loadPaymentTypes does not write it.
     */
    public List<PaymentType> payments = new ArrayList<>();
    /**
     * Read by DiningTablesAdapter.updateData to decide whether the add item comes first.
     */
    public boolean isInTableEditMode;
    public String contactEmail;
    public boolean enableEreceiptDigitalOnly;
    /**
     * Decided once, when Instance is created, from the device maker's name, ignoring case.
     */
    public boolean isPAXDevice = "PAX".equalsIgnoreCase(Build.MANUFACTURER);

    public void loadStore(Context context, OnRequestListener listener) {
        // The store id comes from Settings, so Settings must be loaded first, which
        // BaseAppCompatActivity does. The parsed store replaces store.
        send("GET", api("stores/" + Settings.Instance.storeId), null, Store.class,
                RequestType.STORE, loaded -> store = loaded, listener);
    }

    public void loadDiningTableLocations(Context context, Integer storeId, OnRequestListener listener) {
        send("GET", api("stores/" + storeId + "/locations"), null, DiningTableLocation[].class,
                RequestType.DINING_TABLE_LOCATIONS, loaded -> diningTableLocations = new ArrayList<>(Arrays.asList(loaded)), listener);
    }

    public void loadDiningTables(Context context, OnRequestListener listener, int storeId) {
        send("GET", api("stores/" + storeId + "/tables"), null, DiningTable[].class,
                RequestType.DINING_TABLES, loaded -> diningTables = new ArrayList<>(Arrays.asList(loaded)), listener);
    }

    public void loadSpecificDiningTable(Context context, OnRequestListener listener, int diningTableId) {
        // The parsed table goes to the listener as it is, and no field changes.
        send("GET", api("tables/" + diningTableId), null, DiningTable.class,
                RequestType.DINING_TABLE, Function.identity(), listener);
    }

    /** Saves the table: id 0 creates a new one, whose saved form is the answer. */
    public void updateDiningTable(Context context, DiningTable diningTable, OnRequestListener listener) {
        send("POST", api("tables"), diningTable, DiningTable.class,
                RequestType.UPDATE_DINING_TABLE, Function.identity(), listener);
    }

    public void deleteDiningTable(Context context, DiningTable diningTable, OnRequestListener listener) {
        // type is null, so nothing is parsed and the listener gets null. Any status below 400
        // counts as success.
        send("DELETE", api("tables/" + diningTable.DiningTableId), null, null,
                RequestType.DELETE_DINING_TABLE, Function.identity(), listener);
    }

    public void loadPreparationZones(Context context, OnRequestListener listener, int storeId) {
        send("GET", api("stores/" + storeId + "/zones"), null, PreparationZone[].class,
                RequestType.PREPARATION_ZONES, loaded -> preparationZones = new ArrayList<>(Arrays.asList(loaded)), listener);
    }

    /** Answers the list of payment types; the caller adds it to {@link #payments}. */
    public void loadPaymentTypes(Context context, OnRequestListener listener) {
        // onResult only wraps the array in a new list. For example, three parsed types reach the
        // listener as a three-element ArrayList.
        send("GET", api("paymenttypes"), null, PaymentType[].class,
                RequestType.PAYMENT_TYPES, loaded -> new ArrayList<>(Arrays.asList(loaded)), listener);
    }

    /** Answers a DefaultResult whose ResultCode is the next number of the named counter. */
    public void getNextProgressive(Context context, String name, OnRequestListener listener) {
        // Uri.encode keeps the name to one path segment: a b becomes a%20b. The POST carries no
        // body.
        send("POST", api("progressives/" + Uri.encode(name)), null, DefaultResult.class,
                RequestType.PROGRESSIVE, Function.identity(), listener);
    }

    /** The screen's width in dp. */
    public int getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 pixels at density 2.625 give 411 dp, with the fraction cut off by the
        // int cast.
        return (int) (metrics.widthPixels / metrics.density);
    }

    /** One grid column for every 160 dp of screen width, at least two. */
    public int setGridColumnWidthBasedOnResolution(Context context) {
        // 411 dp gives 411 / 160 = 2 columns and 1280 dp gives 8. A 300 dp screen gives 1, which
        // is raised to 2.
        return Math.max(2, getScreenResolution(context) / 160);
    }

    /** Hands the payment to the PAX payment app, which answers at ipos://paymentresult. */
    public void startPaxElectronicPaymentIntent(Activity activity, double amount) {
        // Locale.US fixes the dot as the decimal separator, so 12.5 becomes 12.50 even under a
        // comma locale. appendQueryParameter percent-encodes the return address.
        Uri uri = new Uri.Builder().scheme("paxpayment").authority("sale")
                .appendQueryParameter("amount", String.format(Locale.US, "%.2f", amount))
                .appendQueryParameter("returnUrl", "ipos://paymentresult")
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private static String api(String path) {
        // A null serverUrl gives a string that starts with null. new URL rejects it, and the error
        // reaches the listener's onError.
        return Settings.Instance.serverUrl + "/" + path;
    }

    /**
     * Sends one request off the main thread. On the main thread, onResult turns the parsed answer
     * (null when type is null) into what the listener gets, filling a field on the way.
     */
    public <T> void send(String method, String url, Object body, Class<T> type, RequestType requestType,
                         Function<? super T, ?> onResult, OnRequestListener listener) {
        // The handler targets the main looper, so send can be called from any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String response = request(method, url, body);
                // Parsing runs on the worker thread. Only onResult and the listener run on the
                // main thread.
                T parsed = type == null ? null : new Parser<T>().parse(response, type);
                mainHandler.post(() -> listener.onSuccessfulResponse(onResult.apply(parsed), requestType));
            } catch (Exception e) {
                // Any failure while connecting, checking the status or parsing becomes one
                // message. If the exception has no message, its toString is used instead.
                mainHandler.post(() -> listener.onError(e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }).start();
    }

    /** A body that is a String goes as it is, any other as JSON. */
    private static String request(String method, String url, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // setDoOutput must come before getOutputStream. With no body, nothing is written.
        if (body != null) {
            connection.setDoOutput(true);
            String text = body instanceof String ? (String) body : new Gson().toJson(body);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request. A status of 400 or above becomes an IOException
        // naming the method, the URL and the code, for example HTTP 404.
        if (connection.getResponseCode() >= 400) {
            throw new IOException(method + " " + url + ": HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            // The lines are joined with \n, so the final line break is dropped. JSON parsing is
            // unaffected.
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                    .collect(Collectors.joining("\n"));
        }
    }
}
