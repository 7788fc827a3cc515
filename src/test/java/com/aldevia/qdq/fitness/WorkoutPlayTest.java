/*
 * Drives the workout screens end to end under Robolectric. Each test signs in, opens a workout
 * either from the browse list or from an intent it builds, and follows the started activities into
 * the recorded player, the cast controls or the live player. Completion is read back from
 * DataManager's shared completedWorkouts, the web service's watch history and the achievement
 * manager, so every check depends on those singletons' state after each action. Player timers are
 * fired by field name instead of waiting real minutes. The live tests move the backend's clock to
 * a chosen minute of the current week before each step.
 */
package com.aldevia.qdq.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.fitness.LiveWorkoutExoActivity;
import com.aldevia.qdq.activities.fitness.RealTimeWorkoutExpandedControlsActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutDetailActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutExoActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsActivity;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.stubs.ShadowCastContext;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.Timer;

public class WorkoutPlayTest extends FitnessTestBase {

    /** The detail screen of the first workout the browse list shows (Pilates Flow), opened by tapping its row. */
    private RealtimeWorkoutDetailActivity openFirstWorkout() throws Exception {
        signIn();
        RealtimeWorkoutsActivity list = launch(RealtimeWorkoutsActivity.class, null).get();
        // The list fills asynchronously, so the test waits for six names before tapping, since a
        // row that is not there yet cannot be clicked.
        waitFor(() -> names(list.findViewById(R.id.List)).size() == 6, 10000);
        // The click goes to row 0's RowQDQPlannerClick view, not to the row itself, and row 0 is
        // the workout later asserted to be Pilates Flow.
        row(list.findViewById(R.id.List), 0).findViewById(R.id.RowQDQPlannerClick).performClick();
        // follow is handed the list and a 5000 limit to reach the detail screen the click started.
        return follow(list, RealtimeWorkoutDetailActivity.class, 5000);
    }

    /**
     * Confirms through the newest dialog's TwoButtonPopupConfirmButton, so it has to run straight
     * after the click that opened the dialog, because getLatestDialog returns whichever dialog was
     * shown last.
     */
    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.TwoButtonPopupConfirmButton).performClick();
    }

    /**
     * Takes one detail screen through favourite on and off, download then delete with a
     * confirmation each, and finally the start of the recorded player.
     */
    @Test
    public void detailFavouritesDownloadsDeletesAndStarts() throws Exception {
        RealtimeWorkoutDetailActivity detail = openFirstWorkout();
        assertEquals("Pilates Flow", ((TextView) detail.findViewById(R.id.RecipeTitle)).getText().toString());
        assertVisibleToUser(detail.findViewById(R.id.RecipeTitle));
        assertVisibleToUser(detail.findViewById(R.id.handler_downloadVideo));
        DataManager data = DataManager.getSharedInstance(app);

        // Two taps on the same handler toggle the state: the first sets the like_on drawable and
        // adds the workout to favouriteRealtimeWorkouts, and the second empties that list again.
        detail.findViewById(R.id.handler_toggleFavourite).performClick();
        assertEquals(R.drawable.like_on, shadowOf(((android.widget.ImageButton) detail.findViewById(R.id.FavouriteButton)).getDrawable()).getCreatedFromResId());
        assertEquals("Pilates Flow", data.favouriteRealtimeWorkouts.get(0).getName());
        detail.findViewById(R.id.handler_toggleFavourite).performClick();
        assertTrue(data.favouriteRealtimeWorkouts.isEmpty());

        // The workout is read from the intent's realtimeWorkout extra so its HLS URL can serve as
        // the key hasDownload checks.
        RealTimeWorkout w = (RealTimeWorkout) detail.getIntent().getSerializableExtra("realtimeWorkout");
        detail.findViewById(R.id.handler_downloadVideo).performClick();
        confirm();
        // The download runs in the background, so the delete button and the downloaded list are
        // only checked after waiting up to 15000 for it.
        waitFor(() -> data.hasDownload(app, w.getVideoHlsUrl()), 15000);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.RealTimeWorkoutDeleteDownloadButton).getVisibility());
        assertEquals("Pilates Flow", data.getDownloadedVideos().get(0).getName());

        detail.findViewById(R.id.handler_deleteDownload).performClick();
        confirm();
        // No wait here: the delete must already have taken effect once the confirm click returns.
        assertFalse(data.hasDownload(app, w.getVideoHlsUrl()));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.RealTimeWorkoutDownloadButton).getVisibility());

        detail.findViewById(R.id.handler_startSession).performClick();
        RealtimeWorkoutExoActivity player = follow(detail, RealtimeWorkoutExoActivity.class, 5000);
        assertEquals("Pilates Flow", ((TextView) player.findViewById(R.id.OnDemandTitle)).getText().toString());
        // The two views' on-screen rectangles are compared: the video must have a non-zero height,
        // and its bottom must not go past the top of Nav1Button.
        android.graphics.Rect video = new android.graphics.Rect(), nav = new android.graphics.Rect();
        player.findViewById(R.id.video_view).getGlobalVisibleRect(video);
        player.findViewById(R.id.Nav1Button).getGlobalVisibleRect(nav);
        assertTrue("the player's controls end above the nav bar", video.height() > 0 && video.bottom <= nav.top);
    }

    /**
     * A recorded workout counts only when completionTimer fires for the player still on screen.
     * Two more players built from the same intent cover leaving early and leaving after a dialog,
     * and neither of those may record it.
     */
    @Test
    public void recordedWorkoutCountsAfterItsTimeOnScreen() throws Exception {
        RealtimeWorkoutDetailActivity detail = openFirstWorkout();
        detail.findViewById(R.id.handler_startSession).performClick();
        RealtimeWorkoutExoActivity player = follow(detail, RealtimeWorkoutExoActivity.class, 5000);
        // A second player made from the same intent, paused and stopped right away, models leaving
        // before the timer runs.
        ActivityController<RealtimeWorkoutExoActivity> leftEarly = launch(RealtimeWorkoutExoActivity.class, player.getIntent());
        leftEarly.pause().stop();
        fireTimer(leftEarly.get(), "completionTimer"); // stopped before its five minutes: nothing left to run
        // 1008 is the first row's workout id, the same id the cast test finds in the content URL.
        assertFalse(DataManager.getSharedInstance(app).completedWorkouts.contains("1008"));
        ActivityController<RealtimeWorkoutExoActivity> dialogThenLeft = launch(RealtimeWorkoutExoActivity.class, player.getIntent());
        // Captured before the pause and resume so that the timer fired below is the one set at
        // launch, not whatever the field holds afterwards.
        Timer firstTimer = org.robolectric.util.ReflectionHelpers.getField(dialogThenLeft.get(), "completionTimer");
        dialogThenLeft.pause().resume(); // a dialog over the player, then gone
        dialogThenLeft.pause().stop();
        fireTimer(firstTimer); // the five minutes the first resume counted
        // Even firing that earlier timer after the stop must not record the workout.
        assertFalse(DataManager.getSharedInstance(app).completedWorkouts.contains("1008"));

        // Only the original player, still resumed, records completion, which then reaches the
        // watch history and grants the First Workout achievement.
        fireTimer(player, "completionTimer"); // five minutes on screen
        assertTrue(DataManager.getSharedInstance(app).completedWorkouts.contains("1008"));
        waitFor(() -> WebService.getInstance().getVideoWatchHistory(app, 0).toString().contains("1008"), 10000);
        assertEquals("First Workout", AchievementManager.getSharedInstance(app).getAchievementsAttained().get(0).title);
    }

    /**
     * Connecting a device starts the expanded controls, which load the workout's MP4 onto the
     * device. Stopping the controls keeps the session, while finishing and destroying them ends
     * it.
     */
    @Test
    public void castingHandsTheVideoToTheDeviceAndLeavingTheControlsEndsIt() throws Exception {
        RealtimeWorkoutDetailActivity detail = openFirstWorkout();
        detail.findViewById(R.id.handler_startSession).performClick();
        RealtimeWorkoutExoActivity player = follow(detail, RealtimeWorkoutExoActivity.class, 5000);
        androidx.mediarouter.app.MediaRouteButton button = player.findViewById(R.id.MediaRouteButton);
        // The media route button can only offer devices when its route selector is not empty.
        assertFalse(button.getRouteSelector().isEmpty());

        ShadowCastContext.connectDevice();
        // The next started activity is read from the player's shadow, so connectDevice must
        // already have made the player start the controls.
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(RealTimeWorkoutExpandedControlsActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs the controls through create, start and resume before the loaded media is
        // checked.
        ActivityController<RealTimeWorkoutExpandedControlsActivity> controls =
                org.robolectric.Robolectric.buildActivity(RealTimeWorkoutExpandedControlsActivity.class, next).setup();
        assertTrue(ShadowCastContext.loadedMedia.get(0).getContentId().endsWith("/media/video/1008.mp4"));
        assertEquals("video/mp4", ShadowCastContext.loadedMedia.get(0).getContentType());

        // Stop alone leaves the connection and loadedMedia in place; only finish followed by
        // destroy disconnects and clears them.
        controls.pause().stop(); // home, or another screen: the device plays on
        assertTrue(ShadowCastContext.isConnected());
        assertFalse(ShadowCastContext.loadedMedia.isEmpty());
        controls.get().finish(); // back
        controls.destroy();
        assertFalse(ShadowCastContext.isConnected());
        assertTrue(ShadowCastContext.loadedMedia.isEmpty());
    }

    /** The stand-in's clock at this week's Monday (UTC) plus the given minutes. */
    private void clockAt(int minutes) {
        // Works in whole seconds: now is epoch seconds, and day is today's index counted from the
        // epoch.
        long now = System.currentTimeMillis() / 1000, day = Math.floorDiv(now, 86400L);
        // Day 0 of the epoch fell on a Thursday, so floorMod(day + 3, 7) is the number of days
        // since Monday. For example, a Saturday with day 6 gives 9 mod 7 = 2 and monday = day 4,
        // while a Monday gives 0 and keeps today.
        long monday = (day - Math.floorMod(day + 3, 7)) * 86400L;
        // shiftClock takes an offset in seconds from now, and 60L makes the minute product a long,
        // so clockAt(18 * 60 + 10) asks for Monday 18:10 UTC.
        backend.shiftClock(monday + minutes * 60L - now);
    }

    /**
     * Fetches this week's realtime workouts from the web service and wraps the entry with the
     * given id; an id not in the week fails the test with the id as the message.
     */
    private RealTimeWorkout liveClass(String id) throws Exception {
        JSONArray week = WebService.getInstance().getWeeklyRealTimeWorkouts(app, new Date(), 1, null, null, null).getJSONArray("realtime_workouts");
        for (int i = 0; i < week.length(); i++) if (week.getJSONObject(i).getString("id").equals(id)) return new RealTimeWorkout(week.getJSONObject(i));
        throw new AssertionError(id);
    }

    /**
     * At 17:00 the live player shows its not-started view. After moving to 18:10 and firing its
     * check timer, it hides that view and opens the chat, and a player launched at 19:00 reports
     * that the stream ended.
     */
    @Test
    public void liveWorkoutWaitsForTheStartThenShowsTheChat() throws Exception {
        signIn();
        clockAt(17 * 60); // "Live Total Body" is on Mondays 18:00-18:45
        RealtimeWorkoutDetailActivity detail = launch(RealtimeWorkoutDetailActivity.class,
                new Intent(app, RealtimeWorkoutDetailActivity.class).putExtra("realtimeWorkout", liveClass("1101"))).get();
        detail.findViewById(R.id.handler_startSession).performClick();
        LiveWorkoutExoActivity live = follow(detail, LiveWorkoutExoActivity.class, 5000);
        // fireTimer can only run the check once the player has stored its scheduled timer in this
        // field.
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(live, "timer") != null, 10000); // the next check is set
        assertEquals(View.VISIBLE, live.findViewById(R.id.NotYetStartedView).getVisibility());
        assertVisibleToUser(live.findViewById(R.id.NotYetStartedViewText));

        clockAt(18 * 60 + 10);
        fireTimer(live, "timer"); // the next check, ten seconds later
        waitFor(() -> live.findViewById(R.id.NotYetStartedView).getVisibility() == View.GONE, 10000);
        assertEquals(View.VISIBLE, live.findViewById(R.id.ChatOpenCloseButton).getVisibility());
        assertEquals("https://chat.example/1101", shadowOf((android.webkit.WebView) live.findViewById(R.id.ChatWebView)).getLastLoadedUrl());
        View chat = live.findViewById(R.id.ChatWebView);
        assertEquals(300, chat.getLayoutParams().height); // open, 300dp at mdpi
        live.findViewById(R.id.ChatOpenCloseButton).performClick(); // closes it with an animation
        // Closing animates the height down, so the test waits for it to reach 0 instead of
        // checking right after the click.
        waitFor(() -> chat.getLayoutParams().height == 0, 10000);
        // By now 1101 must be in completedWorkouts, without any completion timer having been
        // fired.
        assertTrue(DataManager.getSharedInstance(app).completedWorkouts.contains("1101"));

        clockAt(19 * 60); // the class is over
        // The fresh player gets the workout extra directly, skipping the detail screen, and must
        // open an alert titled Live Stream Ended.
        LiveWorkoutExoActivity late = launch(LiveWorkoutExoActivity.class, new Intent(app, LiveWorkoutExoActivity.class).putExtra("workout", liveClass("1101"))).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals("Live Stream Ended", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * A live workout built from a challenge day, with both video URLs emptied and live set, must
     * start the recorded player carrying the same serverChallenge and finish itself.
     */
    @Test
    public void liveWorkoutWithARecordingHandsOverWithItsChallenge() throws Exception {
        signIn();
        JSONObject challenge = WebService.getInstance().getServerChallenge(app, "71").getJSONObject("challenge");
        JSONObject day = challenge.getJSONArray("weeks").getJSONObject(0).getJSONArray("days").getJSONObject(0);
        // The day is copied through toString into a new JSONObject before the puts, so the
        // challenge passed as ServerChallenge below keeps its original URLs.
        RealTimeWorkout asLive = new RealTimeWorkout(new JSONObject(day.toString()).put("video_hls_url", "").put("video_mp4_url", "").put("live", true));
        LiveWorkoutExoActivity live = launch(LiveWorkoutExoActivity.class, new Intent(app, LiveWorkoutExoActivity.class)
                .putExtra("workout", asLive).putExtra("serverChallenge", new ServerChallenge(challenge))).get();
        RealtimeWorkoutExoActivity player = follow(live, RealtimeWorkoutExoActivity.class, 10000);
        assertEquals("71", ((ServerChallenge) player.getIntent().getSerializableExtra("serverChallenge")).id);
        assertTrue(live.isFinishing());
    }
}
