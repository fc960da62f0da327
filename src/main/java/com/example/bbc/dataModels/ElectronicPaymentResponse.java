/*
 * Gson fills this object from the terminal's JSON reply, or PAXPaymentResponse builds it from the
 * PAX app's answer.
 */
package com.example.bbc.dataModels;

/** The payment terminal's answer to a payment request. */
public class ElectronicPaymentResponse {
    public boolean IsTransactionOK;
    public String Stan;
    public String Pan;
    public String Ticket;
    public String TerminalId;
    /** CreditCard, DebitCard or BancomatCard. */
    public String CardType;
}
