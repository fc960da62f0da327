/*
 * Wraps Gson to turn a JSON text into an instance of the given class.
 */
package com.example.bbc.utility;

import com.google.gson.Gson;

public class Parser<T> {
    public T parse(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
