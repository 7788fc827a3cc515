/*
 * Checks ProfileStatsActivity.showShare for a recipe, a workout and a plan. The recipe and workout
 * are built from WebService responses for a signed-in subscriber, and the plan wraps the first
 * category that getExercises returns. After each call the latest dialog is taken from ShadowDialog
 * and its labels and visibility are checked. In the recipe case the share button is pressed and
 * the chooser's wrapped ACTION_SEND image intent is inspected; the workout dialog is closed with
 * its close button.
 */
package com.aldevia.qdq.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.account.ProfileStatsActivity;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.utils.WebService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ShareTest extends AccountTestBase {

    /**
     * Reads the text of the TextView with this id in the dialog; the test fails with an exception
     * if the view is missing or is not a TextView.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The share dialog for a recipe, a workout and a plan from the stand-in builds its card and shares it as an image. */
    @Test
    public void shareDialogBuildsRecipeWorkoutAndPlanShares() throws Exception {
        signedIn("ann@mail.example", true);
        WebService ws = WebService.getInstance();
        Recipe recipe = new Recipe(ws.getRecipeDetails(app, "901"));
        RealTimeWorkout workout = new RealTimeWorkout(ws.getRealTimeWorkouts(app, 1, null, null, null, null, null, null, false, null)
                .getJSONArray("realtime_workouts").getJSONObject(0));
        SearchOptions plan = new SearchOptions();
        // The activity is built before the plan's category because getExercises takes it as its
        // context.
        ProfileStatsActivity host = Robolectric.buildActivity(ProfileStatsActivity.class).setup().get();
        plan.category = new WorkoutCategory(ws.getExercises(host).getJSONArray("categories").getJSONObject(0));

        // The slot that is filled picks the content: the recipe goes in the fourth argument here,
        // the workout in the third and the plan in the fifth; the last flag is true only for the
        // plan, whose card then reads "Plan completed".
        host.showShare(null, null, null, recipe, null, null, false);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Share Recipe", text(d, R.id.SharepromptShareButtonText));
        assertVisibleToUser(d.findViewById(R.id.SharerecipePromptName));
        // Checks that the label is a direct child of the share button view, so clicking that
        // button is clicking what the user sees.
        assertSame(d.findViewById(R.id.SharepromptShareButton), d.findViewById(R.id.SharepromptShareButtonText).getParent());
        assertFalse(d.findViewById(R.id.SharepromptBannerTitle).isShown());
        assertEquals("Berry Overnight Oats", text(d, R.id.SharerecipeShareName));
        // A positive calorie progress shows the recipe's nutrition values reached the card.
        assertEquals(true, ((ProgressBar) d.findViewById(R.id.SharerecipeShareCaloriesProgress)).getProgress() > 0);
        d.findViewById(R.id.SharepromptShareButton).performClick();
        // started waits up to 5000 ms for the next activity intent; it is a chooser that holds the
        // send intent in EXTRA_INTENT.
        Intent chooser = started(host, 5000);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing also dismisses the dialog.
        assertFalse(d.isShowing());

        host.showShare(null, null, workout, null, null, null, false);
        d = ShadowDialog.getLatestDialog();
        assertEquals("Share Workout", text(d, R.id.SharepromptShareButtonText));
        assertEquals(workout.getName(), text(d, R.id.SharemainShareBannerTitle));
        assertVisibleToUser(d.findViewById(R.id.SharepromptBannerTitle));
        assertFalse(d.findViewById(R.id.SharerecipePromptName).isShown());
        assertEquals("Try this class", text(d, R.id.SharepromptSubTitle));
        d.findViewById(R.id.SharecloseButton).performClick();
        assertFalse(d.isShowing());

        host.showShare(null, null, null, null, plan, null, true);
        d = ShadowDialog.getLatestDialog();
        assertEquals(plan.category.name, text(d, R.id.SharepromptBannerTitle));
        assertEquals("Plan completed", text(d, R.id.SharepromptSubTitle));
        // The plan here is a new SearchOptions, and its card shows 0% complete.
        assertEquals("0%", text(d, R.id.SharepromptBannerPercentComplete));
    }
}
