package com.example.bbc.stubs;

import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for the card payment terminal (a device): answers a JSON payment request on /payment,
 * approving an amount up to the limit it was started with and declining one above it, with a
 * rising STAN, a masked PAN, its terminal id, the card type it was started with (CreditCard,
 * DebitCard or BancomatCard) and a ticket that names its card circuit.
 */
public class PaymentTerminalStub extends StubServer {
    private static final String TERMINAL_ID = "TERM0001";

    private final double limit;
    private final String cardType;
    private final String circuit;
    private int stan;

    public PaymentTerminalStub(double limit, String cardType, String circuit) throws IOException {
        this.limit = limit;
        this.cardType = cardType;
        this.circuit = circuit;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
        double amount = request.get("Amount").getAsDouble();
        ElectronicPaymentResponse response = new ElectronicPaymentResponse();
        // Approval compares only the amount with the starting limit; a real terminal gets it from
        // the card issuer.
        response.IsTransactionOK = amount <= limit;
        response.Stan = String.format(Locale.US, "%06d", ++stan);
        // Every answer has this fixed PAN, not the card's own.
        response.Pan = "************4242";
        response.TerminalId = TERMINAL_ID;
        response.CardType = cardType;
        response.Ticket = String.join("\r\n", "TERMINAL " + TERMINAL_ID, circuit,
                String.format(Locale.US, "AMOUNT %.2f", amount), response.IsTransactionOK ? "APPROVED" : "DECLINED");
        answer(exchange, 200, new Gson().toJson(response));
    }
}
