package com.example.bbc.ipos;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.ipos.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's host here, run by the README's start command (not a test: surefire runs it only when
 * named): starts the backend stand-in on this machine, launches MainActivity under Robolectric as
 * the launcher would, and prints what the tables screen shows.
 */
public class AppHost extends AppTestBase {

    @Test
    public void start() {
        // setup() drives create, start and resume, so the screen's requests are already sent when
        // the wait begins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerViewTables);
        // grid is looked up once, before any answer arrives; if that view is missing, the wait
        // never holds and fails with "timed out".
        waitFor(() -> grid != null && grid.getChildCount() > 0);

        StringBuilder screen = new StringBuilder("\n=== ").append(activity.getTitle()).append(" ===\nLocations:");
        LinearLayout locations = activity.findViewById(R.id.DiningTableLocationsContainer);
        for (int i = 0; i < locations.getChildCount(); i++) {
            screen.append(" [").append(((TextView) locations.getChildAt(i)).getText()).append(']');
        }
        screen.append("\nTables:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A cell's text can span several lines; replacing the newlines keeps each table on one
            // printed line.
            screen.append("\n  ").append(((TextView) grid.getChildAt(i)).getText().toString().replace('\n', ' '));
        }
        System.out.println(screen.append('\n'));
    }
}
