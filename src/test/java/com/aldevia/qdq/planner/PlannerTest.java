package com.aldevia.qdq.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsActivity;
import com.aldevia.qdq.activities.qdqplanner.AddWorkoutPopupDialog;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerActivity;
import com.aldevia.qdq.activities.qdqplanner.ScheduleActivity;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.utils.DataSyncManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlannerTest extends PlannerTestBase {

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof RealTimeWorkout && name.equals(((RealTimeWorkout) item).getName())) return i;
        }
        return -1;
    }

    private void chooseTime(AddWorkoutPopupDialog add, int slot) {
        add.addButton.performClick();
        assertEquals("Please choose all fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        add.addTimeContainer.performClick();
        choose(slot);
        add.addButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void diaryChangesArePostedWithTheirVersionAndAFreshInstallGetsThemBack() throws Exception {
        signUp(true, null);
        QDQPlannerActivity planner = openPlanner();
        click(planner, R.id.QDQPlannerButton);
        pickDay(planner, 1, 2);
        waitFor(() -> rows(planner).toString().contains("Live Lower Body"), 5000);
        pickDay(planner, 1, 0);
        waitFor(() -> rows(planner).toString().contains("Live Total Body"), 5000);

        click(planner, R.id.MyPlannerButton);
        waitFor(() -> version() == 0, 5000);
        assertEquals("[Rest Day ]", rows(planner).toString());
        click(planner, R.id.QDQPlannerAddButton);
        click(planner, R.id.handler_addFromLibrary);
        RealtimeWorkoutsActivity library = Robolectric.buildActivity(RealtimeWorkoutsActivity.class, next(planner)).setup().get();
        ListView list = library.findViewById(R.id.List);
        waitFor(() -> position(list, "Glute Builder") >= 0, 5000);
        list.performItemClick(null, position(list, "Glute Builder"), 0);
        chooseTime((AddWorkoutPopupDialog) dialog(), 30);
        waitFor(() -> version() == 1, 5000);
        assertTrue(rows(planner).get(0).startsWith("Glute Builder "));
        assertTrue(rows(planner).get(0).contains("Starts 07:30"));

        freshInstall();
        signIn();
        QDQPlannerActivity again = openPlanner();
        pickDay(again, 1, 0);
        waitFor(() -> rows(again).get(0).startsWith("Glute Builder "), 5000);
        row(again, 0).findViewById(R.id.RowQDQPlannerDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> version() == 2, 5000);
        assertEquals("[Rest Day ]", rows(again).toString());
    }

    @Test
    public void aScheduledLiveClassIsAddedToThePlannerDay() throws Exception {
        signUp(true, null);
        QDQPlannerActivity planner = openPlanner();
        pickDay(planner, 1, 4);
        click(planner, R.id.QDQPlannerAddButton);
        click(planner, R.id.handler_addFromSchedule);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, next(planner)).setup().get();
        waitFor(() -> rows(schedule).toString().contains("Live Core"), 5000);
        assertEquals("[starts 18:30 Live Core with Lena Ortiz | 20 min ]", rows(schedule).toString());
        pickDay(schedule, 1, 5);
        waitFor(() -> rows(schedule).toString().contains("Live Upper Body"), 5000);
        pickDay(schedule, 1, 4);
        row(schedule, 0).findViewById(R.id.RowScheduleAdd).performClick();
        assertTrue(schedule.isFinishing());
        chooseTime((AddWorkoutPopupDialog) dialog(), 72);
        waitFor(() -> version() == 1, 5000);
        assertTrue(rows(planner).get(0).startsWith("Live Core "));
        assertTrue(rows(planner).get(0).contains("Starts 18:00"));
    }
}
