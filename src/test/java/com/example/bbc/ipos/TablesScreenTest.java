package com.example.bbc.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.ipos.activities.ShoppingCartActivity;
import com.example.bbc.modules.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The tables screen, started from the launcher. */
public class TablesScreenTest extends AppTestBase {
    private MainActivity activity;

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen loads its locations and tables on create and again on resume: five requests
        // with the store's. The last answer's callback follows its answer within the sleep.
        waitFor(() -> backend.answered() >= 5 && !grid().isEmpty());
        sleepAndIdle(200);
    }

    private List<String> grid() {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerViewTables);
        List<String> names = new ArrayList<>();
        for (int i = 0; recyclerView != null && i < recyclerView.getChildCount(); i++) {
            // A cell's first line is the table name; any further lines are details the tests don't
            // match on.
            names.add(((TextView) recyclerView.getChildAt(i)).getText().toString().split("\n")[0]);
        }
        return names;
    }

    private TextView cell(String name) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerViewTables);
        // The position in the name list is the child index, so the two lists must stay in the same
        // order.
        return (TextView) recyclerView.getChildAt(grid().indexOf(name));
    }

    private List<String> locationButtons() {
        LinearLayout container = activity.findViewById(R.id.DiningTableLocationsContainer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            names.add(((Button) container.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void launcherShowsLocationsSortedByIdAndTheFirstLocationsTables() {
        launch();
        assertEquals("Tables", activity.getTitle().toString());
        // The buttons are expected in the order of their location ids, and the grid shows only the
        // first location's tables.
        assertEquals(List.of("Dining room", "Terrace"), locationButtons());
        assertEquals(List.of("T1", "T2", "T3"), grid());
    }

    @Test
    public void failedStoreLoadShowsAnErrorAlert() {
        // With the backend down, the store request fails, an alert titled "Error" shows, and State
        // keeps no store.
        backend.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(State.Instance.store);
    }

    @Test
    public void locationButtonShowsOnlyItsTables() {
        launch();
        ((LinearLayout) activity.findViewById(R.id.DiningTableLocationsContainer)).getChildAt(1).performClick();
        waitFor(() -> grid().contains("G1"));
        assertEquals(List.of("G1", "G2"), grid());
    }

    @Test
    public void freeTableOpensItsCart() {
        launch();
        cell("T2").performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShoppingCartActivity.class.getName(), intent.getComponent().getClassName());
        // T2's id reaches the cart screen as the diningTableId extra.
        assertEquals(2, intent.getIntExtra("diningTableId", 0));

        // The captured intent is replayed to build the cart screen, as the system would.
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, intent).setup().get();
        assertEquals("T2", cart.getTitle().toString());
        String items = ((TextView) cart.findViewById(R.id.tvCartItems)).getText().toString();
        assertTrue(items, items.contains("2 x Pizza Margherita") && items.contains("1 x Mineral water"));
        assertTrue(((TextView) cart.findViewById(R.id.tvCartTotal)).getText().toString().contains("19"));
    }

    @Test
    public void lockedTableShowsTheWarning() {
        launch();
        cell("T3").performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.DiningTableUsed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A locked table shows the warning and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lockedTableUnlocksOnlyWithThePassword() {
        // The password is committed before launch so the screen reads it.
        preferences().putString("tableUnlockPassword_preference", "2468").commit();
        launch();
        cell("T3").performLongClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.editText);
        Button ok = ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

        // A wrong password gives a toast, keeps the dialog open and leaves the table locked in the
        // backend.
        password.setText("4444");
        ok.performClick();
        assertEquals(activity.getString(R.string.GeneralWrongPassword), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNotNull(backend.table(3).LockTime);

        // The right password clears LockTime in the backend and closes the dialog.
        password.setText("2468");
        ok.performClick();
        waitFor(() -> backend.table(3).LockTime == null);
        assertFalse(dialog.isShowing());
    }

    private void enterEditMode() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menuEditTables);
        // In edit mode, the grid is expected to hold the three tables plus the add cell.
        waitFor(() -> grid().size() == 4);
        assertTrue(State.Instance.isInTableEditMode);
    }

    /** Types name into the name dialog once it shows, and saves. */
    private void saveName(String name) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that always holds returns at once, but still idles the looper for 100 ms, so
        // the save's callbacks run.
        waitFor(() -> true);
    }

    @Test
    public void editModeAddsATableButNotAnEmptyName() {
        enterEditMode();
        assertEquals(activity.getString(R.string.DiningTablesAddTable), cell("+ Add table").getText().toString());
        int before = backend.tables().size();

        cell("+ Add table").performClick();
        // A name of spaces only must save nothing, so the backend's table count stays the same.
        saveName("  ");
        assertEquals(before, backend.tables().size());

        cell("+ Add table").performClick();
        saveName("NEW1");
        // The new table is expected with a backend-given id above 5 and one more table in total.
        waitFor(() -> backend.tables().stream().anyMatch(table -> "NEW1".equals(table.Name) && table.DiningTableId > 5));
        assertEquals(before + 1, backend.tables().size());
    }

    @Test
    public void editModeRenamesATable() {
        enterEditMode();
        cell("T1").performClick();
        saveName("R1");
        waitFor(() -> "R1".equals(backend.table(1).Name));
    }

    @Test
    public void editModeDeletesAFreeTableAndRefusesAnOccupiedOne() {
        enterEditMode();
        // Long-pressing the occupied T2 gives the in-use alert; a free T1 asks for confirmation
        // and is then removed from the backend, while T2 stays.
        cell("T2").performLongClick();
        assertEquals(activity.getString(R.string.DiningTablesTableInUse),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        cell("T1").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.table(1) == null);
        assertNotNull(backend.table(2));
    }
}
