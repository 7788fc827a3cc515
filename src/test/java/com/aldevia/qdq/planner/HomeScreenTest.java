/*
 * Checks the home screen of a signed-up subscriber: the feed it shows before and after the user
 * picks a programme, joins a challenge and favourites a live class, and the screen that each
 * button starts. A second test shows that each resume checks the subscription again and sends a
 * lapsed user to the login home screen, with the purchase list as its intentToShow. A third shows
 * a birthday achievement both as a dialog and in the carousel, and checks that a later resume does
 * not replace that dialog. Starts are read one per next call, so the order of the clicks matters.
 */
package com.aldevia.qdq.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.SplashActivity;
import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.activities.account.ProfileStatsActivity;
import com.aldevia.qdq.activities.account.PurchaseListActivity;
import com.aldevia.qdq.activities.challenges.ChallengeDayActivity;
import com.aldevia.qdq.activities.fitness.AchievementsActivity;
import com.aldevia.qdq.activities.fitness.AllPlansActivity;
import com.aldevia.qdq.activities.fitness.ChoosePlanActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutDetailActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsActivity;
import com.aldevia.qdq.activities.fitness.TrainersActivity;
import com.aldevia.qdq.activities.fitness.WorkoutDayActivity;
import com.aldevia.qdq.activities.fitness.WorkoutLibraryActivity;
import com.aldevia.qdq.activities.forum.ForumWelcomeActivity;
import com.aldevia.qdq.activities.nutrition.MealPlannerActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerActivity;
import com.aldevia.qdq.utils.AchievementDialog;
import com.aldevia.qdq.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest extends PlannerTestBase {

    /**
     * Returns null for a view that is not shown, so assertNull below checks that a card is hidden
     * rather than empty.
     */
    private String shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    /**
     * Runs in a 320 × 470 dp window, so the assertVisibleToUser checks must hold on a short
     * screen.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void homeShowsTheFeedAndEachButtonLeadsWhereItsHandlerSays() throws Exception {
        signUp(true, null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The intent the splash started is used to build home, carrying whatever extras the splash
        // put in.
        Intent intent = next(splash);
        ActivityController<QDQHomeActivity> controller = Robolectric.buildActivity(QDQHomeActivity.class, intent).setup();
        QDQHomeActivity home = controller.get();
        DataManager dm = DataManager.getSharedInstance(app);
        // Polls until both cards are shown and the programme list has loaded, because the next
        // steps read dm.categories.
        waitFor(() -> home.findViewById(R.id.QDQHomeChallengeView).isShown() && home.findViewById(R.id.QDQHomeLiveWorkoutContainer).isShown()
                && !dm.categories.isEmpty(), 10000);
        assertEquals("ANA", shown(home, R.id.QDQHomeName));
        assertTrue(shown(home, R.id.QDQHomeLiveWorkoutTitle).startsWith("Live "));
        assertTrue(shown(home, R.id.QDQHomeLiveWorkoutLiveNowText).matches("NEXT LIVE|LIVE NOW"));
        assertEquals("LEVEL UP 2025", shown(home, R.id.QDQHomeChallengeTitleTextView));
        assertEquals("JOIN", shown(home, R.id.QDQHomeChallengeJoinButton));
        // No programme is chosen yet, so there is no next-on-plan card.
        assertNull(shown(home, R.id.QDQHomeNextOnPlanTitle));

        assertVisibleToUser(home.findViewById(R.id.NoFavouritesView));
        assertEquals("No favourites yet", shown(home, R.id.NoFavouritesView));

        // the user chooses a programme, joins the featured challenge and favourites the live class on their screens, then comes back
        dm.addChosenCategory(app, dm.categories.get(0));
        // These choices go straight to the shared data store rather than through their own
        // screens, and home only sees them on its next resume.
        dm.setCurrentChallenge(app, dm.homeFeed.getFeaturedChallenge());
        click(home, R.id.QDQHomeLiveWorkoutContainer);
        // The live card's intent carries the class as a serializable extra, which is then
        // favourited directly.
        com.aldevia.qdq.model.RealTimeWorkout live = (com.aldevia.qdq.model.RealTimeWorkout) next(home).getSerializableExtra("realtimeWorkout");
        dm.toggleFavouriteRealtimeWorkout(app, live);
        // Pause and resume make home rebuild its cards from the changed store.
        controller.pause().resume();
        assertEquals("Level Up Challenge", shown(home, R.id.QDQHomeChallengeTitleTextView));
        assertTrue(shown(home, R.id.QDQHomeChallengeSubtitleTextView).startsWith("You're on day "));
        // Plan title, week and day are joined with spaces into one line so a single comparison
        // covers all three.
        assertEquals("Gym Strength Week 1 Lower Body", shown(home, R.id.QDQHomeNextOnPlanTitle) + " "
                + shown(home, R.id.QDQHomeNextOnPlanWeek) + " " + shown(home, R.id.QDQHomeNextOnPlanDay));
        assertEquals("Level Up Challenge", shown(home, R.id.QDQHomeNextOnChallengeTitle));
        // at the default window the feed scrolls above the nav bar, its cards and carousel showing
        RecyclerView favourites = home.findViewById(R.id.HomeFavouritesRecyclerView);
        // One favourite was added, so the carousel must hold exactly one card.
        waitFor(() -> favourites.getChildCount() == 1, 5000);
        for (View v : new View[]{home.findViewById(R.id.QDQHomeLiveWorkoutTitle), home.findViewById(R.id.QDQHomeChallengeSubtitleTextView),
                home.findViewById(R.id.QDQHomeNextOnPlanDay), home.findViewById(R.id.QDQHomeNextOnChallengeTitle),
                favourites.getChildAt(0).findViewById(R.id.ShortcutName), home.findViewById(R.id.handler_showNutrition)}) assertVisibleToUser(v);
        assertEquals(live.getName(), ((TextView) favourites.getChildAt(0).findViewById(R.id.ShortcutName)).getText().toString());
        assertEquals("Back", ((TextView) home.findViewById(R.id.BackButton)).getText().toString());

        Object[][] leads = {{R.id.QDQHomeLiveWorkoutContainer, RealtimeWorkoutDetailActivity.class},
                {R.id.QDQHomeNextOnPlanContainer, WorkoutDayActivity.class}, {R.id.QDQHomeNextOnChallengeContainer, ChallengeDayActivity.class},
                {R.id.QDQHomeChallengeView, WorkoutLibraryActivity.class}, {R.id.handler_viewAchievements, AchievementsActivity.class},
                {R.id.handler_viewWorkouts, WorkoutLibraryActivity.class}, {R.id.handler_showSchedule, QDQPlannerActivity.class},
                {R.id.handler_showPlanner, QDQPlannerActivity.class}, {R.id.handler_showAllPlans, AllPlansActivity.class},
                {R.id.handler_showTrainers, TrainersActivity.class}, {R.id.handler_showLibrary, RealtimeWorkoutsActivity.class},
                {R.id.handler_showForum, ForumWelcomeActivity.class}, {R.id.handler_showNutrition, MealPlannerActivity.class},
                {R.id.Nav1Button, WorkoutLibraryActivity.class}, {R.id.Nav2Button, MealPlannerActivity.class},
                {R.id.Nav3Button, QDQHomeActivity.class}, {R.id.Nav4Button, ForumWelcomeActivity.class},
                {R.id.Nav5Button, ProfileStatsActivity.class}};
        // Each click must start the listed activity; next consumes that start, so the following
        // click's check sees only its own intent.
        for (Object[] lead : leads) {
            click(home, (Integer) lead[0]);
            assertEquals(((Class<?>) lead[1]).getName(), next(home).getComponent().getClassName());
        }
        click(home, R.id.QDQHomeNextOnPlanContainer);
        // The next-on-plan card passes the workout day itself as an extra, named after the day
        // shown on the card.
        assertEquals("Lower Body", ((com.aldevia.qdq.model.WorkoutDay) next(home).getSerializableExtra("day")).name);
        click(home, R.id.handler_showShop);
        // The shop button opens a web address as data rather than an app component.
        assertEquals("https://shop.fitnessapp.example/pages/shop", next(home).getDataString());

        // gym programmes open on the gym list
        click(home, R.id.handler_showGymPlans);
        // The started intent is used to build the plan chooser, whose title shows that it opened
        // on the gym list.
        ChoosePlanActivity plans = Robolectric.buildActivity(ChoosePlanActivity.class, next(home)).setup().get();
        assertEquals("GYM", ((TextView) plans.findViewById(R.id.Title)).getText().toString());
    }

    @Test
    public void everyResumeRechecksTheSubscriptionAndALapsedUserGoesToThePaywall() throws Exception {
        signUp(true, null);
        ActivityController<QDQHomeActivity> controller = Robolectric.buildActivity(QDQHomeActivity.class).setup();
        QDQHomeActivity home = controller.get();
        waitFor(() -> home.findViewById(R.id.QDQHomeChallengeView).isShown(), 10000);
        // Drains the starts from the first load; each must have no component, so none of them is a
        // change of screen.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) assertNull(i.getComponent());

        backend.setSubscriptionStatus(EMAIL, "cancelled");
        // A resume alone is enough: the cancelled status is seen on this check without restarting
        // home.
        controller.pause().resume();
        assertEquals(LoginHomeActivity.class.getName(), next(home).getComponent().getClassName());
        // The purchase list is what the login home screen holds in its static intentToShow.
        assertEquals(PurchaseListActivity.class.getName(), LoginHomeActivity.intentToShow.getComponent().getClassName());
    }

    @Test
    public void anAchievementNewlyAttainedShowsOnHomeOnce() throws Exception {
        Calendar born = Calendar.getInstance();
        // Born exactly 30 years before today, which makes today a birthday.
        born.add(Calendar.YEAR, -30);
        signUp(true, born.getTime());
        ActivityController<QDQHomeActivity> controller = Robolectric.buildActivity(QDQHomeActivity.class).setup();
        // The dialog is already up when setup ends.
        assertTrue(dialog() instanceof AchievementDialog);
        RecyclerView carousel = controller.get().findViewById(R.id.HomeAchievementsRecyclerView);
        assertEquals("Happy Birthday", ((TextView) carousel.getChildAt(0).findViewById(R.id.ShortcutName)).getText().toString());
        assertEquals("Happy Birthday", ((TextView) dialog().findViewById(R.id.AchievementTitle)).getText().toString());
        dialog().findViewById(R.id.AchievementContinueButton).performClick();
        // Kept so that the check below can show the resume left the same dialog as the latest
        // instead of opening another.
        Object first = dialog();
        controller.pause().resume();
        assertEquals(first, dialog());
    }
}
