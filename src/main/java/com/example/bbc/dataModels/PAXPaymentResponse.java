/*
 * Holds the PAX payment app's result and converts it into the ElectronicPaymentResponse used for
 * terminal payments.
 */
package com.example.bbc.dataModels;

/** The extended JSON answer of the PAX payment app. */
public class PAXPaymentResponse {
    /** APPROVED when the payment went through. */
    public String Result;
    public String TransactionNumber;
    public String MaskedCardNumber;
    public String Receipt;
    public String TerminalId;
    public String CardType;

    /**
     * Reads only the argument, not this object's own fields. IsTransactionOK is true only when
     * Result equals APPROVED, ignoring case, and a null Result gives false. The other fields are
     * copied one for one.
     */
    public ElectronicPaymentResponse mapPaxResponseToPaymentResponse(PAXPaymentResponse paxResponse) {
        ElectronicPaymentResponse response = new ElectronicPaymentResponse();
        response.IsTransactionOK = "APPROVED".equalsIgnoreCase(paxResponse.Result);
        response.Stan = paxResponse.TransactionNumber;
        response.Pan = paxResponse.MaskedCardNumber;
        response.Ticket = paxResponse.Receipt;
        response.TerminalId = paxResponse.TerminalId;
        response.CardType = paxResponse.CardType;
        return response;
    }
}
