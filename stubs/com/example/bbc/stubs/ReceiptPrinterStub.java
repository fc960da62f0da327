package com.example.bbc.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the receipt printer (a device): receives each ticket as the text of a POST, keeps
 * it in {@link #printed}, writes it to the output and answers success.
 */
public class ReceiptPrinterStub extends StubServer {
    public final List<String> printed = new CopyOnWriteArrayList<>();

    public ReceiptPrinterStub() throws IOException {
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String ticket = body(exchange);
        printed.add(ticket);
        System.out.println("[printer]\n" + ticket);
        answer(exchange, 200, "OK");
    }
}
