/*
 * Drives the on-demand plan flow through Robolectric. A signed-in user, with one workout already
 * marked complete, opens the plans list from the all-plans screen and taps a plan. The plan screen
 * must skip the completed day and show the next day's workout with its day strip. It must also
 * open the workout detail only for a real row, not the footer. The plan object loaded by that
 * screen is then read back and passed in extras, to launch the same screen straight onto one
 * chosen day.
 */
package com.aldevia.qdq.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutDetailActivity;
import com.aldevia.qdq.activities.ondemandplans.OnDemandPlanActivity;
import com.aldevia.qdq.activities.ondemandplans.OnDemandPlansActivity;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.utils.DataManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnDemandPlansTest extends ProgrammeTestBase {

    @Test
    public void openPlanShowsFirstIncompleteDayAndItsWorkout() throws Exception {
        signIn();
        // Marking workout 1002 complete before any screen opens is what moves the plan screen past
        // its first day; the later check for workout 1006 rests on this.
        DataManager.getSharedInstance(app).completedWorkouts.add("1002"); // day 1 of the plan already done
        // Position 2 of the all-plans list is the on-demand entry, following openAllPlansRow's
        // position mapping.
        OnDemandPlansActivity plans = (OnDemandPlansActivity) openAllPlansRow(2, OnDemandPlansActivity.class);
        ListView list = plans.findViewById(R.id.List);
        waitFor(() -> list.getAdapter().getCount() == 2 + 1, 10000); // two plans and the footer
        // getView builds the row straight from the adapter, so the row can be read and clicked
        // without the list being laid out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("STRONG AND STEADY", ((TextView) row.findViewById(R.id.RowLibraryTitle)).getText().toString());
        row.findViewById(R.id.RowLibraryContainer).performClick();

        OnDemandPlanActivity plan = follow(plans, OnDemandPlanActivity.class, 5000);
        assertEquals("Strong and Steady", ((TextView) plan.findViewById(R.id.HeaderTitle)).getText().toString());
        ListView days = plan.findViewById(R.id.ProgrammesList);
        RecyclerView strip = plan.findViewById(R.id.WorkoutPlannerDays);
        waitFor(() -> strip.getAdapter().getItemCount() == 2, 10000);
        // The count follows the same header, day's workouts, footer pattern checked for the
        // day-launched screen below: one workout on the shown day gives 1 + 1 + 1 = 3 rows.
        assertEquals(1 + 1 + 1, days.getAdapter().getCount());
        assertVisibleToUser(strip); // the day strip is reachable, not under a full-height list
        assertVisibleToUser(plan.findViewById(R.id.HeaderTitle));
        assertEquals("Leg Day Power", ((RealTimeWorkout) days.getAdapter().getItem(1)).getName());
        tapRow(days, 2); // the footer: ignored
        // peekNextStartedActivity leaves the queue as it is, so the getNextStartedActivity after
        // the real tap sees only that tap's intent.
        assertNull(shadowOf(plan).peekNextStartedActivity());
        tapRow(days, 1);
        Intent detail = shadowOf(plan).getNextStartedActivity();
        assertEquals(RealtimeWorkoutDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the workout serialized under "realtimeWorkout", and its id
        // must be that of the first incomplete day's workout, not the completed 1002.
        assertEquals("1006", ((RealTimeWorkout) detail.getSerializableExtra("realtimeWorkout")).getId());

        // opened on a given day: that day's workouts show, with no fetch
        OnDemandPlan loaded = ReflectionHelpers.getField(plan, "onDemandPlan");
        WorkoutDay first = loaded.weeks.get(0).days.get(0);
        OnDemandPlanActivity onDay = launch(OnDemandPlanActivity.class, new Intent(app, OnDemandPlanActivity.class)
                .putExtra("onDemandPlan", loaded).putExtra("week", loaded.weeks.get(0)).putExtra("day", first)).get();
        ListView dayRows = onDay.findViewById(R.id.ProgrammesList);
        // The expected count is derived from the day itself: a day with two workouts would give 1
        // + 2 + 1 = 4 rows.
        assertEquals(1 + first.realtimeWorkouts.size() + 1, dayRows.getAdapter().getCount());
        assertEquals(first.realtimeWorkouts.get(0).getName(), ((RealTimeWorkout) dayRows.getAdapter().getItem(1)).getName());
    }
}
