/*
 * Shows the orders board by hosting an OrdersBoardFragment, but only when State.Instance.store is
 * already loaded. It never loads the store itself: without one it sends the user to MainActivity
 * and finishes. Standalone mode, checked through StandaloneModeController, hides the up arrow,
 * stops the home item from acting as back, can block back entirely, and has its system UI applied
 * again on resume and on regaining focus.
 */
package com.example.bbc.ipos.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.fragments.OrdersBoardFragment;
import com.example.bbc.ipos.standalone.StandaloneModeController;
import com.example.bbc.modules.State;

public class OrdersBoardActivity extends BaseAppCompatActivity {

    private OrdersBoardFragment ordersBoardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (State.Instance.store == null) {
            // The return after finish() stops the layout and fragment from being set up on an
            // activity that is already closing.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_orders_board);

        // A null action bar means the theme has none, so there is nothing to configure.
        if (!StandaloneModeController.isStandaloneEnabled() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        StandaloneModeController.applyStandaloneUi(this);

        FragmentManager fragmentManager = getFragmentManager();
        ordersBoardFragment = new OrdersBoardFragment();

        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, ordersBoardFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (StandaloneModeController.isStandaloneEnabled()) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true marks the home press as consumed once onBackPressed has run.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When blocking is active the press is dropped before the default behaviour can finish the
        // activity.
        if (StandaloneModeController.shouldBlockBack()) return;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StandaloneModeController.reapplySystemUiIfStandalone(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied only when focus comes back, for example after a dialog closes.
        if (hasFocus) {
            StandaloneModeController.reapplySystemUiIfStandalone(this);
        }
    }
}
