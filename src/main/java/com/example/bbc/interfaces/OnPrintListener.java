/*
 * Callback for a print job's outcome.
 */
package com.example.bbc.interfaces;

/**
 * Answer to a print job, delivered on the main thread.
 */
public interface OnPrintListener {
    void onSuccess();

    void onError(String errorMessage);
}
