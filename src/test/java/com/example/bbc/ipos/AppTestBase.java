package com.example.bbc.ipos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.stubs.BackendServer;
import com.example.bbc.stubs.ReceiptPrinterStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend and printer stand-ins on this machine for each test, points the settings at
 * them and clears what State kept from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ReceiptPrinterStub printer;
    protected BackendServer backend;

    @Before
    public void startStandIns() throws Exception {
        printer = new ReceiptPrinterStub();
        // The printer is created first because the backend is built with its address.
        backend = new BackendServer(printer.address());
        preferences().putString("serverUrl_preference", backend.url()).commit();
        // The URL is committed (synchronously, unlike apply) before Settings loads, so Settings
        // reads the new URL.
        Settings.Instance.load(RuntimeEnvironment.getApplication());
        // State.Instance is one object shared by every test in the JVM, so each field a screen may
        // change is put back; otherwise one test would see another's store, cart, tables or flags.
        State state = State.Instance;
        state.store = null;
        state.shoppingCart = null;
        state.currentDiningTable = null;
        state.diningTables = new ArrayList<>();
        state.preparationZones = new ArrayList<>();
        state.payments.clear();
        state.isInTableEditMode = false;
        state.isPAXDevice = false;
        state.contactEmail = null;
    }

    @After
    public void stopStandIns() {
        backend.stop();
        printer.stop();
    }

    /**
     * Fails the test on any error callback; the success callback is empty because the wait reads
     * State.Instance.store directly.
     */
    protected static void loadStore() {
        State.Instance.loadStore(RuntimeEnvironment.getApplication(), new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
            }

            @Override
            public void onError(String errorString) {
                fail(errorString);
            }
        });
        waitFor(() -> State.Instance.store != null);
    }

    /**
     * Callers must commit the returned editor for a change to reach the screens.
     */
    protected static SharedPreferences.Editor preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Runs the main looper, and lets the stand-ins answer, until condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass sleeps 20 ms and idles 100 ms of looper time; the test fails on pass 501,
        // after about 501 × 20 ms ≈ 10 s of real sleep.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 500) fail("timed out");
            sleepAndIdle(20);
        }
        // Once the condition holds, another 100 ms of looper time lets callbacks posted by the
        // same answer run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets answers already sent by the stand-ins reach the main looper, and runs it. */
    protected static void sleepAndIdle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is turned into an AssertionError, so it fails the test instead of being
            // swallowed.
            throw new AssertionError(e);
        }
        // The real sleep does not move Robolectric's paused looper clock; idleFor advances that
        // clock 100 ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
