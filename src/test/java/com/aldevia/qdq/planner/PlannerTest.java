package com.aldevia.qdq.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.challenges.ChallengeDayActivity;
import com.aldevia.qdq.activities.challenges.ChallengeDetailActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsActivity;
import com.aldevia.qdq.activities.qdqplanner.AddWorkoutPopupDialog;
import com.aldevia.qdq.activities.qdqplanner.AddWorkoutWithDatePopupDialog;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerActivity;
import com.aldevia.qdq.activities.qdqplanner.ScheduleActivity;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlannerTest extends PlannerTestBase {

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
        waitFor(() -> list.getCount() > 3, 5000);
        RealTimeWorkout second = (RealTimeWorkout) list.getItemAtPosition(list.getHeaderViewsCount() + 1);
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        chooseTime((AddWorkoutPopupDialog) dialog(), 30);
        waitFor(() -> version() == 1, 5000);
        assertTrue(rows(planner).toString(), rows(planner).get(0).startsWith(second.getName() + " "));
        assertTrue(rows(planner).toString(), rows(planner).get(0).contains("Starts 07:30"));

        freshInstall();
        signIn();
        QDQPlannerActivity again = openPlanner();
        pickDay(again, 1, 0);
        waitFor(() -> rows(again).get(0).startsWith(second.getName() + " "), 5000);
        row(again, 0).findViewById(R.id.RowQDQPlannerDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> version() == 2, 5000);
        assertEquals("[Rest Day ]", rows(again).toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aScheduledLiveClassIsAddedToThePlannerDay() throws Exception {
        signUp(true, null);
        QDQPlannerActivity planner = openPlanner();
        pickDay(planner, 1, 4);
        click(planner, R.id.QDQPlannerAddButton);
        click(planner, R.id.handler_addFromSchedule);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, next(planner)).setup().get();
        waitFor(() -> rows(schedule).toString().contains("Live Core"), 5000);
        assertEquals("[starts 18:30 Live Core with Ruth Hale | 20mins ]", rows(schedule).toString());
        pickDay(schedule, 1, 5);
        waitFor(() -> rows(schedule).toString().contains("Live Upper Body"), 5000);
        pickDay(schedule, 1, 4);
        assertVisibleToUser(row(schedule, 0).findViewById(R.id.RowScheduleTitle));
        row(schedule, 0).findViewById(R.id.RowScheduleAdd).performClick();
        assertTrue(schedule.isFinishing());
        assertVisibleToUser(dialog().findViewById(R.id.AddFromPlanTimeTextView));
        assertEquals("Add", ((TextView) dialog().findViewById(R.id.AddFromPlanAddButton)).getText().toString());
        assertEquals("Back", ((TextView) dialog().findViewById(R.id.AddFromPlanBackButton)).getText().toString());
        chooseTime((AddWorkoutPopupDialog) dialog(), 72);
        waitFor(() -> version() == 1, 5000);
        assertTrue(rows(planner).toString(), rows(planner).get(0).startsWith("Live Core "));
        assertTrue(rows(planner).toString(), rows(planner).get(0).contains("Starts 18:00"));
        assertVisibleToUser(row(planner, 0).findViewById(R.id.RowQDQPlannerTitle));
        // the tab not chosen reads in white on the planner's own colour
        int background = ((android.graphics.drawable.ColorDrawable) planner.findViewById(R.id.Content).getBackground()).getColor();
        assertNotEquals(background, ((TextView) planner.findViewById(R.id.QDQPlannerButton)).getCurrentTextColor());
    }

    @Test
    public void aChallengeWorkoutIsAddedToThePlannerOnTheDateChosen() throws Exception {
        signUp(true, null);
        QDQHomeActivity home = Robolectric.buildActivity(QDQHomeActivity.class).setup().get();
        DataManager dm = DataManager.getSharedInstance(app);
        waitFor(() -> dm.homeFeed != null, 5000);
        dm.setCurrentChallenge(app, dm.homeFeed.getFeaturedChallenge());
        click(home, R.id.QDQHomeNextOnChallengeContainer);
        ChallengeDayActivity challenge = Robolectric.buildActivity(ChallengeDayActivity.class, next(home)).setup().get();
        ListView days = challenge.findViewById(R.id.ProgrammesList);
        waitFor(() -> days.getCount() > 3, 5000);
        days.performItemClick(null, 2, 0);
        ChallengeDetailActivity detail = Robolectric.buildActivity(ChallengeDetailActivity.class, next(challenge)).setup().get();
        String name = ((RealTimeWorkout) detail.getIntent().getSerializableExtra("workout")).getName();
        click(detail, R.id.handler_addToPlanner);
        AddWorkoutWithDatePopupDialog add = (AddWorkoutWithDatePopupDialog) dialog();
        add.addButton.performClick();
        assertEquals("Please choose all fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Calendar next = Calendar.getInstance();
        next.setTime(UserInterfaceUtils.getMondayOfWeek(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000)));
        next.add(Calendar.DAY_OF_MONTH, 3);
        add.addDateContainer.performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add.addTimeContainer.performClick();
        choose(40);
        add.addButton.performClick();
        waitFor(() -> version() == 1, 5000);

        QDQPlannerActivity planner = openPlanner();
        pickDay(planner, 2, 3);
        assertTrue(rows(planner).toString(), rows(planner).get(0).startsWith(name + " "));
        assertTrue(rows(planner).toString(), rows(planner).get(0).contains("Starts 10:00"));
    }
}
