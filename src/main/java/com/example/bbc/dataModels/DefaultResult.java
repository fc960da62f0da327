/*
 * Carries the single integer the backend returns for simple results, such as the next number of a
 * counter.
 */
package com.example.bbc.dataModels;

public class DefaultResult {
    public int ResultCode;
}
