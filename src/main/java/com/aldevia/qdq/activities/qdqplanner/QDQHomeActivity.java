/*
 * Runs the app's home screen: a dated greeting, a card for the next live workout, a
 * featured-challenge card, "next on plan" and "next on challenge" cards, and horizontal carousels
 * of achievements, favourites and recently completed workouts. Most content comes from the shared
 * DataManager singleton and MyApplication.user, and it is redrawn on every onResume. Network calls
 * run on plain background threads and pass their JSON back through runOnUiThread to a matching
 * complete… method. A successful user reload leads into a subscription check. That check queries
 * Play Billing for subscriptions, claims a new purchase token with the server, or sends the user
 * to the purchase screens. A second, older billing path restores expiry dates from known product
 * ids.
 */
package com.aldevia.qdq.activities.qdqplanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.SplashActivity;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.activities.account.NewsletterPopupDialog;
import com.aldevia.qdq.activities.account.PurchaseActivity;
import com.aldevia.qdq.activities.account.PurchaseListActivity;
import com.aldevia.qdq.activities.challenges.ChallengeDayActivity;
import com.aldevia.qdq.activities.fitness.AchievementsActivity;
import com.aldevia.qdq.activities.fitness.AllPlansActivity;
import com.aldevia.qdq.activities.fitness.ChoosePlanActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsActivity;
import com.aldevia.qdq.activities.fitness.TrainersActivity;
import com.aldevia.qdq.activities.fitness.WorkoutDayActivity;
import com.aldevia.qdq.activities.fitness.WorkoutLibraryActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.model.Achievement;
import com.aldevia.qdq.model.Challenge;
import com.aldevia.qdq.model.HomeFeatured;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutPhase;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as DataManager's delegate, so updated() is called back after the updateTrainers,
 * updateHomeFeed and updateWorkouts requests made with this. It also takes the BillingProcessor
 * callbacks used by the older restore-purchases path.
 */
public class QDQHomeActivity extends BaseNavBarActivity implements BillingProcessor.IBillingHandler, DataManagerDelegate {

    private TextView firstName;
    private TextView date;

    private View liveWorkoutContainer;
    private ImageView liveWorkoutImage;
    private TextView liveWorkoutTitle;
    private TextView liveWorkoutSubtitle;
    private View liveWorkoutLiveNow;
    private View liveWorkoutDot;

    private View challengeView;
    private TextView challengeTitleTextView;
    private TextView challengeSubtitleTextView;
    private TextView challengeJoinButton;

    private RecyclerView achievementsRecyclerView;
    private HomeFeaturedAdapter achievementsAdapter;
    private RecyclerView favouritesRecyclerView;
    private HomeFeaturedAdapter favouritesAdapter;
    private RecyclerView recentlyCompletedRecyclerView;
    private HomeFeaturedAdapter recentlyCompletedAdapter;
    private View nextOnPlanContainer;
    private TextView nextOnPlanTitle;
    private TextView nextOnPlanWeek;
    private TextView nextOnPlanDay;
    private View nextOnChallengeContainer;
    private TextView nextOnChallengeTitle;
    private TextView nextOnChallengeWeek;
    private TextView nextOnChallengeDay;
    private View noFavouritesView;
    private View noRecentlyCompletedView;

    private RealTimeWorkout liveWorkout;

    private BillingClient billingClient;
    private BillingProcessor bp;

    private NewsletterPopupDialog newsletterPopupDialog;

    public static boolean justShownPopup = false;
    public static boolean SHOW_POPUP = false;
    /**
     * A pending push message as key/value pairs, read once in onResume and then set back to null
     * so the same message is never acted on twice.
     */
    public static Map<String, String> LAST_MESSAGE;

    /**
     * Reset to false at the start of each onResume's popup step and set to true when the
     * newsletter dialog or an achievement popup is shown on that resume.
     */
    boolean presentingSomething = false;

    /**
     * These start empty and only seed the adapters; the setup… methods later give the adapters
     * fresh copied lists instead.
     */
    private List<Achievement> achievements = new ArrayList<>();

    private List<RealTimeWorkout> favourites = new ArrayList<>();
    private List<RealTimeWorkout> recentlyCompleted = new ArrayList<>();

    /**
     * An instance field, so the notification permission request happens once per activity
     * instance, on its first resume, not on every return to the screen.
     */
    private boolean askedPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view is looked up before the setup calls at the end, because those calls write
        // straight into these views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qdqhome);

        firstName = findViewById(R.id.QDQHomeName);
        date = findViewById(R.id.QDQHomeDate);

        liveWorkoutContainer = findViewById(R.id.QDQHomeLiveWorkoutContainer);
        // Kept hidden until updateLiveWorkout's background result arrives and setupLiveWorkout
        // decides whether there is a workout to show.
        liveWorkoutContainer.setVisibility(View.GONE);
        liveWorkoutImage = findViewById(R.id.QDQHomeLiveWorkoutImage);
        liveWorkoutTitle = findViewById(R.id.QDQHomeLiveWorkoutTitle);
        liveWorkoutSubtitle = findViewById(R.id.QDQHomeLiveWorkoutSubtitle);
        liveWorkoutLiveNow = findViewById(R.id.QDQHomeLiveWorkoutLiveNow);
        liveWorkoutLiveNowText = findViewById(R.id.QDQHomeLiveWorkoutLiveNowText);
        liveWorkoutDot = findViewById(R.id.QDQHomeLiveWorkoutDot);

        challengeView = findViewById(R.id.QDQHomeChallengeView);
        challengeTitleTextView = findViewById(R.id.QDQHomeChallengeTitleTextView);
        challengeSubtitleTextView = findViewById(R.id.QDQHomeChallengeSubtitleTextView);
        challengeJoinButton = findViewById(R.id.QDQHomeChallengeJoinButton);

        // Alpha runs from 1 to 0 over 1000 ms, and REVERSE with INFINITE runs it back again, so
        // the dot fades out and in once every two seconds for as long as the view lives.
        final Animation FLASH_ANIMATION = new AlphaAnimation(1, 0);
        FLASH_ANIMATION.setDuration(1000);
        FLASH_ANIMATION.setRepeatCount(Animation.INFINITE);
        FLASH_ANIMATION.setRepeatMode(Animation.REVERSE);
        liveWorkoutDot.startAnimation(FLASH_ANIMATION);

        // Passing this as delegate means updated() fires when trainers finish loading, which only
        // refreshes the challenge card.
        DataManager.getSharedInstance(this).updateTrainers(this);

        achievementsRecyclerView = findViewById(R.id.HomeAchievementsRecyclerView);
        // The achievement carousel uses its own item layout; favourites and recently completed
        // share the featured layout.
        achievementsAdapter = setupAdapter(achievementsRecyclerView, achievements, R.layout.recyclerview_home_achievement);

        favouritesRecyclerView = findViewById(R.id.HomeFavouritesRecyclerView);
        favouritesAdapter = setupAdapter(favouritesRecyclerView, favourites, R.layout.recyclerview_home_featured);

        recentlyCompletedRecyclerView = findViewById(R.id.HomeRecentlyCompletedRecyclerView);
        recentlyCompletedAdapter = setupAdapter(recentlyCompletedRecyclerView, recentlyCompleted, R.layout.recyclerview_home_featured);

        nextOnPlanContainer = findViewById(R.id.QDQHomeNextOnPlanContainer);
        nextOnPlanTitle = findViewById(R.id.QDQHomeNextOnPlanTitle);
        nextOnPlanWeek = findViewById(R.id.QDQHomeNextOnPlanWeek);
        nextOnPlanDay = findViewById(R.id.QDQHomeNextOnPlanDay);

        nextOnChallengeContainer = findViewById(R.id.QDQHomeNextOnChallengeContainer);
        nextOnChallengeTitle = findViewById(R.id.QDQHomeNextOnChallengeTitle);
        nextOnChallengeWeek = findViewById(R.id.QDQHomeNextOnChallengeWeek);
        nextOnChallengeDay = findViewById(R.id.QDQHomeNextOnChallengeDay);

        noFavouritesView = findViewById(R.id.NoFavouritesView);
        noRecentlyCompletedView = findViewById(R.id.NoRecentlyCompletedView);


        // Fills the cards from cached data straight away; onResume runs these same setup calls
        // again after its refresh requests.
        setupAchievements();
        setupFavourites();
        setupRecentlyCompleted();
        setupNextOnPlan();
        setupNextOnChallenge();
    }

    public void viewWorkouts(View view) {
        // Tab index 1 is the workouts tab; showChallenge and joinChallenge switch to the same tab.
        showNav(1);
    }

    private void setupAchievements() {
        // Copying into a new List<HomeFeatured> lets a list of a subtype go to setFeatured, and
        // keeps the adapter off the manager's own list.
        List<HomeFeatured> achievementsToShow = new ArrayList<>(AchievementManager.getSharedInstance(this).getAchievementsAttained());
        achievementsAdapter.setFeatured(achievementsToShow);
    }

    private void setupFavourites() {
        List<HomeFeatured> favouritesToShow = new ArrayList<>(DataManager.getSharedInstance(this).favouriteRealtimeWorkouts);
        favouritesAdapter.setFeatured(favouritesToShow);
        // An empty favourites list shows the placeholder view instead of a blank row.
        noFavouritesView.setVisibility(favouritesToShow.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void setupRecentlyCompleted() {
        List<HomeFeatured> recentlyCompletedToShow = new ArrayList<>(DataManager.getSharedInstance(this).completedWorkoutObjects);
        recentlyCompletedAdapter.setFeatured(recentlyCompletedToShow);
        noRecentlyCompletedView.setVisibility(recentlyCompletedToShow.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void viewFavourites(View view) {
    }

    public void viewAchievements(View view) {
        startActivity(new Intent(this, AchievementsActivity.class));
    }


    public void viewRecentlyCompleted(View view) {
    }

    public void showNextOnPlan(View view) {
        // Walks the chosen plans in order (category, phase, week, day) and opens the first day
        // that isComplete reports unfinished for its phase and week. The labelled break leaves all
        // four loops at once. When every day is done or no plan is chosen, nothing opens, even
        // though setupNextOnPlan still shows the last day on the card.
        List<WorkoutCategory> categories = DataManager.getSharedInstance(this).chosenCategories;
        WorkoutCategory nextCategory = null;
        WorkoutPhase nextPhase = null;
        WorkoutWeek nextWeek = null;
        WorkoutDay nextDay = null;
        found:
        if (categories != null) {
            for (WorkoutCategory category : categories) {
                for (WorkoutPhase phase : category.phases) {
                    for (WorkoutWeek week : phase.weeks) {
                        for (WorkoutDay day : week.days) {
                            if (!day.isComplete(phase, week)) {
                                nextDay = day;
                                nextWeek = week;
                                nextPhase = phase;
                                nextCategory = category;
                                break found;
                            }
                        }
                    }
                }
            }
        }

        if (nextDay != null) {
            Intent intent = new Intent(this, WorkoutDayActivity.class);
            intent.putExtra("category", nextCategory);
            // The phase goes in under the key "programme", not "phase".
            intent.putExtra("programme", nextPhase);
            intent.putExtra("week", nextWeek);
            intent.putExtra("day", nextDay);
            startActivity(intent);
        }
    }

    /**
     * Lays the list out as a horizontal row and overrides selectFeatured so a tap on a
     * RealTimeWorkout opens its detail screen. Taps on achievements fall through and do nothing.
     */
    private HomeFeaturedAdapter setupAdapter(RecyclerView recyclerView, List<? extends HomeFeatured> featured, int layout) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        HomeFeaturedAdapter adapter = new HomeFeaturedAdapter(this, featured, layout) {
            @Override
            protected void selectFeatured(HomeFeatured featured) {
                if (!(featured instanceof Achievement) && featured instanceof RealTimeWorkout) {
                    showRealtimeWorkoutDetail((RealTimeWorkout)featured);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        return adapter;

    }

    private void updateLiveWorkout() {
        // The WebService call runs on a new thread because it returns the JSON directly. Views may
        // only be touched on the UI thread, so the result is passed back through runOnUiThread. A
        // new thread starts on every onResume.
        Runnable runnable = new Runnable() {
            public void run(){
                final JSONObject results = WebService.getInstance().getWeeklyRealTimeWorkouts(QDQHomeActivity.this,
                        new Date(), 1, null, null, null);
                runOnUiThread(new Runnable() {
                    public void run() {
                        completeLoadRealtimeWorkout(results);
                    }
                });

            }
        };
        new Thread(runnable).start();

    }

    private void completeLoadRealtimeWorkout(JSONObject results) {
        // A null result leaves liveWorkout and the card exactly as the previous load left them.
        hideProgress();
        if (results == null)
            return;

        List<RealTimeWorkout> workouts = new ArrayList<>();
        int responseCode = results.optInt("responseCode");
        // Only responseCode 1 reads the array; any other code leaves the list empty, which
        // getNextLiveWorkout then receives.
        if (responseCode == 1) {
            JSONArray workoutsJSON = results.optJSONArray("realtime_workouts");
            for (int i = 0; i < workoutsJSON.length(); ++i) {
                // Each entry is parsed on its own, so one bad workout is logged and skipped
                // without losing the others.
                try {
                    JSONObject obj = workoutsJSON.getJSONObject(i);
                    RealTimeWorkout workout = new RealTimeWorkout(obj);
                    workouts.add(workout);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Whatever getNextLiveWorkout picks from the parsed list drives the card; a null pick
        // hides it in setupLiveWorkout.
        liveWorkout = UserInterfaceUtils.getNextLiveWorkout(workouts);
        setupLiveWorkout();
    }


    private TextView liveWorkoutLiveNowText;
    /**
     * Hides the card when there is no workout. Otherwise it fills the title, banner and trainer
     * and labels the timing. With getDatePosted at 18:00 and time 45, the end is 18:45. At 18:30
     * with live set, the label reads "LIVE NOW". At 17:30, or at any moment when live is false, it
     * reads "NEXT LIVE". At 19:00 isFinished empties the label.
     */
    private void setupLiveWorkout() {
        liveWorkoutContainer.setVisibility(liveWorkout == null ? View.GONE : View.VISIBLE);

        if (liveWorkout != null) {
            liveWorkoutTitle.setText(liveWorkout.getName());
            UserInterfaceUtils.safeSetImage(this, liveWorkoutImage, liveWorkout.getImageBanner());
            // Cleared first so a workout without a trainer shows no subtitle rather than an
            // earlier trainer's name.
            liveWorkoutSubtitle.setText("");

            if (liveWorkout.getTrainer() != null)
                liveWorkoutSubtitle.setText(liveWorkout.getTrainer().name);

            long nowTimeMillis = new Date().getTime();
            long workoutTimeMillis = liveWorkout.getDatePosted();
            // time counts minutes; the 1000L literal makes the multiplication long arithmetic, so
            // it adds to the millisecond timestamp without int overflow.
            long workoutEndTimeMillis = liveWorkout.getDatePosted() + (liveWorkout.time)*60*1000L;

            boolean isFinished = nowTimeMillis > workoutEndTimeMillis;
            boolean isLive = liveWorkout.live && nowTimeMillis > workoutTimeMillis && nowTimeMillis < workoutEndTimeMillis;
            liveWorkoutLiveNow.setVisibility(View.VISIBLE);
            liveWorkoutLiveNowText.setText(isLive ? "LIVE NOW" : "NEXT LIVE");
            // Finished wins over both labels, though the label view itself stays visible with
            // empty text.
            if (isFinished)
                liveWorkoutLiveNowText.setText("");
        }

    }

    public void showLiveWorkout(View view) {
        if (liveWorkout != null)
            showRealtimeWorkoutDetail(liveWorkout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Expects MyApplication.user to be set before this screen resumes; the first name is shown
        // in capitals.
        firstName.setText(MyApplication.user.getFirstName().toUpperCase());
        // Full weekday name followed by a dash-separated day, month and four-digit year.
        SimpleDateFormat simpleDate =  UserInterfaceUtils.getSimpleDateFormat("EEEE, dd-MM-yyyy");
        String currentDate = simpleDate.format(new Date());
        date.setText(currentDate);

        checkFirebaseToken();

        if (!askedPermission) {
            askedPermission = true;
            askNotificationPermission();
        }

        updateLiveWorkout();
        updateUser();
        setupNextOnPlan();
        setupNextOnChallenge();
        setupChallenge();

        // The feed arrives later through updated(), so the challenge card is drawn once from the
        // cached feed above and again when the refresh finishes.
        DataManager.getSharedInstance(this).updateHomeFeed(this);
        presentingSomething = false;

        // The newsletter dialog shows when the testing flag is on and the user's newsletter value
        // is -1, or whenever the always-show flag is on. Because the achievement check sits in the
        // else branch, both popups never appear on the same resume.
        if ((UserInterfaceUtils.TESTING_NEWSLETTER_ENABLED &&MyApplication.user != null && MyApplication.user.getNewsletterSignedUp() == -1) || UserInterfaceUtils.TESTING_NEWSLETTER_ALWAYS_SHOW) {
            presentingSomething = true;
            // Skips a new dialog while one from an earlier resume is still showing, so dialogs
            // don't stack.
            boolean showDialog = newsletterPopupDialog == null || !newsletterPopupDialog.isShowing();
            if (showDialog) {
                newsletterPopupDialog = new NewsletterPopupDialog(this);
                // The window background is removed and made transparent so only the dialog's own
                // layout draws, with the content behind blurred.
                newsletterPopupDialog.getWindow().setBackgroundDrawable(null);
                newsletterPopupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                newsletterPopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                newsletterPopupDialog.show();
            }
        }
        else {
            // checkAndShow is limited to these four achievement ids; a true result means it put
            // something on screen.
            if (AchievementManager.getSharedInstance(this).checkAndShow(this, new String[]{"01", "02", "03", "20"})) {
                presentingSomething = true;
            }
        }

        // Workouts are only requested when the category cache is empty, so later resumes reuse
        // what is already loaded.
        if (DataManager.getSharedInstance(this).categories.isEmpty()) {
            DataManager.getSharedInstance(this).updateWorkouts(this);
        }

        if (LAST_MESSAGE != null) {
            String action = LAST_MESSAGE.get("action");
            String typeString = LAST_MESSAGE.get("type");

            String forumPostID = LAST_MESSAGE.get("forum_post_id");
            String forumPostReplyID = LAST_MESSAGE.get("forum_post_reply_id");

            // Both forum actions open the post itself: the post id is handed to the forum screen
            // through its static field, then tab 4 is shown.
            if ("view_forum_post".equals(action) || "view_forum_post_reply".equals(action)) {
                ForumHome2Activity.FORUM_POST_TO_LOAD = forumPostID;
                showNav(4);
            }

            LAST_MESSAGE = null;
        }

        // Runs last so the carousels reflect the manager's lists as they stand after this resume's
        // other work.
        setupAchievements();
        setupFavourites();
        setupRecentlyCompleted();
    }

    @Override
    public void onPause() {
        super.onPause();
        justShownPopup = false;
    }

    @Override
    public void updated(DataManager dataManager) {
        setupChallenge();
    }

    public void showChallenge(View view) {
        // The static flag tells the library screen to open on its challenges; it must be set
        // before switching to tab 1.
        WorkoutLibraryActivity.SHOW_CHALLENGES_ON_RESUME = true;
        showNav(1);
    }

    public void showNextOnChallenge(View view) {
        // Nothing happens when the user has no current challenge.
        ServerChallenge challenge = DataManager.getSharedInstance(this).currentChallenge;
        if (challenge != null) {
            Intent intent = new Intent(this, ChallengeDayActivity.class);
            intent.putExtra("challenge", challenge);
            startActivity(intent);
        }
    }

    /**
     * Finds the same first unfinished day as showNextOnPlan, but the else branch records every
     * completed day as it passes. Once all days are done, the card therefore keeps the last day of
     * the last week of the last plan. With two days, both done, it shows day 2; with day 1
     * unfinished it shows day 1.
     */
    private void setupNextOnPlan() {
        List<WorkoutCategory> categories = DataManager.getSharedInstance(this).chosenCategories;
        WorkoutCategory nextCategory = null;
        WorkoutWeek nextWeek = null;
        WorkoutDay nextDay = null;
        // falls back to the last day when every day is complete
        found:
        if (categories != null) {
            for (WorkoutCategory category : categories) {
                for (WorkoutPhase phase : category.phases) {
                    for (WorkoutWeek week : phase.weeks) {
                        for (WorkoutDay day : week.days) {
                            if (!day.isComplete(phase, week)) {
                                nextDay = day;
                                nextWeek = week;
                                nextCategory = category;
                                break found;
                            }
                            else {
                                nextCategory = category;
                                nextWeek = week;
                                nextDay = day;
                            }
                        }
                    }
                }
            }
        }

        // Hidden first so the card disappears when no plan is chosen or the plans contain no days.
        nextOnPlanContainer.setVisibility(View.GONE);

        if (nextDay != null) {
            nextOnPlanContainer.setVisibility(View.VISIBLE);
            nextOnPlanTitle.setText(nextCategory.name);
            nextOnPlanWeek.setText(nextWeek.name);
            nextOnPlanDay.setText(nextDay.name);
        }
    }

    /**
     * Walks the current challenge's weeks and workouts in order and stops at the first workout
     * whose getWorkoutId is not in completedWorkouts. nextDay is assigned before the check, so
     * when everything is done the card keeps the last workout and its week.
     */
    private void setupNextOnChallenge() {
        ServerChallenge challenge = DataManager.getSharedInstance(this).currentChallenge;
        WorkoutWeek nextWeek = null;
        RealTimeWorkout nextDay = null;
        if (challenge != null) {
            found:
            for (WorkoutWeek week : challenge.weeks) {
                for (RealTimeWorkout workout : week.getRealTimeWorkouts()) {
                    nextDay = workout;
                    String workoutID = challenge.getWorkoutId(workout);
                    if (!DataManager.getSharedInstance(this).completedWorkouts.contains(workoutID)) {
                        nextWeek = week;
                        break found;
                    }
                    else {
                        nextWeek = week;
                    }
                }
            }
        }

        nextOnChallengeContainer.setVisibility(View.GONE);

        // The card shows for any current challenge; with no weeks or workouts the week and day
        // labels stay empty.
        if (challenge != null) {
            nextOnChallengeContainer.setVisibility(View.VISIBLE);
            nextOnChallengeTitle.setText(challenge.name);
            nextOnChallengeWeek.setText("");
            nextOnChallengeDay.setText("");
            if (nextWeek != null)
                nextOnChallengeWeek.setText(nextWeek.name);
            if (nextDay != null)
                nextOnChallengeDay.setText(nextDay.getName());
        }
    }

    public void setupChallenge() {
        // Hidden first, and it stays hidden when the home feed has not loaded.
        challengeView.setVisibility(View.GONE);

        if (DataManager.getSharedInstance(this).homeFeed == null)
            return;

        // A featured ServerChallenge takes priority; the older Challenge object on the feed is
        // only used when no featured one exists.
        ServerChallenge featuredChallenge = DataManager.getSharedInstance(this).homeFeed.getFeaturedChallenge();
        if (featuredChallenge != null) {
            challengeView.setVisibility(View.VISIBLE);
            String title = UserInterfaceUtils.isNotBlank(featuredChallenge.name) ? featuredChallenge.name : "Challenge";
            challengeTitleTextView.setText(title);
            challengeSubtitleTextView.setVisibility(View.GONE);
            challengeJoinButton.setVisibility(View.VISIBLE);

            // Seconds since the epoch, so the millisecond start date below is also divided by 1000
            // before subtracting.
            double nowTime = System.currentTimeMillis() / 1000.0;
            boolean freshConfirmed = true;
            if (featuredChallenge.id != null && DataManager.getSharedInstance(this).currentChallenge != null) {
                freshConfirmed = featuredChallenge.id.equals(DataManager.getSharedInstance(this).currentChallenge.id);
            }

            // When the user has joined a challenge, its name replaces the featured title and the
            // join button gives way to a day counter.
            ServerChallenge currentChallenge = DataManager.getSharedInstance(this).currentChallenge;
            if (currentChallenge != null) {
                challengeTitleTextView.setText(currentChallenge.name);

                // Seconds are divided by 86,400 to get days. Started 2.3 days ago gives 2.3,
                // rounded up to day 3. Starting 0.2 days from now gives -0.2, which flips to 0.2
                // and reads "starts in 1 day". At exactly zero the else branch still reads 1,
                // because of Math.max.
                double differenceDays = (nowTime - currentChallenge.startDate.getTime()/1000.0)/(double)(60*60*24);
                challengeJoinButton.setVisibility(View.GONE);
                challengeSubtitleTextView.setVisibility(View.VISIBLE);
                if (differenceDays > 0) {
                    String days = "" + Math.max(1, (int) Math.ceil(differenceDays));
                    challengeSubtitleTextView.setText("You're on day "+days+"! Let's go Queen!");
                } else {
                    differenceDays = -differenceDays;
                    String days = "" + Math.max(1, (int) Math.ceil(differenceDays));
                    // Singular only when the true gap is at most one day; 1.5 days rounds up to 2
                    // and reads "days".
                    challengeSubtitleTextView.setText("Joined, starts in "+days+" day"+(differenceDays <= 1 ? "" : "s") +"!");
                }
            }
            else {
                // With no joined challenge, this fixed title replaces the featured challenge's own
                // name set above.
                challengeTitleTextView.setText("LEVEL UP 2025");
            }

        }
        else if (DataManager.getSharedInstance(this).homeFeed.currentChallenge != null) {
            // In this branch startDate and endDate are compared directly with nowTime, so they are
            // treated as seconds.
            Challenge featuredChallenge2 = DataManager.getSharedInstance(this).homeFeed.currentChallenge;
            challengeView.setVisibility(View.VISIBLE);
            String title = UserInterfaceUtils.isNotBlank(featuredChallenge2.title) ? featuredChallenge2.title : "Challenge";
            challengeTitleTextView.setText(title);
            challengeSubtitleTextView.setVisibility(View.GONE);
            challengeJoinButton.setVisibility(View.VISIBLE);

            double nowTime = System.currentTimeMillis() / 1000.0;
            // The joined state counts only when the stored confirmation date equals this
            // challenge's end date, which ties a confirmation to one specific challenge run.
            boolean freshConfirmed = featuredChallenge2.endDate == DataManager.getSharedInstance(this).challengeConfirmedDate;

            // The day counter shows only when confirmed, before the end date, and with challengeOn
            // set; otherwise the join button stays visible.
            if (freshConfirmed && nowTime < featuredChallenge2.endDate && DataManager.getSharedInstance(this).challengeOn) {
                double differenceDays = (nowTime - featuredChallenge2.startDate)/(double)(60*60*24);
                challengeJoinButton.setVisibility(View.GONE);
                challengeSubtitleTextView.setVisibility(View.VISIBLE);
                if (differenceDays > 0) {
                    String days = "" + Math.max(1, (int) Math.ceil(differenceDays));
                    challengeSubtitleTextView.setText("You're on day "+days+"! Let's go Queen!");
                } else {
                    differenceDays = -differenceDays;
                    String days = "" + Math.max(1, (int) Math.ceil(differenceDays));
                    challengeSubtitleTextView.setText("Joined, starts in "+days+" day"+(differenceDays <= 1 ? "" : "s") +"!");
                }
            }
        }

    }

    public void joinChallenge(View view) {
        // Joining goes through the same route as tapping the card: the library opens on its
        // challenges.
        showChallenge(null);
    }

    private void completePostJoinRemoveChallenge(JSONObject results, ServerChallenge challenge) {
        // A null result is treated as a connection failure. Code 1 stores the challenge, redraws
        // both challenge cards and opens the share screen. Any other code shows a retry message.
        // This reads the "code" key, not "responseCode" as the other loaders do.
        hideProgress();
        if (results == null) {
            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
        }
        else if (results.optInt("code", 0) == 1) {
            DataManager.getSharedInstance(this).setCurrentChallenge(this, challenge);
            setupChallenge();
            setupNextOnChallenge();
            showShare(null, challenge, null, null, null, null, false);
        }
        else {
            UserInterfaceUtils.showToastMessage(this, "Error, please try again.");
        }
    }

    public void showSchedule(View view) {
        startActivity(new Intent(this, QDQPlannerActivity.class));
    }

    public void showGymPlans(View view) {
        startActivity(new Intent(this, ChoosePlanActivity.class).putExtra("filterText", "gym"));
    }


    public void showAllPlans(View view) {
        startActivity(new Intent(this, AllPlansActivity.class));
    }

    public void showPlanner(View view) {
        // The static flag must be set before starting the planner screen so it opens on the
        // planner view.
        QDQPlannerActivity.SHOW_PLANNER = true;
        startActivity(new Intent(this, QDQPlannerActivity.class));
    }

    public void showTrainers(View view) {
        startActivity(new Intent(this, TrainersActivity.class));
    }

    public void showLibrary(View view) {
        // Clears static state that another flow may have left, so the library opens without adding
        // to a day or diary entry.
        RealtimeWorkoutsActivity.addingToDayIndex = 0;
        RealtimeWorkoutsActivity.diaryEntry = null;

        startActivity(new Intent(this, RealtimeWorkoutsActivity.class));
    }

    public void showForum(View view) {
        // Tab index 4 is the forum, the same tab push-message forum actions open.
        showNav(4);
    }

    public void showShop(View view) {
        String url = "https://shop.fitnessapp.example/pages/shop";
        showUrl(url);
    }

    public void showNutrition (View view) {
        // Tab index 2 is nutrition.
        showNav(2);
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav3Button;
    }

    @Override
    public String[] getHelpDetails() {
        return new String[] {"Help", "001"};
    }

    /**
     * A non-static inner class, so it can load images and convert dp through the enclosing
     * activity. The unchecked cast in the constructor is allowed because the adapter only reads
     * items from the list.
     */
    public class HomeFeaturedAdapter
            extends RecyclerView.Adapter<HomeFeaturedAdapter.FeaturedViewHolder>
            implements AdapterView.OnItemClickListener
    {
        private List<HomeFeatured> featured;
        private LayoutInflater mInflater;
        private Context context;

        /**
         * Used when the two-argument constructor is called; the three-argument one replaces it.
         */
        private int layout = R.layout.recyclerview_home_featured;

        SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy");

        public HomeFeaturedAdapter(Context context, List<? extends HomeFeatured> featured) {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
            this.featured = (List<HomeFeatured>) featured;
        }

        public HomeFeaturedAdapter(Context context, List<? extends HomeFeatured> featured, int layout) {
            this(context, featured);
            this.layout = layout;
        }

        /**
         * Swaps in the new list reference and redraws every row, since no per-item change data is
         * kept.
         */
        public void setFeatured(List<HomeFeatured> featured) {
            this.featured = featured;
            notifyDataSetChanged();
        }

        @Override
        public FeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(layout, parent, false);
            FeaturedViewHolder clientViewHolder = new FeaturedViewHolder(view);
            return clientViewHolder;
        }

        @Override
        public void onBindViewHolder(final FeaturedViewHolder holder, final int position) {
            final HomeFeatured featured = this.featured.get(position);
            // The holder keeps its item so a tap reports what is bound now, not what the view
            // showed before being reused.
            holder.featured = featured;

            // Cleared before the new image loads, so a reused row never shows the previous item's
            // picture.
            holder.image.setImageBitmap(null);

            // Achievement images come from a drawable resource and have no subtitle; other items
            // load their image through safeSetImage and fill the subtitle.
            if (featured instanceof Achievement) {
                holder.image.setImageResource(((Achievement) featured).image1);
            }
            else {
                holder.subTitle.setText(featured.getHomeFeaturedSubtitle());
                UserInterfaceUtils.safeSetImage(QDQHomeActivity.this, holder.image, featured.getHomeFeaturedImage());
            }
            holder.title.setText(featured.getHomeFeaturedTitle());

            // The first card gets a 20 dp left margin and the rest 10 dp. This is set on every
            // bind because a holder moves between positions and would otherwise keep an old
            // margin.
            int margin = convertDiptoPix(20);
            int margin2 = convertDiptoPix(10);


            ((RelativeLayout.LayoutParams)holder.container.getLayoutParams()).leftMargin = position == 0 ? margin : margin2;

        }

        @Override
        public int getItemCount() {
            return featured.size();
        }

        /**
         * Does nothing by default; setupAdapter's anonymous subclass gives it behaviour.
         */
        protected void selectFeatured(HomeFeatured featured) {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectFeatured(featured.get(position));
        }

        /**
         * The whole row is the click target, and onClick passes the currently bound item to
         * selectFeatured.
         */
        public class FeaturedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            HomeFeatured featured;
            ImageView image;
            View spacer;
            TextView title;
            TextView subTitle;
            View container;

            FeaturedViewHolder (final View convertView) {
                super(convertView);

                this.image = convertView.findViewById(R.id.ShortcutImageView);
                spacer = convertView.findViewById(R.id.Spacer);
                this.title = convertView.findViewById(R.id.ShortcutName);
                this.subTitle = convertView.findViewById(R.id.ShortcutSubtitle);
                this.container = convertView.findViewById(R.id.ShortcutContainer);
                convertView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                selectFeatured(featured);
            }
        }

    }

    /**
     * Runs only when a user is logged in. The server reload happens off the UI thread, and a
     * failure does not push the user anywhere, because pushBackOnFailure is false here.
     */
    public void updateUser() {
        if (MyApplication.user != null) {
            Runnable runnable = new Runnable() {
                public void run(){
                    final JSONObject results = WebService.getInstance().retrieveUser(QDQHomeActivity.this, MyApplication.user);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            completeLoadUser(results, false);
                        }
                    });

                }
            };
            new Thread(runnable).start();

        }
    }

    /**
     * On responseCode 1 it rebuilds the User from "loginData", stamps the profile time, logs the
     * user in again and then checks the subscription. Any other outcome sends the user to the
     * purchase screens only when pushBackOnFailure is set, which the claim path does.
     */
    private void completeLoadUser(JSONObject results, boolean pushBackOnFailure) {
        if (results != null) {
            int responseCode = results.optInt("responseCode");
            if (responseCode == 1) {
                User user = new User(results.optJSONObject("loginData"));
                DataManager.lastUpdatedProfile = new Date();
                MyApplication.loginUser(user, this);

                checkSubscription();
                return;
            }
        }

        if (pushBackOnFailure)
            pushBackToPurchase();
    }

    /**
     * Each updated purchase's token is saved as lastPurchaseToken before acknowledging.
     * checkForExistingPurchase later compares the store's first token against that saved value.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    DataManager.getSharedInstance(QDQHomeActivity.this).setLastPurchaseToken(QDQHomeActivity.this, purchase.getPurchaseToken());
                    handlePurchase(purchase);
                }
            }
        }
    };

    void handlePurchase(Purchase purchases) {
        // Only completed purchases not yet acknowledged are acknowledged; pending or already
        // acknowledged ones are left alone.
        if (purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchases.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchases.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * The acknowledgement result is received but not acted on.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    private void checkSubscription() {
        // Only users MyApplication does not already count as subscribed reach the billing query,
        // and it runs after every successful user reload.
        if (!MyApplication.isSubscribed()) {
            checkForExistingPurchase();
        }
    }

    private void checkForExistingPurchase() {
        // The client is built once and reused; enablePendingPurchases and the listener must be set
        // before build.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener)
                    .build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // With no subscriptions, the user goes to purchase. When the first purchase's
                // token is non-null and differs from the saved one, the whole list is claimed with
                // the server in the background. That result goes to completeLoadUser with
                // pushBackOnFailure true. A matching or null token also sends the user to
                // purchase.
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                if (purchases == null || purchases.isEmpty()) {
                                    pushBackToPurchase();
                                } else {
                                    String lastToken = DataManager.getSharedInstance(QDQHomeActivity.this).lastPurchaseToken;
                                    if (purchases.get(0).getPurchaseToken() != null && !purchases.get(0).getPurchaseToken().equals(lastToken)) {
                                        Runnable runnable = new Runnable() {
                                            public void run(){
                                                final JSONObject results = WebService.getInstance().claimSubscriptions(QDQHomeActivity.this, purchases);
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        completeLoadUser(results, true);
                                                    }
                                                });

                                            }
                                        };

                                        new Thread(runnable).start();

                                    } else {
                                        pushBackToPurchase();
                                    }
                                }
                            }
                        }
                );




            }
            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is only logged; the next checkForExistingPurchase call starts a
                // new connection.
                Log.d("billingprocess", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Clears the stored expiry and sets LoginHomeActivity's static intent to the purchase list. It
     * then restarts the task at LoginHomeActivity with the back stack cleared.
     */
    public void pushBackToPurchase() {
        DataManager.getSharedInstance(this).setExpiry(this, null);
        LoginHomeActivity.intentToShow = new Intent(this, PurchaseListActivity.class);
        clearStackFullyAndShowIntent(new Intent(this, LoginHomeActivity.class));
    }

    // iab billing methods

    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {

    }

    /**
     * Tries the five known subscription ids in a fixed order, monthly first and free trial last.
     * The first successfully purchased one sets the expiry and stops. When none match, the expiry
     * is cleared and the app restarts at the splash screen.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        hideProgress();
        if (PurchaseActivity.DEBUG_MESSAGES)
            UserInterfaceUtils.showToastMessage(this, "Purchase History Restored");
        PurchaseInfo subscriptionTransactionDataMonthly = bp.getSubscriptionPurchaseInfo("subscription-monthly");
        PurchaseInfo subscriptionTransactionDataQuarterly = bp.getSubscriptionPurchaseInfo("subscription-quarterly");
        PurchaseInfo subscriptionTransactionData6Monthly = bp.getSubscriptionPurchaseInfo("subscription-6monthly");
        PurchaseInfo subscriptionTransactionDataAnnual = bp.getSubscriptionPurchaseInfo("subscription-annual");
        PurchaseInfo subscriptionTransactionFreeTrial = bp.getSubscriptionPurchaseInfo("sub-monthly-free-trial");
        if (checkRestoreSubscription(subscriptionTransactionDataMonthly))
            return;
        if (checkRestoreSubscription(subscriptionTransactionDataQuarterly))
            return;
        if (checkRestoreSubscription(subscriptionTransactionData6Monthly))
            return;
        if (checkRestoreSubscription(subscriptionTransactionDataAnnual))
            return;
        if (checkRestoreSubscription(subscriptionTransactionFreeTrial))
            return;

        DataManager.getSharedInstance(this).setExpiry(this, null);
        clearStackFullyAndShowIntent(new Intent(this, SplashActivity.class));


    }

    private boolean checkRestoreSubscription(PurchaseInfo subscriptionTransactionData) {

        // Counts only a non-null record whose purchase state is PurchasedSuccessfully; the toasts
        // appear only with debug messages on.
        if (subscriptionTransactionData != null && subscriptionTransactionData.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
            if (PurchaseActivity.DEBUG_MESSAGES)
                UserInterfaceUtils.showToastMessage(this, subscriptionTransactionData.toString() + "   " + subscriptionTransactionData.purchaseData.purchaseState);
            if (PurchaseActivity.DEBUG_MESSAGES)
                UserInterfaceUtils.showToastMessage(this, "Product ID: " + subscriptionTransactionData.purchaseData.productId);
            if (PurchaseActivity.DEBUG_MESSAGES)
                UserInterfaceUtils.showToastMessage(this, "Purchase time: " + subscriptionTransactionData.purchaseData.purchaseTime);
            Date expiry = getExpiry(subscriptionTransactionData);
            DataManager.getSharedInstance(this).setExpiry(this, expiry);
            return true;
        }

        return false;
    }

    /**
     * A month is taken as 31 days, 2,678,400,000 ms. Quarterly and six-monthly are 3 and 6 of
     * those, annual is 365 days, and the testing flag forces 5 minutes. The expiry rolls forward
     * by whole periods until it passes now. A monthly purchase 40 days ago first lands 9 days in
     * the past, then moves to 22 days ahead.
     */
    private Date getExpiry(PurchaseInfo subscriptionTransactionData) {
        long monthMillis = 31L*24*60*60*1000;

        long offset = 0;
        if ("subscription-monthly".equals(subscriptionTransactionData.purchaseData.productId) || "sub-monthly-free-trial".equals(subscriptionTransactionData.purchaseData.productId))
            offset = monthMillis;
        else if ("subscription-quarterly".equals(subscriptionTransactionData.purchaseData.productId))
            offset = monthMillis*3;
        else if ("subscription-6monthly".equals(subscriptionTransactionData.purchaseData.productId))
            offset = monthMillis*6;
        else if ("subscription-annual".equals(subscriptionTransactionData.purchaseData.productId))
            offset = 365L*24*60*60*1000;

        if (UserInterfaceUtils.TESTING_5MIN_SUBS)
            offset = 5*60*1000;


        long expiryTime = offset + subscriptionTransactionData.purchaseData.purchaseTime.getTime();
        while (expiryTime < System.currentTimeMillis())
            expiryTime += offset;
        return new Date(expiryTime);
    }

    @Override
    public void onBillingInitialized() {
        bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
                onPurchaseHistoryRestored();
            }

            @Override
            public void onPurchasesError() {

            }
        });
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Billing errors are shown only while debug messages are on.
        if (PurchaseActivity.DEBUG_MESSAGES)
            UserInterfaceUtils.showToastMessage(this, "Error " + errorCode + " " + error);
    }

}
