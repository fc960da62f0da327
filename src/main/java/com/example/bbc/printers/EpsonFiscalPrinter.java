/*
 * Prints plain-text self-order tickets by POSTing them to the network printer of a preparation
 * zone. It uses State.send and turns its callbacks into OnPrintListener calls. The printer address
 * comes from State.Instance.preparationZones, so loadPreparationZones must have answered before
 * printing.
 */
package com.example.bbc.printers;

import android.content.Context;

import com.example.bbc.dataModels.PreparationZone;
import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.interfaces.OnPrintListener;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;

import java.util.List;
import java.util.function.Function;

/**
 * The receipt printer, reached over the network at the address of its preparation zone.
 */
public class EpsonFiscalPrinter {
    private static final String SELF_ORDER_ZONE_NAME = "SelfOrder";

    /**
     * Read from Settings at each call, so it follows the latest load.
     */
    public boolean isAllowEReceipt() {
        return Settings.Instance.allowEReceipt;
    }

    /** Prints the order number and the items on the printer of the SelfOrder zone. */
    public void printSelfOrderNonFiscalTicket(Context context, String tableName, List<ShoppingCart.CartItem> cartItems,
                                              OnPrintListener listener) {
        String printerIp = null;
        // The loop does not stop at a match, so if several zones are named SelfOrder, ignoring
        // case, the last one's printer wins. With no match, printerIp stays null.
        for (PreparationZone zone : State.Instance.preparationZones) {
            if (SELF_ORDER_ZONE_NAME.equalsIgnoreCase(zone.Name)) printerIp = zone.NonFiscalPrinterIp;
        }
        // For example, table 12 with 2 x Water gives ORDER 12, then 2 x Water, each line ending in
        // \n.
        StringBuilder ticket = new StringBuilder("ORDER ").append(tableName).append('\n');
        for (ShoppingCart.CartItem item : cartItems) {
            ticket.append(item).append('\n');
        }
        // The ticket is a String, so request sends it as it is rather than as JSON. type is null,
        // so the printer's reply is never parsed.
        State.Instance.send("POST", "http://" + printerIp + "/print", ticket.toString(), null,
                State.RequestType.PRINT, Function.identity(), new OnRequestListener() {
                    @Override
                    public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                        // The null result is dropped. Success means only that the printer answered
                        // with a status below 400.
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(String errorString) {
                        listener.onError(errorString);
                    }
                });
    }
}
