/*
 * A payment recorded on a cart, with the card data from the terminal's answer.
 */
package com.example.bbc.dataModels;

public class Payment {
    public PaymentType PaymentType;
    public Integer PaymentTypeId;
    public String Name;
    public double Amount;
    public String OperationType;
    public String STAN;
    public String PAN;
    public String Ticket;
    public String TerminalId;
}
