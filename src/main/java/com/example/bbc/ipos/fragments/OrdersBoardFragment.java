/*
 * Fetches the store's tables once per view creation and lists the names of the self-order tables,
 * one per line, in a single TextView.
 */
package com.example.bbc.ipos.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bbc.dataModels.DiningTable;
import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;

/**
 * The board of self-order numbers: the names of the store's fictive tables (location id below 0).
 */
public class OrdersBoardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a TextView, because of this cast.
        TextView board = (TextView) inflater.inflate(R.layout.fragment_orders_board, container, false);
        State.Instance.loadDiningTables(getActivity(), new OnRequestListener() {
            @Override
            public void onSuccessfulResponse(Object object, State.RequestType requestType) {
                StringBuilder numbers = new StringBuilder();
                for (DiningTable table : State.Instance.diningTables) {
                    // For example, tables with location ids -1, 3 and -2 give two lines, for the
                    // first and third table.
                    if (table.DiningTableLocationId < 0) numbers.append(table.Name).append('\n');
                }
                board.setText(numbers);
            }

            @Override
            public void onError(String errorString) {
                board.setText(errorString);
            }
        }, State.Instance.store.StoreId);
        return board;
    }
}
