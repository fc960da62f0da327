/*
 * A store as returned by the backend, identified by StoreId.
 */
package com.example.bbc.dataModels;

public class Store {
    public int StoreId;
    public String Name;
}
