/*
 * Exercises one gym programme day screen. Ticking main exercise rows records progress through
 * WebService, and a second tick on the same row undoes it. Ticks, and undone ticks, must survive a
 * process restart, and ticking all three rows opens the workout-complete popup. The
 * add-to-schedule dialog is then checked: seven day toggles, three of them preselected, and its
 * buttons. A fourth day cannot be selected, and Add stores a plan subscription in DataManager and
 * shows a toast.
 */
package com.aldevia.qdq.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.fitness.WorkoutCompletePopup2Activity;
import com.aldevia.qdq.activities.fitness.WorkoutDayActivity;
import com.aldevia.qdq.activities.ondemandplans.AddOnDemandPlanPopupDialog;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgrammeDayTest extends ProgrammeTestBase {

    @Test
    public void tickExercisesDoneThenAddProgrammeToSchedule() throws Exception {
        signIn();
        WorkoutDayActivity day = openFirstGymDay();
        assertEquals("Lower Body", ((android.widget.TextView) day.findViewById(R.id.HeaderTitle)).getText().toString());
        // the day strip, the equipment row and the title show above the nav bar, the list scrolling to them
        for (int id : new int[]{R.id.WorkoutPlannerDays, R.id.HeaderTitle, R.id.KimFrenchEquipment, R.id.EquipmentListTitle})
            assertVisibleToUser(day.findViewById(id));

        // ticks rebuilds the rows from the adapter on each call, so every alpha check reads what
        // the adapter binds now; 1 means ticked and 0.3 unticked.
        ticks(day).get(0).performClick();
        assertEquals(1f, ticks(day).get(0).getAlpha(), 0);
        // the tick reaches the stand-in under "category-phase-week-day"
        waitFor(() -> progress().optJSONArray("201-301-401-501") != null, 10000);
        ticks(day).get(1).performClick();
        ticks(day).get(1).performClick(); // a slip: ticked twice, so undone
        assertEquals(0.3f, ticks(day).get(1).getAlpha(), 0.001);
        // With one row ticked and one undone, the day is not complete, so the completion popup
        // must not be the latest dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof WorkoutCompletePopup2Activity);
        // The reopened day is built from scratch, so the tick states checked below can only come
        // from what was saved.
        restartProcess();
        day = openFirstGymDay();
        assertEquals(1f, ticks(day).get(0).getAlpha(), 0);
        assertEquals(0.3f, ticks(day).get(1).getAlpha(), 0.001); // the undone tick stays undone after a restart
        ticks(day).get(1).performClick();
        ticks(day).get(2).performClick();
        for (ImageView tick : ticks(day)) assertEquals(1f, tick.getAlpha(), 0);
        // The third tick completes the day, which is what opens the popup.
        assertTrue(ShadowDialog.getLatestDialog() instanceof WorkoutCompletePopup2Activity);
        assertVisibleToUser(ShadowDialog.getLatestDialog().findViewById(R.id.ProgressFg)); // the programme's progress, filled
        assertVisibleToUser(ShadowDialog.getLatestDialog().findViewById(R.id.WorkoutCompleteButton));
        // Dismissing the popup makes the dialog opened by the next click the latest one.
        ShadowDialog.getLatestDialog().dismiss();

        click(day, "AddToScheduleButton");
        Dialog add = ShadowDialog.getLatestDialog();
        assertTrue(add instanceof AddOnDemandPlanPopupDialog);
        // the programme has 3 active days, ticked from its 4 rest days; a fourth tick is refused
        android.view.View rest = null;
        int ticked = 0;
        for (String d : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
            // Each toggle id is resolved by name, for example "AddOnDemandPlanMondayButton", so
            // all seven days share one loop.
            android.view.View b = add.findViewById(app.getResources().getIdentifier("AddOnDemandPlan" + d + "Button", "id", app.getPackageName()));
            // rest ends up as the last unselected day in Monday-to-Sunday order.
            if (b.isSelected()) ticked++; else rest = b;
            assertEquals(d, ((android.widget.TextView) b).getText().toString()); // each toggle names its day
        }
        assertEquals(3, ticked);
        for (int id : new int[]{R.id.AddOnDemandPlanActiveRestMessage, R.id.AddOnDemandBackButton, R.id.AddOnDemandAddButton})
            assertVisibleToUser(add.findViewById(id));
        assertEquals("Add", ((android.widget.Button) add.findViewById(R.id.AddOnDemandAddButton)).getText().toString());
        assertEquals("Back", ((android.widget.Button) add.findViewById(R.id.AddOnDemandBackButton)).getText().toString());
        // Tapping an unselected day while three are already selected must leave it unselected.
        rest.performClick();
        assertFalse(rest.isSelected());
        add.findViewById(R.id.AddOnDemandAddButton).performClick();
        // The subscription arrives asynchronously, so the wait ends when the list is no longer
        // empty; its category id 201 is the same as the first segment of the progress key.
        waitFor(() -> !DataManager.getSharedInstance(app).planSubscriptions.isEmpty(), 10000);
        assertEquals("201", DataManager.getSharedInstance(app).planSubscriptions.get(0).workoutCategoryId);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fetches the workout records with argument 0 and reads exercise_progress.data. optJSONObject
     * returns null for a missing key, so a missing "exercise_progress" makes the chained call
     * throw a NullPointerException.
     */
    private JSONObject progress() {
        return WebService.getInstance().getWorkoutRecords(app, 0).optJSONObject("exercise_progress").optJSONObject("data");
    }
}
