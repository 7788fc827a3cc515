/*
 * Walks a signed-in user from the all-plans screen into the gym programme list, where exactly one
 * programme sits between header and footer. Tapping the footer must start nothing, while tapping
 * the programme opens its overview. There the title, weeks, per-week text and row count are
 * checked, and the choose button must flip its label in place and record category 201 in
 * DataManager.chosenCategories. The profile tab then lists that programme once, marked current and
 * not completed.
 */
package com.aldevia.qdq.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.account.ProfileStatsActivity;
import com.aldevia.qdq.activities.fitness.ChoosePlanActivity;
import com.aldevia.qdq.activities.fitness.WorkoutOverviewActivity;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.DataManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgrammesTest extends ProgrammeTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void chooseGymProgrammeFromAllPlans() throws Exception {
        signIn();
        // Position 1 of the all-plans list is the gym entry.
        ChoosePlanActivity choose = (ChoosePlanActivity) openAllPlansRow(1, ChoosePlanActivity.class);
        ListView list = choose.findViewById(R.id.List);
        waitFor(() -> list.getAdapter().getCount() == 3, 10000); // header, the one gym programme, footer
        assertEquals("GYM", ((TextView) choose.findViewById(R.id.Title)).getText().toString());
        assertEquals("Gym Strength", ((WorkoutCategory) list.getAdapter().getItem(1)).name);
        tapRow(list, 2); // the footer: ignored
        // peekNextStartedActivity leaves the queue as it is, so any intent left by the footer tap
        // would show here without being consumed.
        assertNull(shadowOf(choose).peekNextStartedActivity());

        tapRow(list, 1);
        WorkoutOverviewActivity overview = follow(choose, WorkoutOverviewActivity.class, 5000);
        assertEquals("Gym Strength", ((TextView) overview.findViewById(R.id.HeaderTitle)).getText().toString());
        assertEquals("2 WEEKS", ((TextView) overview.findViewById(R.id.LibraryCategoryWeeks)).getText().toString());
        assertEquals("3x Per Week", ((TextView) overview.findViewById(R.id.WorkoutDayPerWeekText)).getText().toString());
        // Header, two rows and footer: 1 + 2 + 1 = 4.
        assertEquals(1 + 2 + 1, ((ListView) overview.findViewById(R.id.ProgrammesList)).getAdapter().getCount());
        Button choosePlan = overview.findViewById(R.id.ChooseResetPlanButton);
        for (int id : new int[]{R.id.WorkoutPlannerDays, R.id.HeaderTitle, R.id.ChooseResetPlanButton}) assertVisibleToUser(overview.findViewById(id));
        assertEquals("Choose Programme", choosePlan.getText().toString());
        choosePlan.performClick();
        // The button's label changes on the same view after the click, with no new screen started.
        assertEquals("Current Programme", choosePlan.getText().toString());
        // Index 0 is checked, so the chosen programme must be the first entry in chosenCategories.
        assertEquals("201", DataManager.getSharedInstance(app).chosenCategories.get(0).id);

        overview.findViewById(R.id.Nav5Button).performClick(); // the profile tab lists it as current
        ProfileStatsActivity profile = follow(overview, ProfileStatsActivity.class, 5000);
        RecyclerView programmes = profile.findViewById(R.id.ProfileStatsProgrammesRecyclerView);
        assertEquals(1, programmes.getAdapter().getItemCount());
        // The holder is created and bound by hand because the recycler view may not be laid out in
        // this environment. The cast to an adapter of plain ViewHolder, covered by the
        // SuppressWarnings, lets bindViewHolder accept it.
        RecyclerView.ViewHolder row = programmes.getAdapter().createViewHolder(programmes, 0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) programmes.getAdapter()).bindViewHolder(row, 0);
        assertEquals("Gym Strength", ((TextView) row.itemView.findViewById(R.id.ShortcutName)).getText().toString());
        // The current marker is shown and the completed marker is gone, since the programme was
        // only just chosen.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.ProfileCategoryCurrent).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.ProfileCategoryCompleted).getVisibility());
    }
}
