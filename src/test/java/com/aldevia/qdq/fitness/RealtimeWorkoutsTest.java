/*
 * Covers the realtime workouts browse and search screens. Browsing checks the first page of six
 * rows, sorting by oldest, paging to eight rows by scrolling to the end, and filtering by a
 * category. Search checks filtering by text, narrowing further with a category chip, and an empty
 * result that shows a toast. Both tests open the library screen first, because it fills
 * DataManager.realTimeCategories, which the category picker and chips depend on.
 */
package com.aldevia.qdq.fitness;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutDetailActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsSearchActivity;
import com.aldevia.qdq.activities.fitness.WorkoutLibraryActivity;
import com.aldevia.qdq.utils.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class RealtimeWorkoutsTest extends FitnessTestBase {

    /**
     * Selecting the last row and idling the main looper lets the list settle. Calling the scroll
     * listener directly with state 0, SCROLL_STATE_IDLE, stands in for the end of a real fling,
     * and this is what makes the screen ask for the next page.
     */
    private void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
    }

    @Test
    public void browseSortPageFilterAndOpenTheRowTapped() throws Exception {
        signIn();
        // The library screen loads the categories into DataManager, which the category picker
        // below needs.
        launch(WorkoutLibraryActivity.class, null); // tab 1 loads the categories
        RealtimeWorkoutsActivity screen = launch(RealtimeWorkoutsActivity.class, null).get();
        ListView list = screen.findViewById(R.id.List);
        waitFor(() -> names(list).size() == 6, 10000);
        assertEquals(asList("Pilates Flow", "Band Arms", "Leg Day Power", "HIIT Express", "Core Crusher", "Upper Body Sculpt"), names(list));
        assertVisibleToUser(screen.findViewById(R.id.RowQDQPlannerTitle));

        screen.findViewById(R.id.ForumHomeSort).performClick();
        pick(1); // Oldest
        // After the sort the list still holds six rows but starts at a different workout, so
        // paging starts over under the new order.
        waitFor(() -> names(list).size() == 6 && names(list).get(0).equals("Full Body Burn"), 10000);
        scrollToEnd(list);
        // Scrolling to the end adds a second page: eight rows in all, the last being the newest.
        waitFor(() -> names(list).size() == 8, 10000);
        assertEquals("Pilates Flow", names(list).get(7));

        // The wait makes sure all four categories are loaded before the picker is opened.
        waitFor(() -> DataManager.getSharedInstance(app).realTimeCategories.size() == 4, 10000);
        screen.findViewById(R.id.handler_chooseCategory).performClick();
        pick(4); // Core (after "All")
        waitFor(() -> names(list).size() == 3, 10000);
        // Only the three workouts of the chosen category remain.
        assertEquals(asList("Core Crusher", "HIIT Express", "Pilates Flow"), names(list));

        row(list, 0).findViewById(R.id.RowQDQPlannerClick).performClick();
        RealtimeWorkoutDetailActivity detail = follow(screen, RealtimeWorkoutDetailActivity.class, 5000);
        assertEquals("Core Crusher", ((TextView) detail.findViewById(R.id.RecipeTitle)).getText().toString());
    }

    @Test
    public void searchByTextAndCategoryChipAndNothingFound() throws Exception {
        signIn();
        launch(WorkoutLibraryActivity.class, null);
        waitFor(() -> DataManager.getSharedInstance(app).realTimeCategories.size() == 4, 10000);
        RealtimeWorkoutsActivity browse = launch(RealtimeWorkoutsActivity.class, null).get();
        browse.findViewById(R.id.handler_showSearch).performClick();
        RealtimeWorkoutsSearchActivity search = follow(browse, RealtimeWorkoutsSearchActivity.class, 5000);
        ListView list = search.findViewById(R.id.List);
        EditText text = search.findViewById(R.id.RealtimeWorkoutsSearchEditText);
        waitFor(() -> names(list).size() == 6, 10000); // the first load, with no text yet, completes

        text.setText("maya");
        // onEditorAction with IME_ACTION_SEARCH runs the same path as pressing search on the
        // keyboard.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(list).size() == 3, 10000);
        assertEquals(asList("Leg Day Power", "Upper Body Sculpt", "Glute Builder"), names(list));

        RecyclerView chips = search.findViewById(R.id.RealtimeCategoriesRecyclerView);
        // Measuring and laying out the chips by hand in a 1000 by 200 box creates their child
        // views, so findViewHolderForAdapterPosition returns a holder instead of null.
        chips.measure(0, 0);
        chips.layout(0, 0, 1000, 200);
        chips.findViewHolderForAdapterPosition(1).itemView.performClick(); // Lower Body
        waitFor(() -> names(list).size() == 2, 10000);
        // The chip narrows the text results from three to two, so the text and category filters
        // apply together.
        assertEquals(asList("Leg Day Power", "Glute Builder"), names(list));

        row(list, 2).findViewById(R.id.RowQDQPlannerClick).performClick(); // second row, after the header
        // The tap is checked through the next started intent, reading the workout serialized under
        // "realtimeWorkout".
        assertEquals("Glute Builder", ((com.aldevia.qdq.model.RealTimeWorkout) shadowOf(search).getNextStartedActivity()
                .getSerializableExtra("realtimeWorkout")).getName());

        text.setText("no such class");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> "No workouts found.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Besides the toast, the list must be emptied, not left showing the previous results.
        assertTrue(names(list).isEmpty());
    }
}
