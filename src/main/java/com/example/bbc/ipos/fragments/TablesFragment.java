/*
 * Shows a store's dining tables in a grid, one location at a time, and turns taps into opening a
 * table's cart, renaming, deleting or unlocking it. loadDiningTables fetches locations, then
 * rebuilds a row of location buttons in the activity's DiningTableLocationsContainer and requests
 * all tables. Clicking a location button filters State.Instance.diningTables into filteredTables,
 * which is the list handed to the adapter. Shared state lives in State.Instance (edit-mode flag,
 * current table, shopping cart, loaded tables and locations) and in Settings.Instance (store id,
 * unlock password). Every tap first reloads that single table from the server, so its lock status
 * and cart are current before anything is done with it.
 */
package com.example.bbc.ipos.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.adapters.DiningTablesAdapter;
import com.example.bbc.dataModels.DiningTable;
import com.example.bbc.dataModels.DiningTableLocation;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.activities.ShoppingCartActivity;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Also registered as a View.OnClickListener, but its onClick does nothing; location buttons get
 * their own lambdas.
 */
public class TablesFragment extends Fragment implements View.OnClickListener {

    View view;
    Activity activity;
    RecyclerView recyclerView;
    DiningTablesAdapter adapter;
    int spanCount;
    /**
     * Tables of the currently selected location. It is replaced by a new list on each location
     * change and appended to in place only when a new table is saved.
     */
    List<DiningTable> filteredTables = new ArrayList<>();
    /**
     * Id of the lowest-numbered location, or -1 until the location buttons are built; the
     * table-load callback uses it to show that location first.
     */
    int firstLocationId = -1;
    public boolean isInTableMoveMode = false;

    public TablesFragment() {}

    /**
     * Stores the move-mode flag given by the caller; the no-argument constructor leaves it false.
     */
    public TablesFragment(boolean isInTableMoveMode) {
        this.isInTableMoveMode = isInTableMoveMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the edit-mode item appears.
        setHasOptionsMenu(true);
        activity = getActivity();
        activity.setTitle(R.string.GeneralTables);
        // The first load is requested here; onResume requests it again each time the fragment
        // comes back.
        loadDiningTables();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, R.id.menuEditTables, Menu.NONE, R.string.DiningTablesEditMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuEditTables) {
            // Flipping the shared flag changes the span lookup below and how the grid is laid out,
            // so the same list is pushed again to redraw under the new mode.
            State.Instance.isInTableEditMode = !State.Instance.isInTableEditMode;
            adapter.updateData(filteredTables);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.activity_tables, container, false);

        return loadLayout();
    }

    private View loadLayout() {

        recyclerView = view.findViewById(R.id.recyclerViewTables);

        // The resolution is measured first so setGridColumnWidthBasedOnResolution can pick a
        // column count from it; spanCount is also read later by the span lookup.
        State.Instance.getScreenResolution(getContext());
        spanCount = State.Instance.setGridColumnWidthBasedOnResolution(getContext());

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        // In edit mode the first cell takes the whole row: with spanCount 4, position 0 spans 4
        // columns and every other cell spans 1. Outside edit mode every cell spans 1.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Check if it's the "Add Table" button (assuming it's the first item)
                if (position == 0 && State.Instance.isInTableEditMode) {
                    return spanCount;  // Full row span
                } else {
                    return 1;  // Default span size
                }
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);

        // The adapter starts with an empty list; data arrives through updateData once the location
        // and table requests answer.
        setAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Fetches a fresh copy of the clicked table and makes it the current table, with its cart as
     * the current cart. It then either opens the table or, for the fictional id -1 entry in edit
     * mode, starts adding a table. forceHandleClick is passed on to skip the lock check.
     */
    private void reloadDiningTableData(DiningTable clickedDiningTable, boolean forceHandleClick) {
        State.Instance.loadSpecificDiningTable(activity, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                State.Instance.currentDiningTables.add((DiningTable)object);
                State.Instance.currentDiningTable = (DiningTable)object;
                State.Instance.shoppingCart = State.Instance.currentDiningTable.ShoppingCart;
                // The cart is tagged with the table id so later cart work knows which table it
                // belongs to.
                State.Instance.shoppingCart.diningTableId = State.Instance.currentDiningTable.DiningTableId;

                // Fictional entries with any other id, or id -1 outside edit mode, do nothing
                // after the reload.
                if(!clickedDiningTable.IsFictional){
                    processDiningTableClick(State.Instance.currentDiningTable, forceHandleClick);
                }else if(clickedDiningTable.DiningTableId == -1 && State.Instance.isInTableEditMode){
                    addNewTable();
                    refreshAdapter();
                }
            }

            @Override
            public void onError(String errorString) {
                Util.showSimpleAlert(activity, activity.getString(R.string.GeneralError), "Could not load dining table info. Check your internet connection and try again.");
            }
        }, clickedDiningTable.DiningTableId);
    }

   /**
    * A non-null LockTime marks the table as in use, and it is then refused with a warning unless
    * forceHandleClick is true; no caller here passes true.
    */
   private void processDiningTableClick(DiningTable clickedDiningTable, boolean forceHandleClick) {
           if(!forceHandleClick && clickedDiningTable.LockTime != null){
               Util.showSimpleAlert(activity,
                       getString(R.string.GeneralWarning),
                       getString(R.string.DiningTableUsed));
           } else {
               handleTableClick(clickedDiningTable);
           }

    }


    private void setAdapter() {
        adapter = new DiningTablesAdapter(new ArrayList<>(), new DiningTablesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(DiningTable diningTable) {

                reloadDiningTableData(diningTable, false);
            }
        }, new DiningTablesAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(DiningTable diningTable) {

                // In edit mode a long press on a real table offers deletion; in every other case
                // it acts only on a locked table, asking for the unlock password.
                if(!diningTable.IsFictional &&  State.Instance.isInTableEditMode)
                    handleTableLongClick(diningTable);
                else{
                    if(diningTable.LockTime !=null){

                        LayoutInflater inflater = activity.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alert_dialog_edit_text, null);

                        EditText editText = dialogView.findViewById(R.id.editText);
                        // The password input type masks the typed text.
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setView(dialogView);
                        builder.setTitle(R.string.DiningTablePassword);

                        builder.setPositiveButton(getString(R.string.GeneralOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Replaced in the show listener so a wrong password keeps the dialog open
                            }
                        });
                        builder.setNegativeButton(getString(R.string.GeneralCancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });

                        // The dialog is created but not yet shown, so the focus and show listeners
                        // below can be attached first.
                        final AlertDialog alert = builder.create();

                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {

                                if (hasFocus) {
                                    // Keeps the soft keyboard open while the password field has
                                    // focus. Focus is requested before show so the keyboard comes
                                    // up with the dialog.
                                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });

                        editText.requestFocus();

                        alert.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {

                                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                // Setting the button's own click listener after show replaces the
                                // dialog's default handling, so the dialog closes only through
                                // alert.dismiss after a successful reload.
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        String password = editText.getText().toString();

                                        // Compared with Settings.Instance.tableUnlockPassword by
                                        // exact string equality; a mismatch only shows a toast and
                                        // leaves the typed text in place.
                                        if (!password.equals(Settings.Instance.tableUnlockPassword)) {
                                            Util.showToastMessage(activity.getApplicationContext(),
                                                    getString(R.string.GeneralWrongPassword),
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            editText.clearFocus();

                                            // The table is reloaded first so the unlock is written
                                            // over the server's latest copy rather than over the
                                            // list entry.
                                            State.Instance.loadSpecificDiningTable(activity, new OnRequestListener() {
                                                @Override
                                                public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                                                    State.Instance.currentDiningTables.add((DiningTable)object);
                                                    State.Instance.currentDiningTable = (DiningTable)object;
                                                    State.Instance.shoppingCart = State.Instance.currentDiningTable.ShoppingCart;
                                                    State.Instance.shoppingCart.diningTableId = State.Instance.currentDiningTable.DiningTableId;
                                                    // state it as released on the backend
                                                    State.Instance.currentDiningTable.LockTime = null;
                                                    // The adapter's own entry is cleared as well, since
                                                    // it is a different object from the freshly loaded
                                                    // one, so the grid and later long presses see the
                                                    // table as free.
                                                    diningTable.LockTime = null;
                                                    // Saves the table with its lock cleared; a failed
                                                    // save is reported by createOrUpdateDiningTable and
                                                    // triggers a full reload.
                                                    createOrUpdateDiningTable(State.Instance.currentDiningTable);
                                                    adapter.updateData(filteredTables);
                                                    alert.dismiss();
                                                }

                                                @Override
                                                public void onError(String errorString) {
                                                    Util.showSimpleAlert(activity, activity.getString(R.string.GeneralError), "Could not load dining table info. Check your internet connection and try again.");
                                                }
                                            }, diningTable.DiningTableId);


                                        }
                                    }
                                });
                            }
                        });
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }
                }
            }
        }, DiningTable.context.DINING_TABLES);
    }

    private void addNewTable() {

        DiningTable newDiningTable = new DiningTable();

        showEditTableDialog(newDiningTable);

        // showEditTableDialog returns as soon as the dialog is shown, so these defaults are filled
        // in before the user presses Save and are sent along when the table is stored.
        newDiningTable.IsOccupied = false;
        newDiningTable.IsFictional = false;
        newDiningTable.TotalPrice = 0;
        // The new table belongs to the currently loaded store.
        newDiningTable.StoreId = State.Instance.store.StoreId;

        // Reloads before the user has saved; the saved table is added to the lists by the dialog's
        // Save handler instead.
        loadDiningTables();
    }

    private void handleTableLongClick(DiningTable diningTable) {
        // Occupied tables cannot be deleted; the user only gets an explanation.
        if (diningTable.IsOccupied) {
            new android.app.AlertDialog.Builder(getContext())
                    .setTitle(R.string.DiningTablesTableInUse)
                    .setMessage(R.string.DiningTablesCannotDeleteOccupied)
                    .setNeutralButton("OK", (dialog, which) -> { })
                    .show();
        } else {
            new android.app.AlertDialog.Builder(getContext())
                    .setTitle(R.string.DiningTablesConfirmDeleteTitle)
                    .setMessage(getString(R.string.DiningTablesConfirmDelete) + " " + diningTable.Name + "?")
                    .setPositiveButton(R.string.GeneralYes, (dialog, which) -> {
                       // The list is reloaded right away and again when the delete request
                       // succeeds, so the table drops out once the server confirms the delete.
                       deleteDiningTable(diningTable);
                       loadDiningTables();
                    })
                    .setNegativeButton(R.string.GeneralNo, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid on the view already inflated, so the span count matches the new screen
        // size, then reloads the data.
        loadLayout();
        loadDiningTables();
    }

    private void deleteDiningTable(DiningTable diningTable){

        State.Instance.deleteDiningTable(activity, diningTable, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                // Refreshes only after the server has removed the table.
                loadDiningTables();
            }

            @Override
            public void onError(String errorString) {
                Util.showSimpleAlert(activity, activity.getString(R.string.GeneralError), errorString);
            }
        });
    }

    public void loadDiningTables() {

        initializeStoreId();

        // Locations are fetched first. On success, tables are requested, the location buttons are
        // rebuilt (which sets firstLocationId and clicks the first button), and the adapter is
        // given the current filtered list.
        State.Instance.loadDiningTableLocations(activity, Settings.Instance.storeId, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                // When the tables answer, the callback filters them by firstLocationId, which
                // loadDiningTableLocationButtons sets; while that is still -1, no filtering
                // happens.
                loadAllDiningTables();
                loadDiningTableLocationButtons();
                adapter.updateData(filteredTables);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorString) { handleLoadError(errorString); }
        });
    }

    private void loadAllDiningTables() {

        State.Instance.loadDiningTables(activity, new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {

                // -1 means no location button exists yet, so there is nothing to filter by.
                if (firstLocationId != -1) {
                    updateTablesForLocation(firstLocationId);
                }
            }

            @Override
            public void onError(String errorString) { handleLoadError(errorString); }
        }, State.Instance.store.StoreId);
    }

    private void initializeStoreId() {
        // Falls back to the saved preference, and to store 1 when none has been saved.
        if (Settings.Instance.storeId == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            Settings.Instance.storeId = sharedPreferences.getInt("storeId_preference", 1);
        }
    }

    /**
     * Pushes filteredTables to the adapter and forces a full redraw.
     */
    private void refreshAdapter() {
        adapter.updateData(filteredTables);
        adapter.notifyDataSetChanged();
    }

    private void handleLoadError(String errorString) {
        Log.e("LoadDiningTables", "Error: " + errorString);
    }

    private void handleTableClick(DiningTable clickedTable) {
        // In edit mode a normal tap renames the table; otherwise it opens the shopping cart screen
        // for it.
        if (State.Instance.isInTableEditMode) {
            showEditTableDialog(clickedTable);
        } else {
            Intent shoppingCartIntent = new Intent(activity, ShoppingCartActivity.class);
            shoppingCartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // ShoppingCartActivity receives the table id under the key diningTableId.
            shoppingCartIntent.putExtra("diningTableId", clickedTable.DiningTableId);
            startActivity(shoppingCartIntent);
        }
    }

    /**
     * Edits the given table's name in place and stores it on Save; the same dialog serves new
     * tables coming from addNewTable.
     */
    private void showEditTableDialog(DiningTable table) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.DiningTablesEditTableNameTitle);
        final EditText input = new EditText(getContext());
        input.setText(table.Name);
        // Names are limited to 5 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        builder.setView(input);
        builder.setPositiveButton(R.string.GeneralSave, (dialog, which) -> {
            String newName = input.getText().toString().trim();
            // A blank or whitespace-only name saves nothing and just closes the dialog.
            if (!newName.isEmpty()) {
                String oldName = table.Name;
                table.Name = newName;
                createOrUpdateDiningTable(table);
                // A table whose name was null before this save counts as new and is added to both
                // the full and the filtered list, so it shows without waiting for a reload.
                if(oldName == null){
                    State.Instance.diningTables.add(table);
                    filteredTables.add(table);
                }
                refreshAdapter();
            }
            else{
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.GeneralCancel, (dialog, which) -> dialog.dismiss());
        builder.show();

    }

    /**
     * Sends the table to State.Instance.updateDiningTable for both new and existing tables;
     * success is only logged.
     */
    private void createOrUpdateDiningTable(DiningTable diningTable){

            State.Instance.updateDiningTable(activity, diningTable, new OnRequestListener() {
                @Override
                public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                    Log.d("Table-update:", "table updated");
                }

                @Override
                public void onError(String errorString) {
                    Log.d("Table-update:", "error updating table");
                    Util.showSimpleAlert(activity, activity.getString(R.string.GeneralError), errorString);
                    // On failure the data is reloaded so the grid drops the local change that was
                    // not stored.
                    loadDiningTables();
                }
            });

    }

    public void handleIntent(Intent intent) { }

    /**
     * Always returns true.
     */
    public boolean onBackPressed() {
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The grid is emptied and the location styles reset while loading, so no tables or
        // highlight from an earlier location linger.
        loadDiningTables();
        resetAllButtons();
        adapter.updateData(new ArrayList<DiningTable>());
        adapter.notifyDataSetChanged();

        // If location buttons from an earlier visit exist, the first one is clicked, which selects
        // it and filters to its tables. The load above rebuilds the buttons and clicks the first
        // one again when it answers.
        LinearLayout layout = activity.findViewById(R.id.DiningTableLocationsContainer);
        if (layout.getChildCount() > 0) {
            View view = layout.getChildAt(0);
            if (view instanceof Button) {
                Button button = (Button) view;
                // post delays the click until the button is attached and laid out.
                button.post(() -> button.performClick());
            }
        }
    }

    private void loadDiningTableLocationButtons() {

        LinearLayout layout = activity.findViewById(R.id.DiningTableLocationsContainer);
        // Old buttons are removed so repeated loads do not duplicate the row.
        layout.removeAllViews();

        // Sorting by id fixes the button order and makes the lowest id the default. For example,
        // ids 7, 2 and 5 become buttons 2, 5 and 7, and firstLocationId becomes 2.
        State.Instance.diningTableLocations.sort(Comparator.comparingInt(location -> location.DiningTableLocationId));

        Button firstButton = null;

        for (int i = 0; i < State.Instance.diningTableLocations.size(); i++) {
            DiningTableLocation location = State.Instance.diningTableLocations.get(i);
            Button button = createLocationButton(location);

            if (i == 0) {
                firstLocationId = location.DiningTableLocationId;
                firstButton = button;
            }

            layout.addView(button);
        }

        // With no locations there are no buttons and no default selection, and filteredTables
        // keeps its last contents.
        if (firstButton != null) {
            performFirstButtonClick(firstButton);
        }
    }

    private void performFirstButtonClick(final Button firstButton) {
        firstButton.post(new Runnable() {
            @Override
            public void run() {
                firstButton.performClick();
            }
        });
    }

    private Button createLocationButton(DiningTableLocation location) {

        Button button = new Button(activity);
        button.setText(location.Name);
        // The location id is kept in the tag and read back on click, unboxed by the int cast.
        button.setTag(location.DiningTableLocationId);

        button.setBackgroundColor(Color.LTGRAY);
        button.setTextColor(Color.BLACK);

        // A click filters the grid to this location and highlights this button.
        button.setOnClickListener(view -> {
            int locationId = (int) view.getTag();
            updateTablesForLocation(locationId);
            updateButtonColors((Button) view);
        });
        return button;
    }

    /**
     * Resets every button to grey with black text, then marks the chosen one blue with white text,
     * so exactly one location looks selected.
     */
    private void updateButtonColors(Button selectedButton) {

        LinearLayout layout = activity.findViewById(R.id.DiningTableLocationsContainer);

        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof Button) {
                view.setBackgroundColor(Color.LTGRAY);
                ((Button) view).setTextColor(Color.BLACK);
            }
        }

        selectedButton.setBackgroundColor(Color.BLUE);
        selectedButton.setTextColor(Color.WHITE);
    }

    private void updateTablesForLocation(int locationId) {

        // A fresh list is built instead of clearing the old one, leaving the previous list object
        // unchanged. For example, tables with location ids 1, 2 and 1 and a locationId of 1 give
        // two entries.
        filteredTables = new ArrayList<>();

        for(DiningTable table : State.Instance.diningTables){
            if (table.DiningTableLocationId == locationId) {
            filteredTables.add(table);
            }
        }

        adapter.updateData(filteredTables);
        adapter.notifyDataSetChanged();
    }

    /**
     * Uses the same grey style as createLocationButton, so no button looks selected until one is
     * clicked.
     */
    private void resetAllButtons() {

        LinearLayout layout = activity.findViewById(R.id.DiningTableLocationsContainer);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof Button) {
                Button button = (Button) view;
                styleDefaultButton(button);
            }
        }
    }

    private void styleDefaultButton(Button button) {
        button.setBackgroundColor(Color.LTGRAY);
        button.setTextColor(Color.BLACK);
    }

    @Override
    public void onClick(View view) {
    }
}
