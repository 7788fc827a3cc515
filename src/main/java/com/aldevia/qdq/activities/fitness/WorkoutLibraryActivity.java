/*
 * Builds the workout library screen, which has three tabs: workouts, challenges and plans. Three
 * flags pick the visible tab, and setupWorkoutsPlans applies them to the indicators, containers
 * and labels. onCreate wires a two-column ListView of realtime categories and many horizontal
 * RecyclerViews, each bound by reference to one of the List fields here. updateCategories refills
 * those lists from the DataManager shared instance; it runs on each resume and from the updated
 * callback, and it also redraws the plans or challenges tab if that tab is showing. A background
 * thread fetches this week's realtime workouts to fill the live-workout banner. Item taps go
 * through the selectFeatured hook to selectFeatured2, which checks the item's runtime type and
 * starts the matching activity, often by setting static fields on RealtimeWorkoutsActivity first.
 */
package com.aldevia.qdq.activities.fitness;

import static com.aldevia.qdq.utils.UserInterfaceUtils.TESTING_STAGING_SERVER_IDS;
import static com.aldevia.qdq.utils.UserInterfaceUtils.isNotBlank;
import static com.aldevia.qdq.utils.UserInterfaceUtils.safeSetImage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.challenges.ChallengeDayActivity;
import com.aldevia.qdq.activities.ondemandplans.OnDemandPlanActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetailAdapter;
import com.aldevia.qdq.model.Achievement;
import com.aldevia.qdq.model.HomeFeatured;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.RealtimeWorkoutCategory;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passes itself as the delegate to every DataManager update request it makes, and its updated
 * callback rebuilds the displayed lists.
 */
public class WorkoutLibraryActivity extends BaseNavBarActivity implements DataManagerDelegate {
    /**
     * Three fixed rows added in onCreate; PlansAdapter lists them after the chosen or suggested
     * programmes, in the order they were added.
     */
    private List<PlanRow> plans = new ArrayList<>();
    /**
     * Copy of DataManager's chosenCategories, refreshed in updateCategories; while non-empty it is
     * preferred over suggestedPlans by getChosenOrSuggestedCategories.
     */
    protected List<WorkoutCategory> yourPlans = new ArrayList<>();
    /**
     * Filled in updateCategories with categories matching the user's workout location; left empty
     * when the user or their location is missing.
     */
    protected List<WorkoutCategory> suggestedPlans = new ArrayList<>();

    /**
     * After any tab handler runs, exactly one of these three flags is true; the screen starts on
     * the workouts tab.
     */
    private boolean showingWorkouts = true;
    private boolean showingChallenges = false;
    private boolean showingPlans = false;
    /**
     * Recomputed by getChosenCategory in setupPlans and setupChallenges and opened by
     * showYourPlan; it stays null until one of those runs.
     */
    private WorkoutCategory yourPlan;
    private View workoutsContainer;
    private View challengesContainer;
    private View plansContainer;
    private View workoutsIndicator;
    private View challengesIndicator;
    private View plansIndicator;
    private TextView workoutsLabel;
    private TextView challengesLabel;
    private TextView plansLabel;
    private ListView categoriesList;
    private WorkoutLibraryAdapter categoriesAdapter;
    private WorkoutLibraryCollectionAdapter categoriesCollectionAdapter;
    private WorkoutLibraryCollectionAdapter trendingAdapter;
    private WorkoutLibraryCollectionAdapter targetAreasAdapter;
    private WorkoutLibraryCollectionAdapter favouritesAdapter;
    private WorkoutLibraryCollectionAdapter trainersAdapter;
    private WorkoutLibraryCollectionAdapter durationsAdapter;
    /**
     * These lists are handed to their adapters in onCreate and later cleared and refilled in
     * place, so the adapters and the fields share the same list objects.
     */
    private List<HomeFeatured> categories = new ArrayList<>();
    private List<HomeFeatured> trending = new ArrayList<>();
    private List<HomeFeatured> favourites = new ArrayList<>();
    private List<HomeFeatured> durations = new ArrayList<>();
    private List<HomeFeatured> trainers = new ArrayList<>();
    private List<HomeFeatured> targetAreas = new ArrayList<>();
    private RecyclerView categoriesRecyclerView;
    private RecyclerView trendingRecyclerView;
    private RecyclerView favouritesRecyclerView;
    private RecyclerView durationsRecyclerView;
    private RecyclerView trainersRecyclerView;
    private RecyclerView targetAreasRecyclerView;
    /**
     * One-shot request to open the challenges tab; onResume clears it before acting, so it
     * switches the tab only once per setting.
     */
    public static boolean SHOW_CHALLENGES_ON_RESUME = false;
    private View liveWorkoutContainer;
    private ImageView liveWorkoutImage;
    private TextView liveWorkoutTitle;
    private TextView liveWorkoutSubtitle;
    private View liveWorkoutLiveNow;
    private TextView liveWorkoutLiveNowText;
    /**
     * Reset to null in setupChallenges, so showUpcomingChallenge opens nothing while it is null.
     */
    private ServerChallenge comingUpChallenge;
    private View comingUpChallengeContainer;
    private TextView comingUpChallengeTitle;
    private TextView comingUpChallengeSubTitle;
    private ImageView comingUpChallengeImageView;
    /**
     * Set after the background fetch; when null the banner container is hidden and showLiveWorkout
     * does nothing.
     */
    private RealTimeWorkout liveWorkout;
    private View liveWorkoutDot;
    private RecyclerView gymProgrammesRecyclerView;
    private RecyclerView homeProgrammesRecyclerView;
    private WorkoutLibraryCollectionAdapter gymProgrammesAdapter;
    private WorkoutLibraryCollectionAdapter homeProgrammesAdapter;
    /**
     * Unlike the lists above, setupPlans replaces these with new filtered lists and hands the new
     * objects to the adapters through setFeatured.
     */
    private List<HomeFeatured> gymProgrammes = new ArrayList<>();
    private List<HomeFeatured> homeProgrammes = new ArrayList<>();
    private View justLandedContainer;
    private TextView justLandedTitle;
    private TextView justLandedSubTitle;
    private ImageView justLandedImageView;
    /**
     * First entry of DataManager's categories when that list is not blank, otherwise null;
     * showCategory ignores the null case.
     */
    private WorkoutCategory justLandedPlan;
    private RecyclerView onDemandPlansRecyclerView;
    private List<HomeFeatured> onDemandPlans = new ArrayList<>();
    private WorkoutLibraryCollectionAdapter onDemandPlansAdapter;
    private List<HomeFeatured> currentChallenges = new ArrayList<>();
    private List<HomeFeatured> pastChallenges = new ArrayList<>();
    private RecyclerView currentChallengesRecyclerView;
    private RecyclerView pastChallengesRecyclerView;
    private WorkoutLibraryCollectionAdapter currentChallengesAdapter;
    private WorkoutLibraryCollectionAdapter pastChallengesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up in the order the later steps need them: setupWorkoutsPlans reads the
        // indicator, container and label views, so they must be found before it is called.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workout_library);

        categoriesList = findViewById(R.id.List);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The header is inflated without a parent and added before setAdapter, so it scrolls above
        // the two-column category rows as the first list row.
        View header = inflater.inflate(R.layout.header_workout_library, null);
        categoriesList.addHeaderView(header);

        // This anonymous subclass overrides the adapter's no-op showCategory hook, so a tapped
        // category tile opens RealtimeWorkoutsActivity through showCategory2.
        categoriesAdapter = new WorkoutLibraryAdapter(this) {
            @Override
            protected void showCategory(RealtimeWorkoutCategory category) {
                showCategory2(category);
            }
        };
        categoriesList.setAdapter(categoriesAdapter);
        // The footer row is added below the category rows.
        View footer = inflater.inflate(R.layout.footer_150, null);
        categoriesList.addFooterView(footer);

        workoutsLabel = findViewById(R.id.WorkoutLibraryWorkoutsLabel);
        challengesLabel = findViewById(R.id.WorkoutLibraryChallengesLabel);
        plansLabel = findViewById(R.id.WorkoutLibraryPlansLabel);
        workoutsContainer = findViewById(R.id.WorkoutLibraryWorkoutsContainer);
        challengesContainer = findViewById(R.id.WorkoutLibraryChallengesContainer);
        plansContainer = findViewById(R.id.WorkoutLibraryPlansContainer);
        workoutsIndicator = findViewById(R.id.WorkoutLibraryWorkoutsMarker);
        challengesIndicator = findViewById(R.id.WorkoutLibraryChallengesMarker);
        plansIndicator = findViewById(R.id.WorkoutLibraryPlansMarker);

        // The drawable, title and text of each row appear unchanged in PlansAdapter's plan rows.
        plans.add(new PlanRow(R.drawable.all_plans_new_row1, "Gym Programmes", "Build strength & muscle with a focus on progressive lifting and conditioning."));
        plans.add(new PlanRow(R.drawable.all_plans_on_demand, "On Demand", "Follow along on demand programmes."));
        plans.add(new PlanRow(R.drawable.all_plans_new_row3, "Home Workout Programmes", "Get ready to build your strength, fitness & challenge yourself."));

        // Called once here so that only the workouts tab is visible at first, since
        // showingWorkouts starts true.
        setupWorkoutsPlans();

        categoriesRecyclerView = findViewById(R.id.CategoriesRecyclerView);
        // Each section gets its own adapter over its own field list and item layout. The five
        // programme and challenge sections below share recyclerview_library_category, whose
        // holders have the trainer views and the nested detail list that the binding code expects.
        categoriesCollectionAdapter = setupAdapter(categoriesRecyclerView, categories, R.layout.recyclerview_library_categories);

        trendingRecyclerView = findViewById(R.id.TrendingRecyclerView);
        trendingAdapter = setupAdapter(trendingRecyclerView, trending, R.layout.recyclerview_library_trending);

        favouritesRecyclerView = findViewById(R.id.FavouritesRecyclerView);
        favouritesAdapter = setupAdapter(favouritesRecyclerView, favourites, R.layout.recyclerview_library_favourites);

        durationsRecyclerView = findViewById(R.id.DurationsRecyclerView);
        durationsAdapter = setupAdapter(durationsRecyclerView, durations, R.layout.recyclerview_library_durations);

        trainersRecyclerView = findViewById(R.id.TrainersRecyclerView);
        trainersAdapter = setupAdapter(trainersRecyclerView, trainers, R.layout.recyclerview_library_trainers);

        targetAreasRecyclerView = findViewById(R.id.TargetAreasRecyclerView);
        targetAreasAdapter = setupAdapter(targetAreasRecyclerView, targetAreas, R.layout.recyclerview_library_target_areas);

        gymProgrammesRecyclerView = findViewById(R.id.WorkoutLibrayGymProgrammes);
        gymProgrammesAdapter = setupAdapter(gymProgrammesRecyclerView, gymProgrammes, R.layout.recyclerview_library_category);

        homeProgrammesRecyclerView = findViewById(R.id.WorkoutLibrayHomeProgrammes);
        homeProgrammesAdapter = setupAdapter(homeProgrammesRecyclerView, homeProgrammes, R.layout.recyclerview_library_category);

        onDemandPlansRecyclerView = findViewById(R.id.WorkoutLibrayOnDemandProgrammes);
        onDemandPlansAdapter = setupAdapter(onDemandPlansRecyclerView, onDemandPlans, R.layout.recyclerview_library_category);

        currentChallengesRecyclerView = findViewById(R.id.WorkoutLibrayCurrentChallenges);
        currentChallengesAdapter = setupAdapter(currentChallengesRecyclerView, currentChallenges, R.layout.recyclerview_library_category);

        pastChallengesRecyclerView = findViewById(R.id.WorkoutLibrayPastChallenges);
        pastChallengesAdapter = setupAdapter(pastChallengesRecyclerView, pastChallenges, R.layout.recyclerview_library_category);

        // Hidden until completeLoadRealtimeWorkout finds a workout to show.
        liveWorkoutContainer = findViewById(R.id.QDQHomeLiveWorkoutContainer);
        liveWorkoutContainer.setVisibility(View.GONE);
        liveWorkoutImage = findViewById(R.id.QDQHomeLiveWorkoutImage);
        liveWorkoutTitle = findViewById(R.id.QDQHomeLiveWorkoutTitle);
        liveWorkoutSubtitle = findViewById(R.id.QDQHomeLiveWorkoutSubtitle);
        liveWorkoutLiveNow = findViewById(R.id.QDQHomeLiveWorkoutLiveNow);
        liveWorkoutLiveNowText = findViewById(R.id.QDQHomeLiveWorkoutLiveNowText);

        justLandedContainer = findViewById(R.id.JustLandedContainer);
        justLandedTitle = findViewById(R.id.JustLandedTitle);
        justLandedSubTitle = findViewById(R.id.JustLandedSubTitle);
        justLandedImageView = findViewById(R.id.JustLandedImageView);

        comingUpChallengeContainer = findViewById(R.id.ComingUpChallengeContainer);
        comingUpChallengeTitle = findViewById(R.id.ComingUpChallengeTitle);
        comingUpChallengeSubTitle = findViewById(R.id.ComingUpChallengeSubTitle);
        comingUpChallengeImageView = findViewById(R.id.ComingUpChallengeImageView);

        liveWorkoutDot = findViewById(R.id.QDQHomeLiveWorkoutDot);
        // The dot fades from full to zero opacity over 1000 ms and then reverses without end, so
        // one full blink takes two seconds.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        liveWorkoutDot.startAnimation(alphaAnimation);

        // Each request passes this activity as delegate, which ties its completion to the updated
        // callback and so to updateCategories.
        DataManager.getSharedInstance(this).updateServerChallenges(this);
        DataManager.getSharedInstance(this).updateWorkouts(this);
        DataManager.getSharedInstance(this).updateOnDemandPlans(this);
    }

    /**
     * The choice reaches RealtimeWorkoutsActivity through its static fields, not intent extras.
     * addingToDayIndex and diaryEntry are reset because static values persist and would otherwise
     * carry over from whichever caller set them last.
     */
    private void showCategory2(final RealtimeWorkoutCategory category) {
        RealtimeWorkoutsActivity.SELECTED_CATEGORY_TO_LOAD = category;
        RealtimeWorkoutsActivity.addingToDayIndex = 0;
        RealtimeWorkoutsActivity.diaryEntry = null;
        startActivity(new Intent(WorkoutLibraryActivity.this, RealtimeWorkoutsActivity.class));
    }

    @Override
    protected void onResume() {
        // The lists are first filled from the data DataManager already holds, so the screen is
        // populated before the realtime categories and popular workouts refresh. The live banner
        // is fetched again on every resume.
        super.onResume();

        updateCategories();

        DataManager.getSharedInstance(this).updateRealtimeCategories(this);
        DataManager.getSharedInstance(this).updatePopularRealtimeWorkouts(this);

        AchievementManager.getSharedInstance(this).checkAndShowAllWorkouts(this);

        updateLiveWorkout();

        if (SHOW_CHALLENGES_ON_RESUME) {
            // The flag is cleared before showChallenges runs, so a later resume does not switch
            // tabs again.
            SHOW_CHALLENGES_ON_RESUME = false;
            showChallenges(null);
        }
    }

    /**
     * The network call runs on a new thread to keep it off the main thread. Its result is passed
     * back through runOnUiThread because completeLoadRealtimeWorkout changes views.
     */
    private void updateLiveWorkout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getWeeklyRealTimeWorkouts(WorkoutLibraryActivity.this, new Date(), 1, null, null, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        completeLoadRealtimeWorkout(results);
                    }
                });
            }
        }).start();
    }

    /**
     * A null result leaves the banner as it was. A result whose responseCode is not 1 yields an
     * empty list for getNextLiveWorkout. An entry that fails to parse is skipped and the loop goes
     * on with the rest.
     */
    private void completeLoadRealtimeWorkout(final JSONObject results) {
        // Runs before the null check, so the progress indicator is dismissed whether or not the
        // fetch returned anything.
        hideProgress();
        if(results != null) {
            List<RealTimeWorkout> workouts = new ArrayList<>();
            if(results.optInt("responseCode") == 1) {
                JSONArray workoutsArray = results.optJSONArray("realtime_workouts");
                for(int i = 0; i < workoutsArray.length(); i ++) {
                    try {
                        JSONObject workoutDict = workoutsArray.getJSONObject(i);
                        RealTimeWorkout workout = new RealTimeWorkout(workoutDict);
                        workouts.add(workout);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Whatever getNextLiveWorkout returns, null included, becomes the banner's workout;
            // setupLiveWorkout hides the container for null.
            liveWorkout = UserInterfaceUtils.getNextLiveWorkout(workouts);
            setupLiveWorkout();
        }
    }

    private void setupLiveWorkout() {
        // Visibility follows liveWorkout on every call, so a later fetch that finds nothing hides
        // a banner shown earlier.
        liveWorkoutContainer.setVisibility(liveWorkout == null ? View.GONE : View.VISIBLE);
        if(liveWorkout != null) {
            liveWorkoutTitle.setText(liveWorkout.getName());
            safeSetImage(this, liveWorkoutImage, liveWorkout.getImageBanner());
            // The subtitle is cleared first so a workout without a trainer does not keep an old
            // trainer name.
            liveWorkoutSubtitle.setText("");
            if(liveWorkout.getTrainer() != null) {
                liveWorkoutSubtitle.setText(liveWorkout.getTrainer().name);
            }
            // The end time is the posted time plus the workout's minutes in milliseconds; for
            // example, time 45 gives an end 2,700,000 ms after the start. The 1000L makes the last
            // multiplication a long.
            long now = new Date().getTime();
            long dateStart = liveWorkout.getDatePosted();
            long dateEnd = liveWorkout.getDatePosted() + (liveWorkout.time * 60 * 1000L);
            boolean past = now > dateEnd;
            // Live needs the workout's live flag and a current time strictly between start and
            // end; before the start it counts as upcoming.
            boolean live = liveWorkout.live && now > dateStart && now < dateEnd;

            liveWorkoutLiveNow.setVisibility(View.VISIBLE);
            // The label is "LIVE NOW" while live and "NEXT LIVE" otherwise, and once the end time
            // has passed the past check below blanks it.
            liveWorkoutLiveNowText.setText(!live ? "NEXT LIVE" : "LIVE NOW");
            if(past)
                liveWorkoutLiveNowText.setText("");
        }
    }

    /**
     * Opens ChoosePlanActivity with the filterText extra "gym"; viewHomeProgrammes does the same
     * with "home".
     */
    public void viewGymProgrammes(View view) {
        Intent intent = new Intent(WorkoutLibraryActivity.this, ChoosePlanActivity.class);
        intent.putExtra("filterText", "gym");
        startActivity(intent);
    }

    public void viewHomeProgrammes(View view) {
        Intent intent = new Intent(WorkoutLibraryActivity.this, ChoosePlanActivity.class);
        intent.putExtra("filterText", "home");
        startActivity(intent);
    }

    public void viewOnDemandProgrammes(View view) {

    }

    public void viewCurrentChallenges(View view) {
    }

    public void viewPastChallenges(View view) {
    }


    /**
     * One adapter class serves every horizontal section. Binding branches on each item's runtime
     * type, and the item layout varies per section, so any holder view may be null when its layout
     * lacks that id. A tap on a holder calls selectFeatured, a no-op here that setupAdapter
     * overrides.
     */
    public class WorkoutLibraryCollectionAdapter extends RecyclerView.Adapter<WorkoutLibraryCollectionAdapter.FeaturedViewHolder> implements AdapterView.OnItemClickListener {
        private List<HomeFeatured> featured;
        private LayoutInflater mInflater;
        private Context context;
        SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy");
        /**
         * Used by the two-argument constructor; the three-argument one replaces it with the
         * section's own layout.
         */
        private int layout = R.layout.recyclerview_home_featured;

        public WorkoutLibraryCollectionAdapter(Context context, List<? extends HomeFeatured> featured, int layout) {
            this(context, featured);
            this.layout = layout;
        }

        public WorkoutLibraryCollectionAdapter(Context context, List<? extends HomeFeatured> featured) {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
            // The unchecked cast lets one field hold lists of any HomeFeatured subtype; the
            // adapter only reads from it. The caller's list object is kept, not copied, so
            // in-place clear and addAll calls show up once the adapter is notified.
            this.featured = (List<HomeFeatured>) featured;
        }

        /**
         * notifyDataSetChanged rebinds every visible holder, which is needed even when the same
         * list object is passed back after in-place changes.
         */
        public void setFeatured(List<HomeFeatured> featured) {
            this.featured = featured;
            notifyDataSetChanged();
        }

        @Override
        public @NonNull
        FeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated against the parent for its layout params but not attached,
            // because RecyclerView attaches item views itself.
            View view = mInflater.inflate(layout, parent, false);
            return new FeaturedViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FeaturedViewHolder holder, int position) {
            // The item and position are stored on the holder so its click handler can report them
            // without asking the adapter.
            HomeFeatured f = featured.get(position);
            holder.featured = f;
            holder.position = position;

            // The image is cleared first so a recycled holder does not show the previous item's
            // bitmap while the new image loads.
            if(holder.image != null)
                holder.image.setImageBitmap(null);
            // The branches are tested in this order, and only the first match runs its
            // type-specific setup.
            if(f instanceof Achievement) {
                holder.image.setImageResource(((Achievement) f).image1);
            }
            else if(f instanceof ServerChallenge) {
                // Both text boxes are shown first because a recycled holder may have had them
                // hidden. They are then hidden again when this adapter is the past-challenges one,
                // which is checked by object identity.
                holder.leftText.setVisibility(View.VISIBLE);
                holder.rightText.setVisibility(View.VISIBLE);
                ServerChallenge challenge = (ServerChallenge) f;
                safeSetImage(WorkoutLibraryActivity.this, holder.image, f.getHomeFeaturedImage());
                holder.leftText.setText(challenge.getLeftBoxMessage());
                holder.rightText.setText("" + challenge.numberSignedUp);
                holder.weeksText.setText(challenge.getNumberOfWeeks() + " WEEKS");
                if(this == WorkoutLibraryActivity.this.pastChallengesAdapter) {
                    holder.leftText.setVisibility(View.GONE);
                    holder.rightText.setVisibility(View.GONE);
                }
                // This branch reads the nested list, trainer and weeks views without null checks,
                // so it needs an item layout that contains them, as recyclerview_library_category
                // does.
                QDQPlannerRowDetailAdapter adapter = (QDQPlannerRowDetailAdapter) holder.recyclerView.getAdapter();
                adapter.setItems(challenge.getDetails());
                holder.trainerImage.setImageBitmap(null);
                holder.trainerName.setText("");
                // The trainer is looked up from the challenge's trainer field first; if none is
                // found and trainerIds is not blank, the first id in that list is tried.
                Trainer trainer = DataManager.getSharedInstance(WorkoutLibraryActivity.this).getTrainer(challenge.trainer);
                if(trainer == null && isNotBlank(challenge.trainerIds))
                    trainer = DataManager.getSharedInstance(WorkoutLibraryActivity.this).getTrainer(challenge.trainerIds.get(0));
                if(trainer != null) {
                    safeSetImage(WorkoutLibraryActivity.this, holder.trainerImage, trainer.imageUrl);
                    holder.trainerName.setText(trainer.name);
                }
            }
            else if(f instanceof WorkoutCategory && holder.recyclerView != null) {
                WorkoutCategory category = (WorkoutCategory) f;
                QDQPlannerRowDetailAdapter adapter = (QDQPlannerRowDetailAdapter) holder.recyclerView.getAdapter();
                adapter.setItems(category.getDetails());
                safeSetImage(WorkoutLibraryActivity.this, holder.image, f.getHomeFeaturedImage());
                holder.title.setText(f.getHomeFeaturedTitle());
                // The week count comes from the first phase, so a category whose first phase has 8
                // weeks shows "8 WEEKS"; phases must not be empty.
                holder.weeksText.setText(category.phases.get(0).weeks.size() + " WEEKS");
                holder.leftText.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
                holder.trainerImage.setImageBitmap(null);
                holder.trainerName.setText("");
                Trainer trainer = DataManager.getSharedInstance(WorkoutLibraryActivity.this).getTrainer(category.trainer);
                if(trainer != null) {
                    safeSetImage(WorkoutLibraryActivity.this, holder.trainerImage, trainer.imageUrl);
                    holder.trainerName.setText(trainer.name);
                }

            }
            else if(f instanceof OnDemandPlan) {
                OnDemandPlan plan = (OnDemandPlan) f;
                safeSetImage(WorkoutLibraryActivity.this, holder.image, f.getHomeFeaturedImage());
                holder.title.setText(f.getHomeFeaturedTitle());
                // On-demand plans show no week count, and their left and right boxes are hidden.
                holder.weeksText.setText("");
                holder.leftText.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
                holder.trainerImage.setImageBitmap(null);
                holder.trainerName.setText("");
                Trainer trainer = DataManager.getSharedInstance(WorkoutLibraryActivity.this).getTrainer(plan.trainer);
                if(trainer != null) {
                    safeSetImage(WorkoutLibraryActivity.this, holder.trainerImage, trainer.imageUrl);
                    holder.trainerName.setText(trainer.name);
                }
            }
            else {
                // Items with no special handling get an image and, where the layout has one, a
                // subtitle.
                if(holder.subTitle != null)
                    holder.subTitle.setText(f.getHomeFeaturedSubtitle());
                safeSetImage(WorkoutLibraryActivity.this, holder.image, f.getHomeFeaturedImage());
            }
            // Runs after every branch, so the title always reflects the current item whenever the
            // layout has a title view.
            if(holder.title != null)
                holder.title.setText(f.getHomeFeaturedTitle());

            // The first item gets a 20 dp left margin and all others 10 dp, so position 0 gets 20
            // dp and position 3 gets 10 dp. It is set on every bind because holders move between
            // positions.
            int padding20 = WorkoutLibraryActivity.this.convertDiptoPix(20);
            int padding10 = WorkoutLibraryActivity.this.convertDiptoPix(10);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.container.getLayoutParams();
            params.leftMargin = position == 0 ? padding20 : padding10;
        }

        @Override
        public int getItemCount() {
            return featured.size();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This AdapterView-style listener takes the item from the list at the given position
            // and sends it through the same selectFeatured hook as a holder tap.
            this.selectFeatured(this, featured.get(position), position);
        }

        /**
         * Every view id that any of the section layouts might contain is looked up; ids missing
         * from the inflated layout give null, which the binding code checks for some views.
         */
        public class FeaturedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView title;
            TextView subTitle;
            ImageView image;
            HomeFeatured featured;
            int position;
            View container;
            View spacer;
            TextView trainerName;
            ImageView trainerImage;
            TextView leftText;
            TextView rightText;
            TextView weeksText;
            RecyclerView recyclerView;

            FeaturedViewHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.ShortcutImageView);
                spacer = itemView.findViewById(R.id.Spacer);
                title = itemView.findViewById(R.id.ShortcutName);
                subTitle = itemView.findViewById(R.id.ShortcutSubtitle);
                container = itemView.findViewById(R.id.ShortcutContainer);
                trainerName = itemView.findViewById(R.id.LibraryCategoryTrainerName);
                trainerImage = itemView.findViewById(R.id.LibraryCategoryTrainerImage);
                leftText = itemView.findViewById(R.id.ShortcutLeftText);
                rightText = itemView.findViewById(R.id.ShortcutRightText);
                weeksText = itemView.findViewById(R.id.LibraryCategoryWeeks);
                recyclerView = itemView.findViewById(R.id.LibraryCategoryRecyclerView);
                // The nested detail list is set up once per holder: flexbox in a column, starting
                // at the top, with an adapter that starts empty and is refilled with the item's
                // details on each bind. It is disabled.
                if(recyclerView != null) {
                    FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(WorkoutLibraryActivity.this);
                    flexboxLayoutManager.setFlexDirection(FlexDirection.COLUMN);
                    flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
                    recyclerView.setLayoutManager(flexboxLayoutManager);
                    QDQPlannerRowDetailAdapter adapter = new QDQPlannerRowDetailAdapter(WorkoutLibraryActivity.this, new ArrayList<>());
                    adapter.setHasStableIds(true);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setEnabled(false);
                }

                // The whole item view is clickable, so a tap anywhere on the card reports this
                // holder's item.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                selectFeatured(WorkoutLibraryCollectionAdapter.this, featured, position);
            }
        }

        /**
         * No-op hook; the adapters made by setupAdapter override it to call selectFeatured2.
         */
        protected void selectFeatured(WorkoutLibraryCollectionAdapter adapter, HomeFeatured f, int position) {

        }
    }

    /**
     * Checks the item's runtime type in this order and the first match wins; an Achievement does
     * nothing. Challenges, on-demand plans and trainers are passed as intent extras, while
     * realtime categories and durations go through RealtimeWorkoutsActivity's static fields.
     */
    protected void selectFeatured2(WorkoutLibraryCollectionAdapter adapter, HomeFeatured f, int position) {
        if(f instanceof Achievement) {

        }
        else if(f instanceof WorkoutCategory) {
            WorkoutCategory category = (WorkoutCategory) f;
            showCategory(category);
        }
        else if(f instanceof ServerChallenge) {
            Intent intent = new Intent(WorkoutLibraryActivity.this, ChallengeDayActivity.class);
            intent.putExtra("challenge", (Serializable) f);
            startActivity(intent);
        }
        else if(f instanceof OnDemandPlan) {
            OnDemandPlan category = (OnDemandPlan) f;
            Intent intent = new Intent(WorkoutLibraryActivity.this, OnDemandPlanActivity.class);
            intent.putExtra("onDemandPlan", (OnDemandPlan) category);
            startActivity(intent);
        }
        else if(f instanceof RealTimeWorkout) {
            RealTimeWorkout category = (RealTimeWorkout) f;
            showRealtimeWorkoutDetail(category);
        }
        else if(f instanceof Trainer) {
            Trainer trainer = (Trainer) f;
            // The trainer goes in twice: the full object under "trainer", and its id and name as
            // an IDNameObject under "trainerToLoad".
            Intent intent = new Intent(WorkoutLibraryActivity.this, TrainerFullListActivity.class);
            intent.putExtra("trainer", (Serializable) trainer);
            IDNameObject idNameObject = new IDNameObject(trainer.id, trainer.name);
            intent.putExtra("trainerToLoad", idNameObject);
            startActivity(intent);
        }
        else if(f instanceof RealtimeWorkoutCategory) {
            RealtimeWorkoutCategory category = (RealtimeWorkoutCategory) f;
            showCategory2(category);
        }
        else if(adapter == durationsAdapter) {
            // The tapped position sets the range. Position 0 sets only the maximum, 20, and leaves
            // MIN_DURATION as it was. Position 1 gives 21 to 30, and position 3 gives 41 to 50.
            if(position > 0)
                RealtimeWorkoutsActivity.MIN_DURATION = position * 10 + 11;
            RealtimeWorkoutsActivity.MAX_DURATION = position * 10 + 20;
            RealtimeWorkoutsActivity.addingToDayIndex = 0;
            RealtimeWorkoutsActivity.diaryEntry = null;
            startActivity(new Intent(WorkoutLibraryActivity.this, RealtimeWorkoutsActivity.class));
        }
    }

    /**
     * A null category, such as a missing plan or just-landed entry, does nothing. The first phase
     * is sent as the "phase" extra, so the category's phases must not be empty.
     */
    private void showCategory(WorkoutCategory category) {
        if(category != null) {
            Intent intent = new Intent(WorkoutLibraryActivity.this, WorkoutOverviewActivity.class);
            intent.putExtra("category", (Serializable) category);
            intent.putExtra("phase", category.phases.get(0));
            startActivity(intent);
        }
    }


    /**
     * Showing workouts only changes visibility, because that tab's content is filled by
     * updateCategories; the other two tab handlers also rebuild their content.
     */
    public void showWorkouts(View view) {
        showingWorkouts = true;
        showingChallenges = false;
        showingPlans = false;
        setupWorkoutsPlans();
    }


    public void showChallenges(View view) {
        showingWorkouts = false;
        showingChallenges = true;
        showingPlans = false;
        setupWorkoutsPlans();
        setupChallenges();
    }

    public void showPlans(View view) {
        showingWorkouts = false;
        showingChallenges = false;
        showingPlans = true;
        setupWorkoutsPlans();
        setupPlans();
    }

    /**
     * For each tab, the selected one shows its indicator and container and its label at full
     * opacity; the others are hidden and their labels drop to half opacity.
     */
    private void setupWorkoutsPlans() {
        workoutsIndicator.setVisibility(showingWorkouts ? View.VISIBLE: View.GONE);
        challengesIndicator.setVisibility(showingChallenges ? View.VISIBLE: View.GONE);
        plansIndicator.setVisibility(showingPlans ? View.VISIBLE: View.GONE);

        workoutsContainer.setVisibility(showingWorkouts ? View.VISIBLE: View.GONE);
        challengesContainer.setVisibility(showingChallenges ? View.VISIBLE: View.GONE);
        plansContainer.setVisibility(showingPlans ? View.VISIBLE : View.GONE);

        workoutsLabel.setAlpha(showingWorkouts ? 1.0f : 0.5f);
        challengesLabel.setAlpha(showingChallenges ? 1.0f : 0.5f);
        plansLabel.setAlpha(showingPlans ? 1.0f : 0.5f);
    }



    /**
     * DataManager's realtime categories are copied so the pseudo-categories inserted here do not
     * change its list. Each insert goes at index 0, so with both present the order is Favourites,
     * Downloaded, then the server categories.
     */
    private void updateCategories() {
        List<RealtimeWorkoutCategory> allCategories = new ArrayList<>(DataManager.getSharedInstance(this).realTimeCategories);
        if(!DataManager.getSharedInstance(this).getDownloadedVideos().isEmpty())
            allCategories.add(0, new RealtimeWorkoutCategory("-2", "Downloaded"));
        if(!DataManager.getSharedInstance(this).favouriteRealtimeWorkouts.isEmpty())
            allCategories.add(0, new RealtimeWorkoutCategory("-3", "Favourites"));

        // The grid adapter keeps this list object, while the categories field gets its own copy of
        // the same entries.
        categoriesAdapter.setCategories(allCategories);

        categories.clear();
        categories.addAll(allCategories);

        trending.clear();
        trending.addAll(DataManager.getSharedInstance(this).popularRealtimeWorkouts);

        favourites.clear();
        favourites.addAll(DataManager.getSharedInstance(this).favouriteRealtimeWorkouts);

        trainers.clear();
        trainers.addAll(DataManager.getSharedInstance(this).trainers);

        // Four fixed buckets; their positions 0 to 3 set the minute range in selectFeatured2.
        durations.clear();
        durations.add(new IDNameObject("1", "< 20 MIN"));
        durations.add(new IDNameObject("2", "< 30 MIN"));
        durations.add(new IDNameObject("3", "< 40 MIN"));
        durations.add(new IDNameObject("4", "< 50 MIN"));

        targetAreas.clear();
        // The flag chooses which of two id sets is used. The add order below (total body, lower,
        // upper, core) matches positions 0 to 3 in showTargetArea.
        String totalBodyClause = TESTING_STAGING_SERVER_IDS ? "165152" : "166953";
        String coreClause = TESTING_STAGING_SERVER_IDS ? "165158" : "166959";
        String lowerClause = TESTING_STAGING_SERVER_IDS ? "165154" : "166955";
        String upperClause = TESTING_STAGING_SERVER_IDS ? "165156" : "166957";
        targetAreas.add(new IDNameObject(totalBodyClause, "TOTAL BODY"));
        targetAreas.add(new IDNameObject(lowerClause, "LOWER BODY"));
        targetAreas.add(new IDNameObject(upperClause, "UPPER BODY"));
        targetAreas.add(new IDNameObject(coreClause, "CORE"));

        // The same list objects are passed back only to trigger a full rebind after the in-place
        // changes above.
        categoriesCollectionAdapter.setFeatured(categories);
        trendingAdapter.setFeatured(trending);
        targetAreasAdapter.setFeatured(targetAreas);
        durationsAdapter.setFeatured(durations);
        favouritesAdapter.setFeatured(favourites);
        trainersAdapter.setFeatured(trainers);

        yourPlans.clear();
        yourPlans.addAll(DataManager.getSharedInstance(this).chosenCategories);

        suggestedPlans.clear();
        // Suggestions are built only when the user has a workout location. "both" accepts every
        // category. Otherwise a category matches when any of its location names, lowercased,
        // contains the setting; for example "gym" matches a location named "Gym Based". Only the
        // location name is lowercased.
        String setWorkoutLocation = MyApplication.user != null ? MyApplication.user.workoutLocation : null;
        if(isNotBlank(setWorkoutLocation)) {
            for(WorkoutCategory category : DataManager.getSharedInstance(this).categories) {
                boolean matchingLocation = "both".equals(setWorkoutLocation);
                for(IDNameObject item : category.workoutLocations) {
                    if(item.name.toLowerCase().contains(setWorkoutLocation))
                        matchingLocation = true;
                }
                if(matchingLocation)
                    suggestedPlans.add(category);
            }
        }

        // When data changes while the plans or challenges tab is open, that tab is rebuilt so it
        // shows the new data.
        if(showingPlans)
            setupPlans();
        if(showingChallenges)
            setupChallenges();
    }

    private void setupPlans() {
        // New filtered lists are built on each call, and a category passing both filters appears
        // in both sections; setFeatured below hands the new lists to the adapters.
        homeProgrammes = DataManager.getSharedInstance(this).categories.stream()
                                .filter(category -> category.hasLocation("home"))
                                .collect(Collectors.toList());

        gymProgrammes = DataManager.getSharedInstance(this).categories.stream()
                                .filter(category -> category.hasLocation("gym"))
                                .collect(Collectors.toList());

        // Unlike the two lists above, the on-demand list is refilled in place.
        onDemandPlans.clear();
        onDemandPlans.addAll(DataManager.getSharedInstance(this).onDemandPlans);

        homeProgrammesAdapter.setFeatured(homeProgrammes);
        gymProgrammesAdapter.setFeatured(gymProgrammes);
        onDemandPlansAdapter.setFeatured(onDemandPlans);

        // yourPlan has to be chosen before setupYourPlan, which reads it.
        yourPlan = getChosenCategory();
        setupYourPlan();

        // The first category becomes the just-landed entry; the container is hidden first and
        // shown only when there is one.
        justLandedPlan = isNotBlank(DataManager.getSharedInstance(this).categories) ? DataManager.getSharedInstance(this).categories.get(0) : null;
        justLandedContainer.setVisibility(View.GONE);
        if (justLandedPlan != null) {
            justLandedContainer.setVisibility(View.VISIBLE);
            justLandedTitle.setText(justLandedPlan.name);
            justLandedSubTitle.setText("");
            safeSetImage(this, justLandedImageView, justLandedPlan.imageBanner);
        }
    }

    /**
     * The views are looked up on each call and the container stays hidden unless yourPlan is set.
     * The plan is matched by id against the loaded categories, so yourPlan's id must not be null.
     */
    private void setupYourPlan() {
        View yourPlanContainer = findViewById(R.id.WorkoutLibraryYourPlanContainer);
        TextView title = findViewById(R.id.RowTitle);
        TextView text = findViewById(R.id.RowText);
        ImageView image = findViewById(R.id.RowImage);
        View progressBg = findViewById(R.id.ProgressBg);
        View progressFg = findViewById(R.id.ProgressFg);
        TextView progressText = findViewById(R.id.ProgressText);
        image.setImageBitmap(null);
        yourPlanContainer.setVisibility(View.GONE);
        if (yourPlan != null) {
            WorkoutCategory matchingCategory = DataManager.getSharedInstance(this).categories.stream()
                    .filter(category -> yourPlan.id.equals(category.id))
                    .findFirst()
                    .orElse(null);
            // The trainer is looked up on the loaded category when there is one
            WorkoutCategory trainerCategory = matchingCategory == null ? yourPlan : matchingCategory;
            Trainer trainer = DataManager.getSharedInstance(this).getTrainer(trainerCategory.trainer);
            yourPlanContainer.setVisibility(View.VISIBLE);
            title.setText(yourPlan.name);
            int percentageComplete = yourPlan.getPercentComplete(this);
            progressText.setText(percentageComplete + "%");
            // The background bar may not be measured yet, giving a width of 0, so the width is set
            // again in a posted runnable that runs after layout. For example, a 300 px bar at 40%
            // gives 120 px; requestLayout applies the change.
            progressFg.getLayoutParams().width = (int) (progressBg.getWidth() * (percentageComplete / 100.0));
            progressBg.post(new Runnable() {
                @Override
                public void run()
                {
                    progressFg.getLayoutParams().width = (int) (progressBg.getWidth() * (percentageComplete / 100.0));
                    progressFg.requestLayout();
                }
            });
            text.setText("");
            // The row shows the trainer's name and photo when a trainer is found; otherwise it
            // shows the plan's own image and an empty text.
            if (trainer != null) {
                text.setText(trainer.name);
                safeSetImage(this, image, trainer.imageUrl);
            } else {
                safeSetImage(this, image, yourPlan.getHomeFeaturedImage());
            }
        }
    }

    /**
     * Same pattern as setupYourPlan, using DataManager's current challenge and the second set of
     * row views; the container stays hidden when there is no current challenge.
     */
    private void setupYourChallenge() {
        View yourChallengeContainer = findViewById(R.id.WorkoutLibraryYourPlanContainer2);
        TextView title = findViewById(R.id.RowTitle2);
        TextView text = findViewById(R.id.RowText2);
        ImageView image = findViewById(R.id.RowImage2);
        View progressBg = findViewById(R.id.ProgressBg2);
        View progressFg = findViewById(R.id.ProgressFg2);
        TextView progressText = findViewById(R.id.ProgressText2);
        image.setImageBitmap(null);
        yourChallengeContainer.setVisibility(View.GONE);
        ServerChallenge yourChallenge = DataManager.getSharedInstance(this).currentChallenge;
        if (yourChallenge != null) {
            Trainer trainer = DataManager.getSharedInstance(this).getTrainer(yourChallenge.trainer);
            yourChallengeContainer.setVisibility(View.VISIBLE);
            title.setText(yourChallenge.name);
            int percentageComplete = yourChallenge.getPercentComplete(this);
            progressText.setText(percentageComplete + "%");
            // The same two-step width update as the plan row: set now and set again after layout,
            // when the bar's real width is known.
            progressFg.getLayoutParams().width = (int) (progressBg.getWidth() * (percentageComplete / 100.0));
            progressBg.post(new Runnable() {
                @Override
                public void run()
                {
                    progressFg.getLayoutParams().width = (int) (progressBg.getWidth() * (percentageComplete / 100.0));
                    progressFg.requestLayout();
                }
            });
            text.setText("");
            if (trainer != null) {
                text.setText(trainer.name);
                safeSetImage(this, image, trainer.imageUrl);
            } else {
                safeSetImage(this, image, yourChallenge.getHomeFeaturedImage());
            }
        }
    }

    /**
     * Returns the first chosen category that is not complete. If all are complete it returns the
     * last one, and for an empty list it returns null. For example, [A done, B not done, C] gives
     * B, and [A done, B done] gives B.
     */
    private WorkoutCategory getChosenCategory() {
        WorkoutCategory category = null;
        for (WorkoutCategory cat : DataManager.getSharedInstance(this).chosenCategories) {
            category = cat;
            if (!cat.isComplete(this))
                break;
        }
        return category;
    }

    private void setupChallenges() {
        // yourPlan is recomputed here as well, so showYourPlan has a target after only the
        // challenges tab has been shown.
        yourPlan = getChosenCategory();
        setupYourChallenge();
        comingUpChallenge = null;

        // The coming-up container is hidden first and shown only when comingUpChallenge is set.
        comingUpChallengeContainer.setVisibility(View.GONE);
        if(comingUpChallenge != null) {
            comingUpChallengeContainer.setVisibility(View.VISIBLE);
            comingUpChallengeTitle.setText(comingUpChallenge.name);
            comingUpChallengeSubTitle.setText(comingUpChallenge.instructions);
            safeSetImage(this, comingUpChallengeImageView, comingUpChallenge.imageBanner);
        }

        // Both lists are refilled in place, and the adapters are then notified through
        // setFeatured.
        currentChallenges.clear();
        currentChallenges.addAll(DataManager.getSharedInstance(this).getCurrentChallenges());
        pastChallenges.clear();
        pastChallenges.addAll(DataManager.getSharedInstance(this).getPastChallenges());

        currentChallengesAdapter.setFeatured(currentChallenges);
        pastChallengesAdapter.setFeatured(pastChallenges);

        View pastChallengesContainer = findViewById(R.id.PastChallengesContainer);
        // The past-challenges section is hidden when there are none.
        pastChallengesContainer.setVisibility(pastChallenges.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A single list that shows the chosen programmes, or the suggestions when none are chosen,
     * followed by the fixed plan rows. With 2 suggestions and 3 plan rows the count is 5, and
     * position 3 maps to the second plan row, "On Demand".
     */
    public class PlansAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
        protected LayoutInflater inflater;

        public PlansAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            List<WorkoutCategory> categories = getChosenOrSuggestedCategories();
            return categories.size() + WorkoutLibraryActivity.this.plans.size();
        }

        @Override
        public Object getItem(int position) {
            List<WorkoutCategory> categories = getChosenOrSuggestedCategories();
            return position < categories.size() ? categories.get(position) : WorkoutLibraryActivity.this.plans.get(position - categories.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types so the ListView keeps separate recycled views for the progress rows
            // and the plain rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions inside yourPlans use type 0 and all others type 1.
            return position < WorkoutLibraryActivity.this.yourPlans.size() ? 0 : 1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Three row kinds. Category rows with no chosen plans use row_all_plans; category rows
            // when plans are chosen use row_your_plan with a progress bar; positions past the
            // categories use row_all_plans with a PlanRow drawable.
            List<WorkoutCategory> categories = getChosenOrSuggestedCategories();
            int count = categories.size();
            boolean myPlans = i < count;
            View tempView = null;
            if (myPlans) {
                if (WorkoutLibraryActivity.this.yourPlans.size() == 0) {
                    if (view == null)
                        view = inflater.inflate(R.layout.row_all_plans, viewGroup, false);

                    TextView title = view.findViewById(R.id.RowTitle);
                    TextView text = view.findViewById(R.id.RowText);
                    ImageView image = view.findViewById(R.id.RowImage);
                    image.setImageBitmap(null);

                    tempView = view;

                    WorkoutCategory row = (WorkoutCategory) getItem(i);
                    title.setText(row.name);
                    text.setText(row.getHomeFeaturedSubtitle());
                    safeSetImage(WorkoutLibraryActivity.this, image, row.getHomeFeaturedImage());

                    View header = tempView.findViewById(R.id.RowHeader);
                    TextView headerTitle = tempView.findViewById(R.id.RowHeaderText);
                    int yourPlansSize = categories.size();
                    header.setVisibility(View.GONE);
                    // A section header shows on the first row and on the first plan row; on the
                    // first row it reads "Current Programme" when chosen categories exist and
                    // "Recommended for you" otherwise.
                    if (i == 0 || i == yourPlansSize) {
                        header.setVisibility(View.VISIBLE);
                        boolean hasChosenCategory = !DataManager.getSharedInstance(WorkoutLibraryActivity.this).chosenCategories.isEmpty();
                        headerTitle.setText(i == yourPlansSize ? "All Programmes" : !hasChosenCategory ? "Recommended for you" : "Current Programme");
                    }
                } else {
                    if (view == null) {
                        view = inflater.inflate(R.layout.row_your_plan, viewGroup, false);
                    }

                    TextView title = view.findViewById(R.id.RowTitle);
                    TextView text = view.findViewById(R.id.RowText);
                    ImageView image = view.findViewById(R.id.RowImage);
                    image.setImageBitmap(null);

                    tempView = view;

                    WorkoutCategory row = (WorkoutCategory) getItem(i);
                    title.setText(row.name);
                    text.setText(row.getHomeFeaturedSubtitle());
                    safeSetImage(WorkoutLibraryActivity.this, image, row.getHomeFeaturedImage());

                    View header = tempView.findViewById(R.id.RowHeader);
                    TextView headerTitle = tempView.findViewById(R.id.RowHeaderText);
                    int yourPlansSize = categories.size();
                    header.setVisibility(View.GONE);
                    if (i == 0 || i == yourPlansSize) {
                        header.setVisibility(View.VISIBLE);
                        boolean hasChosenCategory = !DataManager.getSharedInstance(WorkoutLibraryActivity.this).chosenCategories.isEmpty();
                        headerTitle.setText(i == yourPlansSize ? "All Programmes" : !hasChosenCategory ? "Recommended for you" : "Current Programme");
                    }

                    View progressBg = tempView.findViewById(R.id.ProgressBg);
                    View progressFg = tempView.findViewById(R.id.ProgressFg);
                    TextView progressText = tempView.findViewById(R.id.ProgressText);
                    int percentageComplete = row.getPercentComplete(WorkoutLibraryActivity.this);
                    progressText.setText(percentageComplete + "%");
                    // The width comes from the background bar as it is measured now, so it is 0
                    // for a bar not yet laid out.
                    progressFg.getLayoutParams().width = (int) (progressBg.getWidth() * (percentageComplete / 100.0));
                }
            } else {
                if (view == null)
                    view = inflater.inflate(R.layout.row_all_plans, viewGroup, false);

                TextView title = view.findViewById(R.id.RowTitle);
                TextView text = view.findViewById(R.id.RowText);
                ImageView image = view.findViewById(R.id.RowImage);
                image.setImageBitmap(null);

                tempView = view;

                PlanRow row = (PlanRow) getItem(i);
                title.setText(row.title);
                text.setText(row.text);
                image.setImageResource(row.image);

                View header = tempView.findViewById(R.id.RowHeader);
                TextView headerTitle = tempView.findViewById(R.id.RowHeaderText);
                int yourPlansSize = categories.size();
                header.setVisibility(View.GONE);
                // With 2 categories, headers appear at positions 0 and 2. With no categories,
                // position 0 equals the category count, and since that check comes first the first
                // plan row reads "All Programmes".
                if (i == 0 || i == yourPlansSize) {
                    header.setVisibility(View.VISIBLE);
                    boolean hasChosenCategory = !DataManager.getSharedInstance(WorkoutLibraryActivity.this).chosenCategories.isEmpty();
                    headerTitle.setText(i == yourPlansSize ? "All Programmes" : !hasChosenCategory ? "Recommended for you" : "Current Programme");
                }
            }
            return tempView;
        }

        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    /**
     * A static plan entry: a drawable resource id for the image, plus the title and description
     * shown in its row.
     */
    private class PlanRow {
        public PlanRow(int image, String title, String text) {
            this.image = image;
            this.title = title;
            this.text = text;
        }
        public int image;
        public String title;
        public String text;
    }

    public void showTrainers(View view) {
        startActivity(new Intent(WorkoutLibraryActivity.this, TrainersActivity.class));
    }

    /**
     * Opens AllPlansActivity with no extras.
     */
    public void showGymPlans(View view) {
        startActivity(new Intent(WorkoutLibraryActivity.this, AllPlansActivity.class));
    }

    /**
     * Sets a horizontal, non-reversed layout manager and an adapter whose selectFeatured hook
     * calls selectFeatured2, so every section shares one click dispatcher. The adapter is returned
     * so selectFeatured2 can tell sections apart by identity, as it does for durationsAdapter.
     */
    private WorkoutLibraryCollectionAdapter setupAdapter(RecyclerView recyclerView, List<? extends HomeFeatured> featured, int layout) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        WorkoutLibraryCollectionAdapter adapter = new WorkoutLibraryCollectionAdapter(this, featured, layout) {
            @Override
            protected void selectFeatured(WorkoutLibraryCollectionAdapter adapter, HomeFeatured featured, int position) {
                selectFeatured2(adapter, featured, position);
            }
        };
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    /**
     * Grid of realtime categories laid out as ListView rows of two tiles. The tiles carry the
     * category index as a tag, and a tap hands that category to the showCategory hook.
     */
    private class WorkoutLibraryAdapter extends BaseAdapter implements View.OnClickListener {
        protected LayoutInflater inflater;
        protected List<RealtimeWorkoutCategory> categories;

        public WorkoutLibraryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        // Each row shows two categories side by side
        @Override
        public int getCount() {
            // For example, 5 categories give 3 rows, 4 give 2, and an empty or null list gives 0.
            return categories != null ? (int) Math.ceil(categories.size() / 2.0) : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null until setCategories has been called.
            return categories != null ? categories.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Keeps the given list object and redraws every row.
         */
        public void setCategories(List<RealtimeWorkoutCategory> categories) {
            this.categories = categories;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, so every view below is reset or set again for the row
            // being drawn.
            if(view == null)
                view = inflater.inflate(R.layout.row_workout_library, viewGroup, false);

            View container1 = view.findViewById(R.id.RowLibraryContainer1);
            container1.setOnClickListener(this);
            // The tags hold the category index for each tile, so row 2 carries 4 and 5; onClick
            // reads them back.
            container1.setTag(i * 2);
            View container2 = view.findViewById(R.id.RowLibraryContainer2);
            container2.setOnClickListener(this);
            container2.setTag(i * 2 + 1);

            TextView title1 = view.findViewById(R.id.RowLibraryTitle1);
            ImageView image1 = view.findViewById(R.id.RowLibraryImage1);
            ImageView image2 = view.findViewById(R.id.RowLibraryImage2);
            if(categories != null) {
                // The first tile always has a category: a row index below ceil(n/2) keeps i*2 at
                // most n-1.
                RealtimeWorkoutCategory category1 = categories.get(i * 2);
                title1.setText(category1.getName().toUpperCase());
                image2.setImageBitmap(null);
                safeSetImage(MyApplication.THIS, image1, category1.imageUrl);

                // Pseudo-categories get a local drawable in place of the image set just above.
                if("-2".equals(category1.id))
                    image1.setImageResource(R.drawable.download_tile_bg);
                if("-3".equals(category1.id))
                    image1.setImageResource(R.drawable.favourites_bg);

                // The second tile needs index i*2+1 inside the list. For 5 categories, row 2 would
                // need index 5, so its second tile is made INVISIBLE, which keeps its space in the
                // row layout.
                if(categories.size() > i * 2 + 1) {
                    RealtimeWorkoutCategory category2 = categories.get(i * 2 + 1);

                    // Shown again because a recycled row may have hidden this tile.
                    container2.setVisibility(View.VISIBLE);
                    TextView title2 = view.findViewById(R.id.RowLibraryTitle2);
                    title2.setText(category2.getName().toUpperCase());
                    ImageView image2_ = view.findViewById(R.id.RowLibraryImage2);
                    image2_.setImageBitmap(null);
                    safeSetImage(MyApplication.THIS, image2_, category2.imageUrl);

                    if("-2".equals(category2.id))
                        image2_.setImageResource(R.drawable.download_tile_bg);
                    if("-3".equals(category2.id))
                        image2_.setImageResource(R.drawable.favourites_bg);
                }
                else {
                    container2.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            // The tag is checked against the current list bounds before use, since the list can be
            // replaced after the row was drawn.
            Integer position = (Integer) v.getTag();
            if(categories != null && position >= 0 && position < categories.size())
                showCategory(categories.get(position));
        }

        /**
         * No-op hook; the instance made in onCreate overrides it.
         */
        protected void showCategory(RealtimeWorkoutCategory category) {

        }

    }

    @Override
    public void updated(DataManager dataManager) {
        // Rebuilds every section from DataManager's current data when the delegate callback fires.
        updateCategories();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // created the activity.
        setIntent(intent);
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav1Button;
    }

    /**
     * Returns a pair of strings: a readable title and a key.
     */
    @Override
    public String[] getHelpDetails() {
        return new String[] {"Exercise Phases List", "exercise_phases_list"};
    }

    public void showYourPlan(View view) {
        // Does nothing while yourPlan is null, since showCategory ignores null.
        showCategory(yourPlan);
    }

    public void showYourChallenge(View view) {
        // Opens the challenge day screen for DataManager's current challenge, if there is one.
        ServerChallenge yourChallenge = DataManager.getSharedInstance(this).currentChallenge;
        if (yourChallenge != null) {
            Intent intent = new Intent(WorkoutLibraryActivity.this, ChallengeDayActivity.class);
            intent.putExtra("challenge", (Serializable) yourChallenge);
            startActivity(intent);
        }
    }

    public void showJustLanded(View view) {
        showCategory(justLandedPlan);
    }

    public void showUpcomingChallenge(View view) {
        if (comingUpChallenge != null) {
            Intent intent = new Intent(WorkoutLibraryActivity.this, ChallengeDayActivity.class);
            intent.putExtra("challenge", (Serializable) comingUpChallenge);
            startActivity(intent);
        }
    }

    public void showLiveWorkout(View view) {
        if(liveWorkout != null)
            showRealtimeWorkoutDetail(liveWorkout);
    }

    /**
     * Matches the tapped view by identity against three target-area views; any other view falls
     * back to position 0, TOTAL BODY. This reads targetAreas in the order updateCategories built
     * it, so that list must already be filled.
     */
    public void showTargetArea(View view) {
        int position = 0;
        IDNameObject targetArea = (IDNameObject) targetAreas.get(position);
        if(view == findViewById(R.id.LowerBodyTargetArea)) {
            position = 1;
            targetArea = (IDNameObject) targetAreas.get(position);
        }
        else if(view == findViewById(R.id.UpperBodyTargetArea)) {
            position = 2;
            targetArea = (IDNameObject) targetAreas.get(position);
        }
        else if(view == findViewById(R.id.CoreTargetArea)) {
            position = 3;
            targetArea = (IDNameObject) targetAreas.get(position);
        }
        // A category is built from the target area's id and name and handed to
        // RealtimeWorkoutsActivity through its static fields, the same way as showCategory2.
        RealtimeWorkoutCategory category = new RealtimeWorkoutCategory(targetArea.id, targetArea.name);
        RealtimeWorkoutsActivity.SELECTED_CATEGORY_TO_LOAD = category;
        RealtimeWorkoutsActivity.addingToDayIndex = 0;
        RealtimeWorkoutsActivity.diaryEntry = null;
        startActivity(new Intent(WorkoutLibraryActivity.this, RealtimeWorkoutsActivity.class));
    }

    public void showAllTrending(View view) {
        // Sets POPULAR_ONLY to true and leaves it set.
        RealtimeWorkoutsActivity.POPULAR_ONLY = true;
        RealtimeWorkoutsActivity.addingToDayIndex = 0;
        RealtimeWorkoutsActivity.diaryEntry = null;
        startActivity(new Intent(WorkoutLibraryActivity.this, RealtimeWorkoutsActivity.class));
    }

    private List<WorkoutCategory> getChosenOrSuggestedCategories() {
        // Chosen programmes take priority; the location-based suggestions are used only when none
        // are chosen.
        return yourPlans.isEmpty() ? suggestedPlans : yourPlans;
    }
}
