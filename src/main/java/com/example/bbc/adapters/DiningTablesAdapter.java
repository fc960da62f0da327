/*
 * Shows dining tables as coloured text cells in a RecyclerView and passes clicks and long clicks
 * on a cell to the two listeners given at construction. updateData rebuilds the private list from
 * the caller's list and puts the add item first when State says table edit mode is on. It then
 * redraws every cell. onBindViewHolder picks each cell's text and colour. Both listeners receive
 * real tables and the add item alike, and can tell them apart only by id -1.
 */
package com.example.bbc.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.dataModels.DiningTable;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of tables. In table edit mode a fictional "add table" item (id -1) comes first.
 */
public class DiningTablesAdapter extends RecyclerView.Adapter<DiningTablesAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(DiningTable diningTable);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(DiningTable diningTable);
    }

    private static final int COLOR_ADD = Color.rgb(187, 222, 251);
    private static final int COLOR_FREE = Color.rgb(200, 230, 201);
    private static final int COLOR_OCCUPIED = Color.rgb(255, 204, 128);
    private static final int COLOR_LOCKED = Color.rgb(239, 154, 154);

    /**
     * A separate list from the one passed in: addAll copies the entries, so changes to the
     * caller's list show only after the next updateData.
     */
    private final List<DiningTable> diningTables = new ArrayList<>();
    private final OnItemClickListener onItemClickListener;
    private final OnItemLongClickListener onItemLongClickListener;

    /** The tables screen is the only screen here that shows tables, so screen is not kept. */
    public DiningTablesAdapter(List<DiningTable> diningTables, OnItemClickListener onItemClickListener,
                               OnItemLongClickListener onItemLongClickListener, DiningTable.context screen) {
        this.onItemClickListener = onItemClickListener;
        this.onItemLongClickListener = onItemLongClickListener;
        updateData(diningTables);
    }

    /**
     * Edit mode is read here and not at bind time, so switching State.Instance.isInTableEditMode
     * shows or hides the add item only after the next call. In edit mode, adapter position n holds
     * tables.get(n - 1).
     */
    public void updateData(List<DiningTable> tables) {
        diningTables.clear();
        if (State.Instance.isInTableEditMode) {
            DiningTable addTable = new DiningTable();
            addTable.DiningTableId = -1;
            addTable.IsFictional = true;
            diningTables.add(addTable);
        }
        diningTables.addAll(tables);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself. The layout's root
        // must be a TextView, because onBindViewHolder casts itemView to one.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dining_table, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DiningTable table = diningTables.get(position);
        TextView cell = (TextView) holder.itemView;
        // The add item is recognised by its id alone, not by IsFictional.
        if (table.DiningTableId == -1) {
            cell.setText(R.string.DiningTablesAddTable);
            cell.setBackgroundColor(COLOR_ADD);
        } else {
            cell.setText(table.Name + "\n" + Util.getPriceString(table.TotalPrice));
            // A lock outranks occupancy: a table with a LockTime is red even when occupied, and
            // only an unlocked, unoccupied table is green.
            cell.setBackgroundColor(table.LockTime != null ? COLOR_LOCKED : table.IsOccupied ? COLOR_OCCUPIED : COLOR_FREE);
        }
        // Listeners are set on every bind, so a recycled cell always reports the table it now
        // shows. Both listeners must be non-null.
        cell.setOnClickListener(view -> onItemClickListener.onItemClick(table));
        cell.setOnLongClickListener(view -> {
            onItemLongClickListener.onItemLongClick(table);
            // Returning true marks the long click as handled, so no plain click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return diningTables.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
