/*
 * Base activity for the app's screens.
 */
package com.example.bbc.interfaces;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.bbc.modules.Settings;

/**
 * Base of every screen: the settings are read afresh whenever a screen is created.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate. A subclass that calls super.onCreate first can therefore read
        // fresh Settings in the rest of its own onCreate.
        Settings.Instance.load(this);
    }
}
