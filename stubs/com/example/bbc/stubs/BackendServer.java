package com.example.bbc.stubs;

import com.example.bbc.dataModels.DefaultResult;
import com.example.bbc.dataModels.DiningTable;
import com.example.bbc.dataModels.DiningTableLocation;
import com.example.bbc.dataModels.PaymentType;
import com.example.bbc.dataModels.PreparationZone;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.dataModels.Store;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the backend server, which can't be had here: an in-memory store seeded from
 * stubs/backend-seed.json, answering the calls that State makes:
 * GET stores/{id}, stores/{id}/locations, stores/{id}/tables, stores/{id}/zones, paymenttypes,
 * tables/{id}; POST tables (save), progressives/{name}; DELETE tables/{id}.
 */
public class BackendServer extends StubServer {
    private static final String SELF_ORDER_ZONE_NAME = "SelfOrder";

    static class Seed {
        Store store;
        List<DiningTableLocation> locations;
        List<DiningTable> tables;
        List<PreparationZone> zones;
        List<PaymentType> paymentTypes;
    }

    private final Gson gson = new Gson();
    private final Seed data;
    private final Map<String, Integer> progressives = new HashMap<>();
    private int nextTableId;
    private int answered;

    /** The SelfOrder zone prints on printerAddress (host:port). */
    public BackendServer(String printerAddress) throws IOException {
        data = gson.fromJson(Files.readString(Path.of("stubs/backend-seed.json")), Seed.class);
        for (PreparationZone zone : data.zones) {
            if (SELF_ORDER_ZONE_NAME.equals(zone.Name)) zone.NonFiscalPrinterIp = printerAddress;
        }
        for (DiningTable table : new ArrayList<>(data.tables)) {
            save(table);
        }
    }

    public String url() {
        return "http://" + address();
    }

    /** The stored table with that id, or null. */
    public synchronized DiningTable table(int id) {
        return data.tables.stream().filter(table -> table.DiningTableId == id).findFirst().orElse(null);
    }

    /** How many requests have been answered so far. */
    public synchronized int answered() {
        return answered;
    }

    public synchronized List<DiningTable> tables() {
        return new ArrayList<>(data.tables);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String route = exchange.getRequestMethod() + " " + path[0] + (path.length > 2 ? "/" + path[2] : "");
        boolean ofStore = path[0].equals("stores") && Integer.parseInt(path[1]) == data.store.StoreId;
        Object result;
        switch (route) {
            case "GET stores": result = ofStore ? data.store : null; break;
            case "GET stores/locations": result = ofStore ? data.locations : null; break;
            case "GET stores/tables": result = ofStore ? data.tables : null; break;
            case "GET stores/zones": result = ofStore ? data.zones : null; break;
            case "GET paymenttypes": result = data.paymentTypes; break;
            case "GET tables": result = tableOrBlank(Integer.parseInt(path[1])); break;
            case "POST tables": result = save(gson.fromJson(body(exchange), DiningTable.class)); break;
            case "DELETE tables": result = table(Integer.parseInt(path[1])); data.tables.remove(result); break;
            case "POST progressives": result = nextProgressive(path[1]); break;
            default: result = null;
        }
        if (result == null) {
            answer(exchange, 404, "not found: " + route);
        } else {
            answer(exchange, 200, gson.toJson(result));
        }
        answered++;
    }

    /** A table that is not stored yet comes back blank, with that id and an empty cart. */
    private DiningTable tableOrBlank(int id) {
        DiningTable table = table(id);
        if (table == null) {
            table = new DiningTable();
            table.DiningTableId = id;
            table.StoreId = data.store.StoreId;
            table.ShoppingCart = new ShoppingCart();
        }
        return table;
    }

    /** Id 0 creates a table with a new id; an id not stored yet creates it under that id. */
    private DiningTable save(DiningTable table) {
        if (table.ShoppingCart == null) table.ShoppingCart = new ShoppingCart();
        table.TotalPrice = table.ShoppingCart.netValue;
        if (table.DiningTableId == 0) table.DiningTableId = ++nextTableId;
        nextTableId = Math.max(nextTableId, table.DiningTableId < 10000 ? table.DiningTableId : 0);
        data.tables.removeIf(stored -> stored.DiningTableId == table.DiningTableId);
        data.tables.add(table);
        return table;
    }

    private DefaultResult nextProgressive(String name) {
        DefaultResult result = new DefaultResult();
        result.ResultCode = progressives.merge(name, 1, Integer::sum);
        return result;
    }
}
