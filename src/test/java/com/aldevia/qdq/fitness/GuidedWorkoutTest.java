/*
 * Walks a gym day through WorkoutViewActivity in two tests. The first runs a superset of two
 * exercises for three sets with rests, records it, finishes the day's third exercise and reaches
 * the workout-complete popup. The second runs a single exercise set up as a five-set drop set.
 * next takes the intent an activity started, checks its class and builds that activity from it, so
 * each screen in the chain is a separately driven controller. Results are checked in DataManager's
 * workout records and in the exercise progress WebService returns, and the first test ends by
 * reinstalling and fetching the records back through DataSyncManager.
 */
package com.aldevia.qdq.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.fitness.RecordSetActivity;
import com.aldevia.qdq.activities.fitness.RecordWorkoutActivity;
import com.aldevia.qdq.activities.fitness.WorkoutCompletePopup2Activity;
import com.aldevia.qdq.activities.fitness.WorkoutDayActivity;
import com.aldevia.qdq.activities.fitness.WorkoutViewActivity;
import com.aldevia.qdq.model.WorkoutExercise;
import com.aldevia.qdq.model.WorkoutGroup;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuidedWorkoutTest extends ProgrammeTestBase {

    @Test
    public void supersetWithRestsAndRecordsThenWorkoutComplete() throws Exception {
        signIn();
        WorkoutDayActivity day = openFirstGymDay();
        ListView list = day.findViewById(R.id.ProgrammesList);
        tapRow(list, mainRow(day, 0));
        ActivityController<WorkoutViewActivity> viewer = next(day, WorkoutViewActivity.class);
        WorkoutViewActivity v = viewer.get();
        // The countdown shows the workout's name and its first exercise.
        assertEquals("Gym Strength", text(v, R.id.CountdownTitle)); // the 3-2-1 countdown before the first exercise
        assertEquals("Goblet Squat", text(v, R.id.CountdownSubTitle));
        assertVisibleToUser(v.findViewById(R.id.ExerciseViewCountdownLabel));
        // Waits up to 10 s for the countdown to hide itself before the first exercise appears.
        waitFor(() -> v.findViewById(R.id.ExerciseViewCountdownContainer).getVisibility() == View.GONE, 10000);
        assertEquals("Goblet Squat", text(v, R.id.ExerciseViewTitle));
        // the video, the title and the reps/weight fields are in the window (scrolled to), not under a full-size timer
        for (int id : new int[]{R.id.VideoView, R.id.ExerciseViewTitle, R.id.ExerciseViewSets, R.id.RecordWorkoutRowReps, R.id.RecordWorkoutRowWeight})
            assertVisibleToUser(v.findViewById(id));

        // In each set Goblet Squat gets 9 + set reps (10, 11, 12) and a weight of 40 + set * 5
        // (45, 50, 55), then Romanian Deadlift gets 8 reps.
        for (int set = 1; set <= 3; set++) {
            assertEquals("Set " + set, text(v, R.id.RecordWorkoutRowSetTextView));
            type(v, R.id.RecordWorkoutRowReps, "" + (9 + set));
            type(v, R.id.RecordWorkoutRowWeight, "" + (40 + set * 5));
            click(v, "handler_completeExercise");
            assertEquals("Romanian Deadlift", text(v, R.id.ExerciseViewTitle));
            if (set == 1) { // step back within the superset and forward again
                click(v, "handler_previousExercise");
                assertEquals("Goblet Squat", text(v, R.id.ExerciseViewTitle));
                click(v, "handler_completeExercise");
            }
            type(v, R.id.RecordWorkoutRowReps, "8");
            click(v, "handler_completeExercise"); // end of the superset's set: rest 60 s
            RecordSetActivity rest = next(v, RecordSetActivity.class).get();
            // The rest list holds 1 + 2 + 1 rows: the two superset exercises with one extra row on
            // each side.
            assertEquals(1 + 2 + 1, ((ListView) rest.findViewById(R.id.RecordWorkoutList)).getAdapter().getCount());
            assertVisibleToUser(rest.findViewById(R.id.RestTimerTextView));
            assertVisibleToUser(((ListView) rest.findViewById(R.id.RecordWorkoutList)).getChildAt(1).findViewById(R.id.RecordWorkoutRowReps));
            click(rest, "handler_done");
            // After sets 1 and 2 the rest screen finishes and the viewer is paused and resumed to
            // go on; after set 3 it opens RecordWorkoutActivity for both exercises.
            if (set < 3) {
                assertTrue(rest.isFinishing());
                viewer.pause().resume();
            } else {
                recordWorkout(next(rest, RecordWorkoutActivity.class).get(), "Goblet Squat", "Romanian Deadlift");
            }
        }
        viewer.pause().resume(); // the next group: the day's third exercise
        assertEquals("Hip Thrust", text(v, R.id.ExerciseViewTitle));
        // The key under which the server reports this day's progress; record keys are "-" + this +
        // "-" + exercise id + "-" + index, for example "-201-301-401-501-101-0" for Goblet Squat.
        String sent = "201-301-401-501";
        // Polls WebService until the day's progress array is present, which shows the records
        // reached the server.
        waitFor(() -> progress().optJSONArray(sent) != null, 10000);
        WorkoutRecord squat = DataManager.getSharedInstance(app).getWorkoutRecord("-" + sent + "-101-0");
        // Record index 2 is the third set: 9 + 3 = 12 reps.
        assertEquals("12", squat.getRecords().get(2).getReps());
        // The personal best for exercise 101 is the heaviest weight typed, 40 + 3 * 5 = 55;
        // replace strips a ".0" the stored value may carry.
        assertEquals("55", DataManager.getSharedInstance(app).personalBestForExerciseRecords.get("101").getBestRecord().getWeight().replace(".0", ""));

        // Hip Thrust runs its three sets with the values already filled in, with no typing.
        for (int set = 1; set <= 3; set++) {
            click(v, "handler_completeExercise");
            RecordSetActivity rest = next(v, RecordSetActivity.class).get();
            click(rest, "handler_done");
            if (set < 3) viewer.pause().resume();
            else {
                RecordWorkoutActivity record = next(rest, RecordWorkoutActivity.class).get();
                click(record, "handler_done");
                // Runs pending main-looper work so the complete popup is showing before it is
                // read.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                assertTrue(ShadowDialog.getLatestDialog() instanceof WorkoutCompletePopup2Activity);
                assertEquals("Gym Strength", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.RowTitle)).getText().toString());
            }
        }

        // a fresh install gets the records back from the stand-in (the old install's delayed post dropped)
        java.lang.reflect.Field delayed = DataSyncManager.class.getDeclaredField("workoutRecordTimer");
        delayed.setAccessible(true);
        // The private timer field is read by reflection and cancelled only when set; a null field
        // means no post is pending.
        if (delayed.get(DataSyncManager.getSharedInstance(app)) != null) ((java.util.Timer) delayed.get(DataSyncManager.getSharedInstance(app))).cancel();
        freshInstall();
        signIn();
        // After the reinstall and sign-in the record is not stored locally until it is fetched.
        assertEquals(null, DataManager.getSharedInstance(app).getWorkoutRecord("-" + sent + "-101-0"));
        DataSyncManager.getSharedInstance(app).getWorkoutRecords(app, null);
        waitFor(() -> DataManager.getSharedInstance(app).getWorkoutRecord("-" + sent + "-101-0") != null, 10000);
        assertEquals("12", DataManager.getSharedInstance(app).getWorkoutRecord("-" + sent + "-101-0").getRecords().get(2).getReps());
    }

    @Test
    public void dropSetOfFiveSetsRestsAfterEverySet() throws Exception {
        signIn();
        WorkoutDayActivity day = openFirstGymDay();
        ListView list = day.findViewById(R.id.ProgrammesList);
        tapRow(list, mainRow(day, 2));
        Intent opened = shadowOf(day).getNextStartedActivity();
        // the day's Hip Thrust as a drop set of five sets, opened as the day opens its exercises
        WorkoutExercise drop = new WorkoutExercise(new JSONObject().put("id", "106").put("name", "Hip Thrust")
                .put("sets", "5").put("reps", "12").put("rest", "60").put("dropset_group", 1));
        // Index 2 matches the third main row tapped above and becomes the last part of the record
        // key checked at the end.
        drop.index = 2;
        // Reuses the intent the day started, but replaces the exercise and group extras and skips
        // the countdown.
        ActivityController<WorkoutViewActivity> viewer = Robolectric.buildActivity(WorkoutViewActivity.class, new Intent(opened)
                .putExtra("exercise", drop).putExtra("exerciseGroup", new WorkoutGroup(drop, Collections.singletonList(drop)))
                .putExtra("showCountdown", false)).setup();
        WorkoutViewActivity v = viewer.get();
        // Each of the five sets goes through a rest screen, unlike the superset, where the rest
        // came after both exercises.
        for (int set = 1; set <= 5; set++) {
            assertEquals("Set " + set, text(v, R.id.RecordWorkoutRowSetTextView));
            click(v, "handler_completeExercise");
            RecordSetActivity rest = next(v, RecordSetActivity.class).get();
            assertVisibleToUser(((ListView) rest.findViewById(R.id.RecordWorkoutList)).getChildAt(1).findViewById(R.id.RecordWorkoutRowReps));
            click(rest, "handler_done");
            if (set < 5) {
                assertTrue(rest.isFinishing());
                viewer.pause().resume();
            } else {
                assertEquals("Hip Thrust", text(next(rest, RecordWorkoutActivity.class).get(), R.id.HeaderTitle));
            }
        }
        // All five sets are kept under the drop set's record key, with exercise id 106 and index
        // 2.
        assertEquals(5, DataManager.getSharedInstance(app).getWorkoutRecord("-201-301-401-501-106-2").getRecords().size());
    }

    /**
     * Presses done once per exercise, checking each header in turn, and expects the screen to
     * finish after the last one.
     */
    private void recordWorkout(RecordWorkoutActivity record, String... names) {
        for (String name : names) {
            assertEquals(name, text(record, R.id.HeaderTitle));
            click(record, "handler_done");
        }
        assertTrue(record.isFinishing());
    }

    /**
     * Takes the next started intent off the queue, checks that it targets class c, and builds and
     * sets up that activity from it.
     */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Fetches the workout records from WebService and returns their exercise_progress data object,
     * which is keyed by day strings such as the one in sent.
     */
    private org.json.JSONObject progress() {
        return WebService.getInstance().getWorkoutRecords(app, 0).optJSONObject("exercise_progress").optJSONObject("data");
    }
}
