/*
 * A named place where tables stand, loaded per store by State.
 */
package com.example.bbc.dataModels;

public class DiningTableLocation {
    public int DiningTableLocationId;
    public String Name;
}
