/*
 * Sends card payment and refund requests to the payment terminal through State.send. The answer
 * therefore arrives on the main thread, parsed as an ElectronicPaymentResponse with type
 * ELECTRONIC_PAYMENT.
 */
package com.example.bbc.modules;

import android.content.Context;

import com.example.bbc.dataModels.ElectronicPaymentResponse;
import com.example.bbc.interfaces.OnRequestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The link to the card payment terminal, which answers an ElectronicPaymentResponse.
 */
public class TransactionHandler {
    public static final TransactionHandler Instance = new TransactionHandler();

    /**
     * Asks the terminal for a payment of amount. A null terminalIp means the one in the settings;
     * a plain sale leaves originalStan (the transaction that a refund undoes) null and isRefund false.
     */
    public void sendElectronicPayment(Context context, double amount, String terminalIp, int terminalPort,
                                      String originalStan, boolean isRefund, OnRequestListener listener) {
        // Only the address falls back to the settings. The port is always the argument.
        String ip = terminalIp == null ? Settings.Instance.terminalIp : terminalIp;
        // The map is not a String, so request serialises it to JSON with the keys Amount,
        // OriginalStan and IsRefund.
        Map<String, Object> request = new HashMap<>();
        request.put("Amount", amount);
        request.put("OriginalStan", originalStan);
        request.put("IsRefund", isRefund);
        // The URL is built here rather than through api, so it does not depend on serverUrl.
        State.Instance.send("POST", "http://" + ip + ":" + terminalPort + "/payment", request,
                ElectronicPaymentResponse.class, State.RequestType.ELECTRONIC_PAYMENT, Function.identity(), listener);
    }
}
