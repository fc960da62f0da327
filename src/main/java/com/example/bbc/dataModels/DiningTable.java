/*
 * Models a dining table as exchanged with the backend in JSON, together with its lock, its order
 * and its cart. Gson fills the fields by these exact names.
 */
package com.example.bbc.dataModels;

public class DiningTable {
    /** The screen that shows a list of tables. */
    public enum context { DINING_TABLES }

    public int DiningTableId;
    public int StoreId;
    /** Below 0 for a fictive (self-order) table, which has no place on the map. */
    public int DiningTableLocationId;
    public String Name;
    /**
     * Used with LockTime to pick the cell colour in DiningTablesAdapter.
     */
    public boolean IsOccupied;
    public boolean IsFictional;
    public double TotalPrice;
    /** Set while another device holds the table. */
    public String LockTime;
    public String OrderStartTime;
    public String OrderType;
    public String ProductsJson;
    public String Notes;
    /**
     * Read by the kitchen screen, which skips tables where this is null or has no items.
     */
    public ShoppingCart ShoppingCart;
}
