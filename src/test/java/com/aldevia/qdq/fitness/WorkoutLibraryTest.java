/*
 * Opens the workout library and waits until both the realtime categories (four of them) and the
 * categories are in DataManager. The workouts tab must then show its recycler views, its target
 * areas and a first tile row. The plans tab swaps the two containers, and switching back makes a
 * tile and a target area each open RealtimeWorkoutsActivity. The activities that open must be
 * titled after the category tapped.
 */
package com.aldevia.qdq.fitness;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsActivity;
import com.aldevia.qdq.activities.fitness.WorkoutLibraryActivity;
import com.aldevia.qdq.utils.DataManager;

import org.junit.Test;

public class WorkoutLibraryTest extends FitnessTestBase {

    @Test
    public void libraryFillsItsTabsAndATileOpensItsCategory() throws Exception {
        signIn();
        WorkoutLibraryActivity library = launch(WorkoutLibraryActivity.class, null).get();
        // Both lists are filled by the library screen itself, so the checks below need both loads
        // finished.
        waitFor(() -> DataManager.getSharedInstance(app).realTimeCategories.size() == 4
                && !DataManager.getSharedInstance(app).categories.isEmpty(), 10000);
        assertEquals(View.VISIBLE, view(library, R.id.WorkoutLibraryWorkoutsContainer).getVisibility());
        assertVisibleToUser(view(library, R.id.CategoriesRecyclerView)); // the rows and the grid, above the nav bar
        assertVisibleToUser(view(library, R.id.TargetAreasRecyclerView));
        assertVisibleToUser(view(library, R.id.RowLibraryTitle2));
        assertEquals("Core", ((android.widget.TextView) view(library, R.id.CoreTargetArea)).getText().toString());
        android.widget.ListView tiles = library.findViewById(R.id.List);
        // Each tile row pairs two categories, a left tile and a right tile.
        View firstRow = row(tiles, 1); // after the header
        assertEquals("TOTAL BODY", texts(firstRow, R.id.RowLibraryTitle1).get(0));
        assertEquals("LOWER BODY", texts(firstRow, R.id.RowLibraryTitle2).get(0));

        library.findViewById(R.id.handler_showPlans).performClick();
        assertEquals(View.VISIBLE, view(library, R.id.WorkoutLibraryPlansContainer).getVisibility());
        // Showing plans hides the workouts container, so only one tab is visible at a time.
        assertEquals(View.GONE, view(library, R.id.WorkoutLibraryWorkoutsContainer).getVisibility());
        assertVisibleToUser(view(library, R.id.JustLandedTitle));
        assertVisibleToUser(view(library, R.id.WorkoutLibrayGymProgrammes));

        // The tile below lives in the workouts tab, so that tab is shown again before it is
        // tapped.
        library.findViewById(R.id.handler_showWorkouts).performClick();
        // The right-hand tile of the first row opens its own category, lower body.
        firstRow.findViewById(R.id.RowLibraryContainer2).performClick();
        RealtimeWorkoutsActivity list = follow(library, RealtimeWorkoutsActivity.class, 5000);
        assertEquals("LOWER BODY", ((android.widget.TextView) view(list, R.id.Title)).getText().toString());

        // The library is still the activity that started the next screen, so the target area is
        // tapped on it directly.
        view(library, R.id.CoreTargetArea).performClick();
        RealtimeWorkoutsActivity core = follow(library, RealtimeWorkoutsActivity.class, 5000);
        // The core list must hold its three workouts before the title is checked.
        waitFor(() -> names(core.findViewById(R.id.List)).size() == 3, 10000);
        assertEquals("CORE", ((android.widget.TextView) view(core, R.id.Title)).getText().toString());
    }
}
