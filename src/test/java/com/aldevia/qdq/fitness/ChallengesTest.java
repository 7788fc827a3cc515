/*
 * Tests challenges end to end for the user from signIn. The first test opens a past challenge from
 * the workout library, joins it, opens a day, starts its workout, records the workout as complete
 * and then leaves the challenge. The second test has the server refuse a join. The shared
 * DataManager carries currentChallenge and completedWorkouts between the screens, and the tests
 * check it after each step. parcelled copies the player's intent through a Parcel so its extras
 * are read back as the started activity would get them.
 */
package com.aldevia.qdq.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.challenges.ChallengeDayActivity;
import com.aldevia.qdq.activities.challenges.ChallengeDetailActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutExoActivity;
import com.aldevia.qdq.activities.fitness.WorkoutLibraryActivity;
import com.aldevia.qdq.activities.qdqplanner.AddWorkoutWithDatePopupDialog;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengesTest extends ProgrammeTestBase {

    @Test
    public void joinStartDayWorkoutAdvanceProgressAndLeave() throws Exception {
        signIn();
        QDQHomeActivity home = Robolectric.buildActivity(QDQHomeActivity.class).setup().get();
        click(home, "QDQHomeChallengeView");
        WorkoutLibraryActivity library = follow(home, WorkoutLibraryActivity.class, 5000);
        // Views are looked up here by id name strings.
        RecyclerView past = (RecyclerView) view(library, "WorkoutLibrayPastChallenges"); // the stand-in's challenges ran in 2025
        // Waits until the adapter holds both past challenges.
        waitFor(() -> past.getAdapter().getItemCount() == 2, 10000);
        tapItem(past, 0);
        Intent open = shadowOf(library).getNextStartedActivity();
        // Builds the day screen from the intent the library started, and keeps the controller so
        // the screen can be paused and resumed later.
        ActivityController<ChallengeDayActivity> dayController = Robolectric.buildActivity(ChallengeDayActivity.class, open).setup();
        ChallengeDayActivity day = dayController.get();
        ListView days = day.findViewById(R.id.ProgrammesList);
        // The count 1 + 2 + 1 is a header row, the two day rows and a footer row, matching the
        // taps on rows 0 and 3 below.
        waitFor(() -> days.getAdapter().getCount() == 1 + 2 + 1, 10000); // week 1: two days
        assertEquals("Level Up Challenge", ((TextView) day.findViewById(R.id.HeaderTitle)).getText().toString());
        assertEquals("2 WEEKS", ((TextView) day.findViewById(R.id.LibraryCategoryWeeks)).getText().toString());

        Button join = day.findViewById(R.id.ChallengeDayJoinButton);
        assertEquals("JOIN CHALLENGE", join.getText().toString());
        for (int id : new int[]{R.id.WorkoutPlannerDays, R.id.HeaderTitle, R.id.ChallengeDayJoinButton}) assertVisibleToUser(day.findViewById(id));
        click(day, "ChallengeDayJoinButton");
        waitFor(() -> "LEAVE CHALLENGE".contentEquals(join.getText()), 10000);
        // Joining makes challenge "71" the shared current challenge.
        assertEquals("71", DataManager.getSharedInstance(app).currentChallenge.id);

        tapRow(days, 0); // the header: ignored
        tapRow(days, 3); // the footer: ignored
        // peek checks that neither tap started anything, without taking an intent off the queue.
        assertNull(shadowOf(day).peekNextStartedActivity());
        tapRow(days, 1);
        ChallengeDetailActivity detail = follow(day, ChallengeDetailActivity.class, 5000);
        assertEquals("START THIS WORKOUT", ((Button) detail.findViewById(R.id.StartChallengeButton)).getText().toString());
        assertVisibleToUser(detail.findViewById(R.id.StartChallengeButton));
        click(detail, "handler_addToPlanner");
        // Add to planner opens the date-picking dialog; it is dismissed so it does not stay on top
        // for the next click.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AddWorkoutWithDatePopupDialog);
        ShadowDialog.getLatestDialog().dismiss();
        click(detail, "StartChallengeButton");
        // The played workout and challenge are read from a parcelled copy, as the player would
        // receive them.
        Intent play = parcelled(shadowOf(detail).getNextStartedActivity());
        assertEquals(RealtimeWorkoutExoActivity.class.getName(), play.getComponent().getClassName());
        RealTimeWorkout workout = (RealTimeWorkout) play.getSerializableExtra("workout");
        ServerChallenge challenge = (ServerChallenge) play.getSerializableExtra("serverChallenge");
        assertEquals("7101", workout.getId());

        // what the player does once the workout has been watched, with the extras it was handed
        DataManager.getSharedInstance(app).completeRealtimeWorkout(app, workout.getId(), workout, challenge, true, false);
        assertTrue(DataManager.getSharedInstance(app).completedWorkouts.contains("7100")); // challenge 71, week 0, day 0
        // One completed day gives 25 percent here.
        assertEquals(25, challenge.getPercentComplete(app));
        // Pausing and resuming makes the day screen rebuild its rows from the updated progress.
        dayController.pause().resume();
        // The completed marker on the first day row is fully opaque once that day is done; the
        // last argument is the float tolerance, 0.
        assertEquals(1f, days.getAdapter().getView(1, null, days).findViewById(R.id.RowQDQPlannerCompletedView).getAlpha(), 0);

        // The same button now leaves the challenge.
        click(day, "ChallengeDayJoinButton");
        waitFor(() -> "JOIN CHALLENGE".contentEquals(join.getText()), 10000);
        assertNull(DataManager.getSharedInstance(app).currentChallenge);
    }

    @Test
    public void joinRefusedByTheStandInLeavesTheChallengeUnjoined() throws Exception {
        // a user the stand-in does not know (signed in on this device only)
        MyApplication.loginUser(new User(new JSONObject().put("id", "999").put("subscription_status", "active")), app);
        // The challenge is fetched from the server and passed straight to the day screen in the
        // "challenge" extra, skipping the library.
        ServerChallenge challenge = new ServerChallenge(WebService.getInstance().getServerChallenge(app, "72").getJSONObject("challenge"));
        Intent open = new Intent(app, ChallengeDayActivity.class).putExtra("challenge", challenge);
        ChallengeDayActivity day = launch(ChallengeDayActivity.class, open).get();
        click(day, "ChallengeDayJoinButton");
        // Waits for any toast, then checks that it is the error text.
        waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("Error, please try again.", ShadowToast.getTextOfLatestToast());
        // A refused join leaves the button on its join label.
        assertEquals("JOIN CHALLENGE", ((Button) day.findViewById(R.id.ChallengeDayJoinButton)).getText().toString());
        assertNull(DataManager.getSharedInstance(app).currentChallenge);
    }

    /** The intent as the started activity gets it on a device: its extras are copies. */
    private static Intent parcelled(Intent intent) {
        // Parcel.obtain takes a parcel from the pool; recycle returns it after the copy has been
        // read.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
