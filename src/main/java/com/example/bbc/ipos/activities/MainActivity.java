/*
 * Entry screen: fills State.Instance.store from the backend when it is still empty, then puts a
 * TablesFragment into fragmentContainer. State is a singleton, so the store is fetched only once
 * per process.
 */
package com.example.bbc.ipos.activities;

import android.os.Bundle;

import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.fragments.TablesFragment;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

/**
 * The launcher: loads the store when none is loaded, then shows the tables screen.
 */
public class MainActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The Settings this load relies on were read by super.onCreate just above.
        if (State.Instance.store == null) {
            State.Instance.loadStore(this, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object response, State.RequestType requestType) {
                    showTables();
                }

                @Override
                public void onError(String error) {
                    // On failure only the alert is shown, and the tables screen is never opened.
                    Util.showSimpleAlert(MainActivity.this, getString(R.string.GeneralError), error);
                }
            });
        } else {
            showTables();
        }
    }

    private void showTables() {
        // replace rather than add, so calling this again swaps the fragment instead of stacking a
        // second one.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new TablesFragment())
                .commit();
    }
}
