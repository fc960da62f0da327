/*
 * A preparation area and the address of its receipt printer.
 */
package com.example.bbc.dataModels;

public class PreparationZone {
    public int PreparationZoneId;
    public String Name;
    /** host[:port] of the zone's receipt printer. */
    public String NonFiscalPrinterIp;
}
