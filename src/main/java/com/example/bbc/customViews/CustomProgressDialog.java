/*
 * A plain Dialog whose delayedDismiss closes it half a second later on the main thread.
 */
package com.example.bbc.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A progress dialog that can be dismissed a moment later, so that it never just flashes.
 */
public class CustomProgressDialog extends Dialog {
    private static final long DISMISS_DELAY_MS = 500L;

    public CustomProgressDialog(Context context) {
        super(context);
    }

    public void delayedDismiss() {
        // Posting to the main looper lets this be called from any thread. dismiss runs 500 ms
        // later whatever happens in between.
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, DISMISS_DELAY_MS);
    }
}
