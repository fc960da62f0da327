/*
 * Applies kiosk behaviour to screens when the standaloneMode setting is on, and reports whether
 * back should be blocked. Each method reads the setting at call time, so a changed setting takes
 * effect the next time a screen calls in. applyStandaloneUi does the full setup once, and
 * reapplySystemUiIfStandalone restores only the bar-hiding flags.
 */
package com.example.bbc.ipos.standalone;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.example.bbc.modules.Settings;

/**
 * Standalone (kiosk) mode, switched by a setting: no way back out of a screen, no action bar, and
 * the system bars hidden, with the screen kept on.
 */
public final class StandaloneModeController {

    private StandaloneModeController() {}

    public static boolean isStandaloneEnabled() {
        return Settings.Instance.standaloneMode;
    }

    /**
     * Mirrors the setting exactly. Back is blocked whenever standalone mode is on.
     */
    public static boolean shouldBlockBack() {
        return isStandaloneEnabled();
    }

    public static void applyStandaloneUi(Activity activity) {
        if (!isStandaloneEnabled()) return;
        // Only AppCompat activities with a support action bar have a bar to hide here.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        }
        // Keeps the display awake for as long as this window is shown.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        reapplySystemUiIfStandalone(activity);
    }

    /**
     * Public so that callers can call it again: the system can clear these visibility flags after
     * user interaction, for example when bars are swiped in.
     */
    public static void reapplySystemUiIfStandalone(Activity activity) {
        if (!isStandaloneEnabled()) return;
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
