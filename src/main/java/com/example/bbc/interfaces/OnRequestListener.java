/*
 * Callback for one backend request made through State.send.
 */
package com.example.bbc.interfaces;

import com.example.bbc.modules.State;

/**
 * Answer to a request made through State, delivered on the main thread.
 */
public interface OnRequestListener {
    /**
     * object is whatever the request's onResult returned, and may be null for requests with no
     * parsed body.
     */
    void onSuccessfulResponse(Object object, State.RequestType requestType);

    void onError(String errorString);
}
