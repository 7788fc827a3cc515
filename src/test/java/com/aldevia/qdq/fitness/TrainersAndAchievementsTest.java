/*
 * Covers the trainer screens and the achievements screen. The trainers grid opens one trainer's
 * page of workouts, which can be filtered by that trainer's categories and opens a workout's
 * detail. The all-trainers page pages to eight distinct workouts, and coming back to it from a
 * workout's detail shows the first page again with no duplicates. A page for an unknown trainer
 * closes itself with a connection message. Achievements are checked after completing workouts
 * through DataManager.completeRealtimeWorkout.
 */
package com.aldevia.qdq.fitness;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.fitness.AchievementsActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutDetailActivity;
import com.aldevia.qdq.activities.fitness.TrainerFullListActivity;
import com.aldevia.qdq.activities.fitness.TrainersActivity;
import com.aldevia.qdq.activities.fitness.WorkoutLibraryActivity;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.utils.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;

public class TrainersAndAchievementsTest extends FitnessTestBase {

    @Test
    public void trainersGridOpensATrainersPageWithTheirWorkouts() throws Exception {
        signIn();
        launch(WorkoutLibraryActivity.class, null); // tab 1, where the trainers are reached from, loads the categories
        waitFor(() -> DataManager.getSharedInstance(app).realTimeCategories.size() == 4, 10000);
        TrainersActivity trainers = launch(TrainersActivity.class, null).get();
        // The grid lays tiles out in two columns: the first column holds the all-trainers tile and
        // then a trainer, and the second column holds the trainer tapped next.
        waitFor(() -> texts(trainers.getWindow().getDecorView(), R.id.TrainersName2).contains("MAYA STONE"), 10000);
        assertEquals(asList("ALL TRAINERS", "LENA ORTIZ"), texts(trainers.getWindow().getDecorView(), R.id.TrainersName1));
        assertVisibleToUser(trainers.findViewById(R.id.TrainersName2));

        // findViewById returns the first view with this id, which is the second tile of the first
        // row.
        trainers.findViewById(R.id.TrainersContainer2).performClick();
        TrainerFullListActivity page = follow(trainers, TrainerFullListActivity.class, 5000);
        ListView list = page.findViewById(R.id.ListView);
        // The wait ends once the trainer's three workouts are listed.
        waitFor(() -> names(list).size() == 3, 10000);
        assertEquals("Maya Stone", ((TextView) page.findViewById(R.id.TrainerName)).getText().toString());
        assertEquals(asList("Leg Day Power", "Upper Body Sculpt", "Glute Builder"), names(list));
        assertVisibleToUser(page.findViewById(R.id.TrainerName));
        assertVisibleToUser(page.findViewById(R.id.RowTrainerFullListTitle));

        page.findViewById(R.id.handler_chooseCategory).performClick();
        assertEquals(3, ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().getCount()); // All + her two categories
        // Position 2 is the second of the trainer's categories, after "All".
        pick(2);
        waitFor(() -> names(list).size() == 1, 10000);
        assertEquals("Upper Body Sculpt", names(list).get(0));

        // With only one workout left, position 1 is that workout, position 0 being the header.
        list.performItemClick(row(list, 1), 1, 1);
        RealtimeWorkoutDetailActivity detail = follow(page, RealtimeWorkoutDetailActivity.class, 5000);
        assertEquals("Upper Body Sculpt", ((TextView) detail.findViewById(R.id.RecipeTitle)).getText().toString());
    }

    @Test
    public void allTrainersPageShowsEachWorkoutOnceAfterComingBackFromPageTwo() throws Exception {
        signIn();
        launch(WorkoutLibraryActivity.class, null);
        waitFor(() -> DataManager.getSharedInstance(app).realTimeCategories.size() == 4, 10000);
        TrainersActivity trainers = launch(TrainersActivity.class, null).get();
        waitFor(() -> texts(trainers.getWindow().getDecorView(), R.id.TrainersName1).contains("ALL TRAINERS"), 10000);
        trainers.findViewById(R.id.TrainersContainer1).performClick();
        // Launching the page from the intent the tile started, instead of following it, keeps the
        // ActivityController so its lifecycle can be driven later.
        ActivityController<TrainerFullListActivity> page = launch(TrainerFullListActivity.class, shadowOf(trainers).getNextStartedActivity());
        ListView list = page.get().findViewById(R.id.ListView);
        waitFor(() -> names(list).size() == 6, 10000);
        List<String> firstPage = names(list);

        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Same paging trigger as a real scroll coming to rest at the end of the list.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> names(list).size() == 8, 10000); // the library's 8 workouts, 6 a page
        // A set of the eight names having eight members means the two pages share no workout.
        assertEquals(8, new HashSet<>(names(list)).size());

        list.performItemClick(row(list, 8), 8, 8); // a workout of page two
        follow(page.get(), RealtimeWorkoutDetailActivity.class, 5000);
        // The lifecycle calls replay coming back to the page from the workout detail.
        page.pause().stop().restart().start().resume(); // back from the workout
        waitFor(() -> names(list).size() != 8, 10000);
        // The list must be back to exactly the first page's six rows in the same order, so page
        // two's rows are neither kept nor added again.
        assertEquals(firstPage, names(list));
    }

    @Test
    public void unknownTrainerPageClosesWithAMessage() throws Exception {
        signIn();
        // A trainer id the backend knows nothing about, built from JSON with the fields the
        // Trainer constructor reads here.
        Trainer t = new Trainer(new JSONObject().put("id", "99").put("name", "Nobody").put("image_banner", new JSONObject().put("@2x", "https://media.example/img/none.jpg")));
        TrainerFullListActivity page = launch(TrainerFullListActivity.class, new Intent(app, TrainerFullListActivity.class)
                .putExtra("trainer", t).putExtra("trainerToLoad", new IDNameObject("99", "Nobody"))).get();
        // isFinishing is polled as the condition: the page must close itself after the failed
        // load.
        waitFor(page::isFinishing, 10000);
        assertTrue(ShadowToast.showedToast("Please check your connection."));
    }

    @Test
    public void achievementsShowWhatTheCompletedWorkoutsEarned() throws Exception {
        signIn();
        DataManager data = DataManager.getSharedInstance(app);
        RealTimeWorkout w = new RealTimeWorkout(new JSONObject().put("id", "1001").put("name", "Full Body Burn"));
        data.completeRealtimeWorkout(app, "1001", w, null, true, false);
        // The same workout is completed twice on the same day, and the screen below must still
        // show only one earned tile.
        data.completeRealtimeWorkout(app, "1001", w, null, true, false); // the same workout again the same day
        AchievementsActivity first = launch(AchievementsActivity.class, null).get();
        assertEquals(asList("First Workout"), texts(first.getWindow().getDecorView(), R.id.RowLibraryTitle1));
        assertVisibleToUser(first.findViewById(R.id.RowLibraryTitle1));
        assertFalse(first.findViewById(R.id.RowLibraryTitle2).isShown()); // the odd last tile is hidden, not labelled

        // The same workout object is passed with two more ids, so three distinct ids are now
        // completed.
        for (String id : new String[]{"1002", "1003"}) data.completeRealtimeWorkout(app, id, w, null, true, false);
        // A fresh screen is launched to read the achievements again after the new completions.
        AchievementsActivity screen = launch(AchievementsActivity.class, null).get();
        assertEquals(asList("First Workout"), texts(screen.getWindow().getDecorView(), R.id.RowLibraryTitle1));
        // The second tile, hidden before, now shows the next achievement.
        assertEquals(asList("3 Workouts"), texts(screen.getWindow().getDecorView(), R.id.RowLibraryTitle2));
    }
}
