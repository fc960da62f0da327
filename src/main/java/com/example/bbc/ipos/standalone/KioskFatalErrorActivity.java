/*
 * Shows a title and a message passed as intent extras by start.
 */
package com.example.bbc.ipos.standalone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.ipos.R;

/**
 * The kiosk's out-of-service screen: a title and a message.
 */
public class KioskFatalErrorActivity extends BaseAppCompatActivity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";

    /**
     * Packs the title and message as extras under the keys that onCreate reads back.
     */
    public static void start(Context context, String title, String message) {
        context.startActivity(new Intent(context, KioskFatalErrorActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras give null, so the TextView shows no text.
        setContentView(R.layout.activity_kiosk_fatal_error);
        ((TextView) findViewById(R.id.tvFatalTitle)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.tvFatalMessage)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
    }
}
