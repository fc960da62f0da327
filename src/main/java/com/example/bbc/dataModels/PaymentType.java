/*
 * Describes a payment type as the backend sends it, with code constants and a lookup over the
 * types held in State.Instance.payments.
 */
package com.example.bbc.dataModels;

import com.example.bbc.modules.State;

public class PaymentType {
    public static class PaymentTypeString {
        public static final String EP1 = "EP1";
        public static final String DC1 = "DC1";
        public static final String CC1 = "CC1";
    }

    public static class PaymentCategory {
        public static final String EFT = "EFT";
    }

    public int PosPaymentTypeId;
    public String Code;
    public String Name;
    public String CategoryCode;

    /** The loaded payment type with that code, or null. */
    public static PaymentType getPaymentType(String code) {
        // A linear scan that returns the first match. code must not be null, because equals is
        // called on it, while types with a null Code are skipped. An empty payments list gives
        // null.
        for (PaymentType paymentType : State.Instance.payments) {
            if (code.equals(paymentType.Code)) {
                return paymentType;
            }
        }
        return null;
    }
}
