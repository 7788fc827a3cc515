/*
 * Adds workout programmes to the weekly planner through its chain of popup dialogs and checks
 * which days they fill, at what start time, and how editing and deleting them behave. One test
 * covers an on-demand programme from the first pick to its removal, one adds a single day of a gym
 * programme and then the whole of another, and one deletes a programme while the user's own class
 * on the same day stays. Each dialog opens from a control on the one before, so each step depends
 * on the previous step's choice having been made.
 */
package com.aldevia.qdq.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.ondemandplans.AddOnDemandPlanPopupDialog;
import com.aldevia.qdq.activities.ondemandplans.EditOnDemandPlanPopupDialog;
import com.aldevia.qdq.activities.ondemandplans.SelectGymPlanPopupDialog;
import com.aldevia.qdq.activities.ondemandplans.SelectOnDemandPlanPopupDialog;
import com.aldevia.qdq.activities.qdqplanner.AddFromPlanPopupDialog;
import com.aldevia.qdq.activities.qdqplanner.AddWorkoutPopupDialog;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerActivity;
import com.aldevia.qdq.activities.qdqplanner.ScheduleActivity;
import com.aldevia.qdq.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlanSubscriptionTest extends PlannerTestBase {

    /**
     * Message of the latest alert dialog, the one that a refused add raises.
     */
    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void tap(android.app.Dialog d, int id) {
        d.findViewById(id).performClick();
        // Idling after the click lets posted state changes reach the dialog's views before they
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void anOnDemandPlanIsAddedToTheScheduleEditedAndDeleted() throws Exception {
        signUp(true, null);
        QDQPlannerActivity planner = openPlanner();
        // Week 1 day 0, this week's Monday, is the day the new programme starts on.
        pickDay(planner, 1, 0);
        // The programme list must have loaded before the select dialog can offer one.
        waitFor(() -> !DataManager.getSharedInstance(app).onDemandPlans.isEmpty(), 5000);
        click(planner, R.id.QDQPlannerAddButton);
        click(planner, R.id.handler_addFromOnDemand);
        SelectOnDemandPlanPopupDialog select = (SelectOnDemandPlanPopupDialog) dialog();
        select.addButton.performClick();
        // Adding with no programme chosen raises an alert and opens no further dialog.
        assertEquals("Please choose a programme", alert());
        select.planContainer.performClick();
        choose(0);
        select.addButton.performClick();

        AddOnDemandPlanPopupDialog add = (AddOnDemandPlanPopupDialog) dialog();
        assertTrue(text(add, R.id.AddOnDemandStartDayTextView).startsWith("Monday "));
        assertTrue(text(add, R.id.AddOnDemandPlanActiveRestMessage).startsWith("This programme has 3 active days and 4 rest days."));
        tap(add, R.id.AddOnDemandPlanTuesdayButton);
        assertFalse(add.findViewById(R.id.AddOnDemandPlanTuesdayButton).isSelected());
        tap(add, R.id.AddOnDemandPlanFridayButton);
        // With Friday tapped the add button is still disabled, and only after the Saturday tap
        // does the add below go through.
        assertFalse(add.findViewById(R.id.AddOnDemandAddButton).isEnabled());
        tap(add, R.id.AddOnDemandPlanSaturdayButton);
        tap(add, R.id.AddOnDemandAddButton);
        waitFor(() -> rows(planner).get(0).startsWith("Full Body Burn "), 5000);
        View first = row(planner, 0);
        // With no time chosen, the programme's rows start at 12:00.
        assertTrue(rows(planner).toString(), rows(planner).get(0).contains("Starts 12:00"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.RowQDQPlannerEdit).getVisibility());
        // Programme rows offer edit, while the delete button is invisible but still takes up its
        // place in the row.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.RowQDQPlannerDelete).getVisibility());
        pickDay(planner, 1, 5);
        // Saturday of the same week is filled from the programme too.
        assertTrue(rows(planner).toString(), rows(planner).get(0).startsWith("HIIT Express "));
        pickDay(planner, 2, 0);
        // Next week's Monday carries the programme on with another workout.
        assertTrue(rows(planner).toString(), rows(planner).get(0).startsWith("Upper Body Sculpt "));

        row(planner, 0).findViewById(R.id.RowQDQPlannerEdit).performClick();
        // The positive button of the question raised by edit leads to the edit dialog; the
        // negative one, used further down, removes the programme.
        press(DialogInterface.BUTTON_POSITIVE);
        EditOnDemandPlanPopupDialog edit = (EditOnDemandPlanPopupDialog) dialog();
        assertEquals("12:00", text(edit, R.id.AddOnDemandPlanTimeTextView));
        assertTrue(edit.findViewById(R.id.AddOnDemandPlanSaturdayButton).isSelected());
        tap(edit, R.id.AddOnDemandPlanTimeContainer);
        // The asserted times fit quarter-hour steps from midnight: 30 × 15 min = 450 min, which is
        // 07:30.
        choose(30);
        tap(edit, R.id.AddOnDemandAddButton);
        waitFor(() -> rows(planner).get(0).contains("Starts 07:30"), 5000);

        row(planner, 0).findViewById(R.id.RowQDQPlannerEdit).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // "Rest Day " with its trailing space is the row text once the day has no entries.
        waitFor(() -> rows(planner).toString().equals("[Rest Day ]"), 5000);
        pickDay(planner, 1, 0);
        // This week's Monday is empty as well, so the delete took the whole programme and not only
        // one day.
        assertEquals("[Rest Day ]", rows(planner).toString());
    }

    @Test
    public void aGymProgrammeIsAddedToTheScheduleAndOneOfItsDaysOnItsOwn() throws Exception {
        signUp(true, null);
        QDQPlannerActivity planner = openPlanner();
        // Week 1 day 1 is this week's Tuesday.
        pickDay(planner, 1, 1);
        click(planner, R.id.QDQPlannerAddButton);
        click(planner, R.id.handler_addFromGymPlan);
        // Two loaded categories mean the gym programme picker has its options.
        waitFor(() -> DataManager.getSharedInstance(app).categories.size() == 2, 5000);
        SelectGymPlanPopupDialog select = (SelectGymPlanPopupDialog) dialog();
        select.planContainer.performClick();
        choose(1);
        // addDayButton adds one day of the chosen programme instead of the whole programme.
        select.addDayButton.performClick();
        AddFromPlanPopupDialog day = (AddFromPlanPopupDialog) dialog();
        day.addButton.performClick();
        // Adding before week, day and time are all chosen raises this alert.
        assertEquals("Please choose all fields", alert());
        day.addWeekContainer.performClick();
        choose(1);
        day.addDayContainer.performClick();
        choose(0);
        day.addTimeContainer.performClick();
        // 36 × 15 min = 540 min, which is the 09:00 asserted below.
        choose(36);
        day.addButton.performClick();
        // The added day must be a plain entry, not part of a subscription, and must carry the id
        // of the workout it was made from.
        waitFor(() -> rows(planner).get(0).startsWith("Home Tone ") && !planner.diaryEntry.days.get(1).entries.get(0).isSubscription()
                && planner.diaryEntry.days.get(1).entries.get(0).searchModelId != null, 5000);
        assertTrue(rows(planner).toString(), rows(planner).get(0).contains("Starts 09:00"));

        click(planner, R.id.QDQPlannerAddButton);
        click(planner, R.id.handler_addFromGymPlan);
        select = (SelectGymPlanPopupDialog) dialog();
        select.planContainer.performClick();
        choose(0);
        select.addButton.performClick();
        AddOnDemandPlanPopupDialog add = (AddOnDemandPlanPopupDialog) dialog();
        // Added at once with its defaults, so the programme's rows start at 12:00.
        tap(add, R.id.AddOnDemandAddButton);
        waitFor(() -> rows(planner).size() == 2, 5000);
        assertTrue(rows(planner).toString(), rows(planner).get(0).startsWith("Home Tone "));
        // The single day at 09:00 stays first, and the programme's row follows it.
        assertTrue(rows(planner).toString(), rows(planner).get(1).startsWith("Gym Strength "));
        assertTrue(rows(planner).toString(), rows(planner).get(1).contains("Starts 12:00"));
    }

    @Test
    public void deletingAProgrammeKeepsTheUsersOwnEntryOnTheSameDay() throws Exception {
        signUp(true, null);
        QDQPlannerActivity planner = openPlanner();
        pickDay(planner, 1, 0);
        waitFor(() -> !DataManager.getSharedInstance(app).onDemandPlans.isEmpty(), 5000);
        click(planner, R.id.QDQPlannerAddButton);
        click(planner, R.id.handler_addFromOnDemand);
        SelectOnDemandPlanPopupDialog select = (SelectOnDemandPlanPopupDialog) dialog();
        select.planContainer.performClick();
        choose(1);
        select.addButton.performClick();
        tap(dialog(), R.id.AddOnDemandAddButton);
        // The wait requires both the counter from version() and the row to reflect the add before
        // going on.
        waitFor(() -> version() == 1 && rows(planner).get(0).startsWith("Glute Builder "), 5000);

        click(planner, R.id.QDQPlannerAddButton);
        click(planner, R.id.handler_addFromSchedule);
        // The intent the planner started is used to build the schedule screen.
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, next(planner)).setup().get();
        waitFor(() -> rows(schedule).toString().contains("Live Total Body"), 5000);
        row(schedule, 0).findViewById(R.id.RowScheduleAdd).performClick();
        // 76 × 15 min = 1140 min, which is the 19:00 asserted below.
        chooseTime((AddWorkoutPopupDialog) dialog(), 76);
        waitFor(() -> version() == 2, 5000);
        assertEquals(2, rows(planner).size());

        row(planner, 0).findViewById(R.id.RowQDQPlannerEdit).performClick();
        // Deleting the programme row from its edit question must leave the schedule class on that
        // day.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> rows(planner).size() == 1, 5000);
        assertTrue(rows(planner).toString(), rows(planner).get(0).startsWith("Live Total Body "));
        assertTrue(rows(planner).toString(), rows(planner).get(0).contains("Starts 19:00"));
    }
}
