package com.example.bbc.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.example.bbc.dataModels.ShoppingCart;
import com.example.bbc.ipos.activities.KitchenActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.OrdersBoardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The kitchen screen, the orders board and standalone mode. */
public class KitchenAndBoardTest extends AppTestBase {

    /**
     * Gives "" for a missing view, so a wait keeps polling instead of throwing a
     * NullPointerException.
     */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static void assertOpensMainAndFinishes(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so this check can be made only
        // once per activity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kitchenLoadsTheStoreAndListsOpenOrdersAgainOnANewIntent() {
        // The controller is kept so that a new intent can be delivered later in the test.
        ActivityController<KitchenActivity> controller = Robolectric.buildActivity(KitchenActivity.class).setup();
        KitchenActivity kitchen = controller.get();
        // The test expects table T2's open order in the list and table T1 absent from it.
        waitFor(() -> text(kitchen, R.id.tvKitchenOrders).contains("T2"));
        String orders = text(kitchen, R.id.tvKitchenOrders);
        assertTrue(orders, orders.contains("2 x Pizza Margherita") && orders.contains("1 x Tiramisu"));
        assertFalse(orders, orders.contains("T1"));

        ShoppingCart.CartItem item = new ShoppingCart.CartItem();
        item.name = "Lasagne";
        item.quantity = 3;
        // table(1) returns the backend's stored object itself, so this item is part of the next
        // answer without another request.
        backend.table(1).ShoppingCart.cartItems.add(item);
        // Delivering a new intent is what makes the screen request the orders again; the wait then
        // expects the added item.
        controller.newIntent(new Intent());
        waitFor(() -> text(kitchen, R.id.tvKitchenOrders).contains("3 x Lasagne"));
    }

    @Test
    public void kitchenOpensMainWhenTheStoreCannotLoad() {
        // Stopping the backend before the build makes the store request fail.
        backend.stop();
        KitchenActivity kitchen = Robolectric.buildActivity(KitchenActivity.class).setup().get();
        waitFor(kitchen::isFinishing);
        assertOpensMainAndFinishes(kitchen);
    }

    @Test
    public void boardListsSelfOrderNumbers() {
        // The board needs a loaded store, as boardWithoutStoreOpensMain shows.
        loadStore();
        OrdersBoardActivity board = Robolectric.buildActivity(OrdersBoardActivity.class).setup().get();
        waitFor(() -> !text(board, R.id.tvOrdersBoard).isEmpty());
        // The text is trimmed, so only the number list itself has to equal "1".
        assertEquals("1", text(board, R.id.tvOrdersBoard).trim());
    }

    @Test
    public void boardWithoutStoreOpensMain() {
        // No loadStore here, so State.Instance.store is still the null left by the base class.
        assertOpensMainAndFinishes(Robolectric.buildActivity(OrdersBoardActivity.class).setup().get());
    }

    private static boolean hasUpArrow(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        return (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void standaloneModeSwallowsBackAndUpAndGoesFullScreen() {
        // Committed before loadStore and before the screens are built, so both screens see the
        // preference.
        preferences().putBoolean("standaloneMode_preference", true).commit();
        loadStore();
        for (Class<? extends AppCompatActivity> screen : java.util.List.of(KitchenActivity.class, OrdersBoardActivity.class)) {
            AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
            assertFalse(hasUpArrow(activity));
            assertFalse(activity.getSupportActionBar().isShowing());
            // Keep-screen-on is read from the window attributes; full screen is read from the
            // decor view's system UI visibility.
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
            // Back and the Up item are both sent, and the activity must still not be finishing
            // after either.
            activity.onBackPressed();
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void withoutStandaloneModeUpAndBackLeave() {
        loadStore();
        KitchenActivity kitchen = Robolectric.buildActivity(KitchenActivity.class).setup().get();
        assertTrue(hasUpArrow(kitchen));
        // clickMenuItem with android.R.id.home stands for a tap on the Up arrow.
        shadowOf(kitchen).clickMenuItem(android.R.id.home);
        assertTrue(kitchen.isFinishing());

        OrdersBoardActivity board = Robolectric.buildActivity(OrdersBoardActivity.class).setup().get();
        board.onBackPressed();
        assertTrue(board.isFinishing());
    }
}
