/*
 * Shows the kitchen screen by hosting a KitchenFragment, but only once State.Instance.store is
 * available. If the store is missing, onCreate asks State to load it. On success the UI is built
 * on the UI thread; on failure the app sends the user to MainActivity and closes this screen. Back
 * presses are dropped when StandaloneModeController.shouldBlockBack() says so, and otherwise go to
 * the fragment first. New intents are passed on to the fragment, and the standalone system UI is
 * applied again on resume and whenever the window regains focus.
 */
package com.example.bbc.ipos.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.fragments.KitchenFragment;
import com.example.bbc.ipos.standalone.StandaloneModeController;
import com.example.bbc.modules.State;

public class KitchenActivity extends BaseAppCompatActivity {
    /**
     * Stays null until startUi runs, which can happen after an asynchronous store load, so
     * onNewIntent and onBackPressed both check it for null.
     */
    KitchenFragment kitchenFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (State.Instance.store == null) {
            // Both callbacks switch to the UI thread with runOnUiThread before they set views or
            // start activities.
            State.Instance.loadStore(this, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    runOnUiThread(() -> startUi());
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        // Fallback or close if store load fails
                        startActivity(new Intent(KitchenActivity.this, MainActivity.class));
                        finish();
                    });
                }
            });
        } else {
            // The store is already loaded, so the layout is built right away inside onCreate.
            startUi();
        }
    }

    private void startUi() {
        setContentView(R.layout.activity_kitchen);

        // The up arrow is shown only outside standalone mode, and getSupportActionBar() is null
        // when the theme has no action bar.
        if (!StandaloneModeController.isStandaloneEnabled() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        StandaloneModeController.applyStandaloneUi(this);

        FragmentManager fragmentManager = getFragmentManager();
        kitchenFragment = new KitchenFragment();

        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, kitchenFragment)
                .commit();

        // Rebuilds the options menu after the fragment is committed, and onResume does the same on
        // each return.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In standalone mode the home item is never turned into a back press.
        if (StandaloneModeController.isStandaloneEnabled()) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls return it instead of the launch intent.
        setIntent(intent);
        if (kitchenFragment != null) {
            kitchenFragment.handleIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (StandaloneModeController.shouldBlockBack()) return;
        // The fragment's onBackPressed returning true means it handled the press, and only false
        // reaches the default behaviour. While the store is still loading the fragment is null, so
        // back is ignored.
        if (kitchenFragment != null && !kitchenFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StandaloneModeController.reapplySystemUiIfStandalone(this);
        invalidateOptionsMenu();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus triggers the reapply; losing focus does nothing.
        if (hasFocus) {
            StandaloneModeController.reapplySystemUiIfStandalone(this);
        }
    }
}
