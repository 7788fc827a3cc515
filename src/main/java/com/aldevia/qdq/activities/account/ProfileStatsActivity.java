/*
 * Profile screen that shows the user's first name and three horizontal lists of achievements,
 * challenges and programmes, each backed by its own ProfileStatsAdapter. onResume refreshes the
 * name, rebuilds the programmes from DataManager and reloads attained achievements from
 * AchievementManager. Programmes include every chosen category plus every category that has a
 * workout record. Row taps reach selectFeatured, which setupAdapter overrides to route by item
 * type: realtime workouts open a detail view, categories open their overview, and achievements do
 * nothing.
 */
package com.aldevia.qdq.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseTrackerActivity;
import com.aldevia.qdq.activities.fitness.AchievementsActivity;
import com.aldevia.qdq.activities.fitness.WorkoutOverviewActivity;
import com.aldevia.qdq.model.Achievement;
import com.aldevia.qdq.model.HomeFeatured;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProfileStatsActivity extends BaseTrackerActivity {

    /**
     * A single adapter type serves every list. The row layout is chosen per instance, and
     * onBindViewHolder branches on the item's concrete type.
     */
    public class ProfileStatsAdapter extends RecyclerView.Adapter<ProfileStatsAdapter.FeaturedViewHolder> implements AdapterView.OnItemClickListener {

        public ProfileStatsAdapter(Context context, List<? extends HomeFeatured> featured) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
            // The cast lets one field hold a list of any HomeFeatured subtype. The adapter keeps
            // the caller's list reference and only reads from it.
            this.featured = (List<HomeFeatured>) featured;
        }

        public ProfileStatsAdapter(Context context, List<? extends HomeFeatured> featured, int layout) {
            this(context, featured);
            this.layout = layout;
        }

        /**
         * Swaps in a new list and redraws every row; there are no item-level change notifications.
         */
        public void setFeatured(List<? extends HomeFeatured> featured) {
            this.featured = (List<HomeFeatured>) featured;
            notifyDataSetChanged();
        }

        /**
         * Default row layout, used when the two-argument constructor is called.
         */
        private int layout = R.layout.recyclerview_home_featured;
        // Items shown in the list
        private List<HomeFeatured> featured;
        // Stores the context for later use
        private Context context;
        // Inflates the item layout
        private LayoutInflater mInflater;
        SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy");

        // Inflates the row layout from xml when needed
        @Override
        public FeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(layout, parent, false);
            return new FeaturedViewHolder(view);
        }

        // Binds the data to the views in each row
        @Override
        public void onBindViewHolder(FeaturedViewHolder holder, int position) {
            HomeFeatured feature = featured.get(position);
            holder.featured = feature;
            // Clears the image first so a recycled holder does not briefly show the previous
            // item's picture.
            holder.image.setImageBitmap(null);
            // Achievements use a local drawable id and never get a subtitle. Every other item sets
            // a subtitle and loads its image through safeSetImage.
            if (feature instanceof Achievement) {
                holder.image.setImageResource(((Achievement) feature).image1);
            } else {
                holder.subTitle.setText(feature.getHomeFeaturedSubtitle());
                UserInterfaceUtils.safeSetImage(ProfileStatsActivity.this, holder.image, feature.getHomeFeaturedImage());

                // Category rows show a completed marker, plus a border and icon when the category
                // is among the user's chosen categories.
                if (feature instanceof WorkoutCategory) {
                    View border = holder.container.findViewById(R.id.ProfileCategoryBorder);
                    View icon = holder.container.findViewById(R.id.ProfileCategoryCurrent);
                    View completed = holder.container.findViewById(R.id.ProfileCategoryCompleted);
                    WorkoutCategory category = ((WorkoutCategory) feature);
                    completed.setVisibility(category.isComplete(ProfileStatsActivity.this) ? View.VISIBLE : View.GONE);
                    boolean isCurrent = false;
                    // Ids are compared with equals. The loop does not stop early, so any match
                    // marks the row as current.
                    for (WorkoutCategory chosenCategory : DataManager.getSharedInstance(ProfileStatsActivity.this).chosenCategories) {
                        if (chosenCategory.id.equals(category.id)) {
                            isCurrent = true;
                        }
                    }
                    border.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
                    icon.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
                }
            }

            holder.title.setText(feature.getHomeFeaturedTitle());
            // The first row gets a 20dp left margin and later rows 10dp. For example, position 0
            // uses margin and position 3 uses marginSmall.
            int margin = convertDiptoPix(20);
            int marginSmall = convertDiptoPix(10);
            ((RelativeLayout.LayoutParams) holder.container.getLayoutParams()).leftMargin = (position == 0 ? margin : marginSmall);
        }

        // Total number of rows
        @Override
        public int getItemCount() {
            return featured.size();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only used when attached to an AdapterView; RecyclerView rows report taps through
            // FeaturedViewHolder.onClick.
            selectFeatured(featured.get(position));
        }

        /**
         * Does nothing by default; setupAdapter overrides it to act on the tapped item.
         */
        protected void selectFeatured(HomeFeatured feature) {

        }

        // Stores and recycles views as they are scrolled off screen
        public class FeaturedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Set on every bind, so a recycled holder always reports the item it currently shows.
             */
            HomeFeatured featured;
            ImageView image;
            TextView title;
            TextView subTitle;
            View spacer;
            View container;

            FeaturedViewHolder(View featuredView) {
                super(featuredView);
                image = (ImageView) featuredView.findViewById(R.id.ShortcutImageView);
                spacer = featuredView.findViewById(R.id.Spacer);
                title = (TextView) featuredView.findViewById(R.id.ShortcutName);
                subTitle = (TextView) featuredView.findViewById(R.id.ShortcutSubtitle);
                container = featuredView.findViewById(R.id.ShortcutContainer);
                featuredView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                selectFeatured(featured);
            }
        }
    }

    private ProfileStatsAdapter achievementsAdapter;
    private ProfileStatsAdapter challengesAdapter;
    private ProfileStatsAdapter programmesAdapter;
    private RecyclerView achievementsRecyclerView;
    private RecyclerView challengesRecyclerView;
    private RecyclerView programmesRecyclerView;
    /**
     * The adapters are created over these lists in onCreate; the setup methods later fill or
     * replace them.
     */
    private List<Achievement> achievements = new ArrayList<>();
    private List<ServerChallenge> challenges = new ArrayList<>();
    private List<WorkoutCategory> programmes = new ArrayList<>();
    private TextView firstName;
    private TextView dailyStepsText;
    private ProgressBar dailyStepsProgress;
    private TextView workoutsCount;
    private TextView minutesCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_stats);

        achievementsRecyclerView = findViewById(R.id.ProfileStatsAchievementsRecyclerView);
        achievementsAdapter = setupAdapter(achievementsRecyclerView, achievements, R.layout.recyclerview_home_achievement);

        challengesRecyclerView = findViewById(R.id.ProfileStatsChallengesRecyclerView);
        challengesAdapter = setupAdapter(challengesRecyclerView, challenges, R.layout.recyclerview_home_featured);

        programmesRecyclerView = findViewById(R.id.ProfileStatsProgrammesRecyclerView);
        programmesAdapter = setupAdapter(programmesRecyclerView, programmes, R.layout.recyclerview_profile_category);

        dailyStepsText = findViewById(R.id.DailySteps);
        dailyStepsProgress = findViewById(R.id.ProfileStatsStepsProgress);
        firstName = findViewById(R.id.ProfileStatsName);
        workoutsCount = findViewById(R.id.ProfileStatsWorkouts);
        minutesCount = findViewById(R.id.ProfileStatsMinutes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requires MyApplication.user to be set whenever this screen resumes, because its first
        // name is read directly.
        firstName.setText(MyApplication.user.getFirstName().toUpperCase());
        setupProgrammes();
        setupAchievements();
    }

    private void setupAchievements() {
        // Replaces the field with a fresh list and hands that same list to the adapter, so both
        // refer to the new data.
        achievements = AchievementManager.getSharedInstance(this).getAchievementsAttained();
        achievementsAdapter.setFeatured(achievements);
    }

    public void viewAllAchievements(View view) {
        startActivity(new Intent(this, AchievementsActivity.class));
    }

    public void viewAllProgrammes(View view) {
        // Switches to navigation index 1 instead of starting a new activity.
        showNav(1);
    }

    private void setupProgrammes() {
        // The set removes duplicates, so a category that is both chosen and recorded appears once.
        Set<String> categoryIds = new HashSet<>();
        for (WorkoutCategory category : DataManager.getSharedInstance(this).chosenCategories) {
            categoryIds.add(category.id);
        }
        // Record keys start with the category id, optionally prefixed by "-"
        for (String key : DataManager.getSharedInstance(this).workoutRecords.keySet()) {
            // Example: key "-12-3" becomes "12-3" here, and the split yields category id "12".
            // Only the part before the first hyphen counts, so this assumes category ids contain
            // no hyphen.
            if (key.startsWith("-"))
                key = key.substring(1);
            String[] split = key.split("-");
            // Needed because split drops trailing empty strings: the key "--" becomes "-", which
            // splits to an empty array.
            if (split.length > 0) {
                categoryIds.add(split[0]);
            }
        }
        // The list is cleared and refilled in place. Its order follows HashSet iteration, and ids
        // with no matching category are dropped.
        programmes.clear();
        for (String id : categoryIds) {
            for (WorkoutCategory category : DataManager.getSharedInstance(this).categories) {
                if (category.id.equals(id)) {
                    programmes.add(category);
                }
            }
        }

        programmesAdapter.setFeatured(programmes);
    }

    private ProfileStatsAdapter setupAdapter(RecyclerView featuredRecyclerView, List<? extends HomeFeatured> bundle, int resource) {
        featuredRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // setupAdapter wires each list to a subclass whose selectFeatured routes taps by item
        // type. Opening a category requires a non-empty phases list, because its first phase is
        // sent as the starting phase.
        ProfileStatsAdapter myAdapter = new ProfileStatsAdapter(this, bundle, resource) {
            @Override
            protected void selectFeatured(HomeFeatured feature) {
                if (feature instanceof Achievement) {
                    // Achievements open nothing
                } else if (feature instanceof RealTimeWorkout) {
                    showRealtimeWorkoutDetail((RealTimeWorkout) feature);
                } else if (feature instanceof WorkoutCategory) {
                    WorkoutCategory category = (WorkoutCategory) feature;
                    Intent intent = new Intent(ProfileStatsActivity.this, WorkoutOverviewActivity.class);
                    intent.putExtra("category", category);
                    intent.putExtra("phase", category.phases.get(0));
                    ProfileStatsActivity.this.startActivity(intent);
                }
            }
        };
        featuredRecyclerView.setAdapter(myAdapter);
        return myAdapter;
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        // Marks the fifth navigation button as the current tab for this screen.
        return nav5Button;
    }

    public void editProfile(View view) {
        Intent intent = new Intent(this, EditProfileActivity.class);
        // The editor receives a separate User object built from the current user, not
        // MyApplication.user itself.
        intent.putExtra("user", new User(MyApplication.user));
        startActivity(intent);
    }
}
