/*
 * Lists real-time workouts in a ListView, either fetched page by page from WebService on a
 * background thread or taken from the stored downloaded (category id "-2") or favourite (id "-3")
 * lists. Other screens pass inputs through static fields, which onCreate reads once and clears.
 * The sort and category dialogs reset to page 1 and reload, and an idle scroll at the end of the
 * list fetches the next page. A generation counter drops web responses that arrive after a newer
 * first-page load has started. When a planner diary entry is set, tapping a workout closes this
 * screen and opens the add-workout popup on the planner screen instead of the detail view.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.qdqplanner.AddWorkoutPopupDialog;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetail;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetailAdapter;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.RealtimeWorkoutCategory;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerDiaryEntry;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.DataSyncManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;
import com.aldevia.qdq.views.ObjectButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own DataSyncManagerDelegate, so the watch-history request made in onResume calls
 * back into synced.
 */
public class RealtimeWorkoutsActivity extends BaseNavBarActivity implements DataSyncManagerDelegate {
    /**
     * Page numbers start at 1. Page 1 replaces the list, and any higher page is appended to it.
     */
    protected int currentPage = 1;
    protected RealtimeWorkoutCategory category;
    /**
     * Set once the server or a local list has nothing further to give. It stops the scroll
     * listener from requesting more pages until a page-1 load clears it.
     */
    protected boolean hasNoMoreToLoad = false;
    /**
     * True from the moment a next page is requested until its response is handled or a page-1
     * reload starts. It keeps a second idle scroll from asking for the same page again.
     */
    protected boolean loadingMore = false;
    /**
     * Incremented by each page-1 load. Every request captures the value current when it starts,
     * and completeLoadItems runs only if the value still matches.
     */
    private int loadGeneration = 0;
    protected View loadMoreView;
    protected ListView workoutsList;
    protected RealtimeWorkoutsNewAdapter workoutsAdapter;
    /**
     * One-shot inputs, set before this screen is launched and cleared in onCreate once they have
     * been read.
     */
    public static RealTimeWorkout SELECTED_WORKOUT_TO_SHOW;
    public static RealtimeWorkoutCategory SELECTED_CATEGORY_TO_LOAD;
    public static String SELECTED_TRAINER_TO_SHOW;
    private Integer minDuration;
    private Integer maxDuration;
    private boolean popularOnly;
    /**
     * One-shot filter inputs copied into minDuration, maxDuration and popularOnly in onCreate,
     * then cleared. A null value leaves the instance field at its default.
     */
    public static Integer MIN_DURATION;
    public static Integer MAX_DURATION;
    public static Boolean POPULAR_ONLY;
    private TextView sortText;
    private TextView title;
    private boolean showingDownloaded;
    private boolean showingFavourites;

    private int showEquipment = -1;
    private int animateShowEquipment = -1;

    public static int addingToDayIndex;
    /**
     * When non-null, row taps and the row add buttons hand the chosen workout to an
     * AddWorkoutPopupDialog on qdqPlannerActivity instead of opening the detail view.
     */
    public static QDQPlannerDiaryEntry diaryEntry;
    public static QDQPlannerActivity qdqPlannerActivity;

    /**
     * Mirrors what the last load produced. The adapter keeps its own copy, so this list and the
     * rows are updated side by side.
     */
    protected List<RealTimeWorkout> unfilteredWorkouts = new ArrayList<>();

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        int layout = getLayout();
        setContentView(layout);

        this.title = findViewById(R.id.Title);
        this.workoutsList = findViewById(R.id.List);
        // The anonymous subclass supplies the only non-empty onItemClick. The row button's
        // clickListener in the adapter calls onItemClick too, so both paths end up here.
        this.workoutsAdapter = new RealtimeWorkoutsNewAdapter(this) {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header views. With a header, a tap on the first workout
                // arrives as position 1 and becomes offset 0.
                int offset = position;
                if (getHeader() != 0) {
                    --offset;
                }

                // Taps on the header (offset -1) or on either footer (offset at or past the end of
                // the list) are ignored.
                if (offset >= 0 && offset < this.workouts.size()) {
                    RealTimeWorkout workout = this.workouts.get(offset);
                    if(diaryEntry != null)
                    {
                        // This screen is finished first. The dialog is built on qdqPlannerActivity
                        // rather than on this activity, so it appears over the planner screen.
                        RealtimeWorkoutsActivity.this.finish();
                        AddWorkoutPopupDialog d = new AddWorkoutPopupDialog(qdqPlannerActivity, workout);
                        QDQPlannerActivity.SHOWING_ADD_POPUP = true;
                        d.getWindow().setBackgroundDrawable(null);
                        // Gives the dialog window a transparent background and asks the window to
                        // blur what lies behind it.
                        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

                        d.show();

                    } else {
                        RealtimeWorkoutsActivity.this.showRealtimeWorkoutDetail(workout);
                    }
                }

            }
        };
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // A fixed footer is added first and the load-more footer second (in setupInfiniteScroll),
        // so the spinner sits below it. Both footers and the header are added before setAdapter,
        // which older Android releases require.
        View footerView = inflater.inflate(R.layout.footer_150, null);
        this.workoutsList.addFooterView(footerView);
        if (this.getHeader() != 0) {
            View headerView = inflater.inflate(this.getHeader(), null);
            this.workoutsList.addHeaderView(headerView);
        }

        this.setupInfiniteScroll();
        this.workoutsList.setAdapter(this.workoutsAdapter);
        this.workoutsList.setOnItemClickListener(this.workoutsAdapter);
        this.workoutsAdapter.setWorkouts(new ArrayList<RealTimeWorkout>());

        // The category takes precedence. When both inputs are set, only the category is consumed,
        // and SELECTED_WORKOUT_TO_SHOW stays set for a later launch.
        if (SELECTED_CATEGORY_TO_LOAD != null) {
            this.category = SELECTED_CATEGORY_TO_LOAD;
            SELECTED_CATEGORY_TO_LOAD = null;
        } else if (SELECTED_WORKOUT_TO_SHOW != null) {
            // Opens the detail for a single workout right away. The list still loads below with
            // whatever filters are set.
            this.showRealtimeWorkoutDetail(SELECTED_WORKOUT_TO_SHOW);
            SELECTED_WORKOUT_TO_SHOW = null;
        }

        if (POPULAR_ONLY != null) {
            this.popularOnly = POPULAR_ONLY;
            POPULAR_ONLY = null;
        }

        if (MIN_DURATION != null) {
            this.minDuration = MIN_DURATION;
            MIN_DURATION = null;
        }

        if (MAX_DURATION != null) {
            this.maxDuration = MAX_DURATION;
            MAX_DURATION = null;
        }

        if (this.category != null) {
            this.title.setText(this.category.name.toUpperCase());
        }

        this.sortText = (TextView)this.findViewById(R.id.ForumHomeSort);
        // The tapped view is not used by chooseSort, so the listener passes null.
        this.sortText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RealtimeWorkoutsActivity.this.chooseSort(null);
            }
        });

        // First load, made after the filters and category above are in place because loadItems
        // reads them.
        this.loadItems();
    }

    /**
     * Shows a single-choice Newest/Oldest dialog. The list reloads from page 1 only when the
     * chosen label differs from the current sortText; for example, choosing Newest while it
     * already reads Newest changes nothing.
     */
    public void chooseSort(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sort");
        List<String> sorts = new ArrayList<>();
        sorts.add("Newest");
        sorts.add("Oldest");
        final String[] options = new String[sorts.size()];

        for (int i = 0; i < sorts.size(); ++i) {
            options[i] = (String) sorts.get(i);
        }

        // The -1 starts the dialog with nothing checked. Pressing OK without a choice gives a
        // checked position of -1, which the range test below ignores.
        builder.setCancelable(false).setSingleChoiceItems(options, -1, null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog adialog = (AlertDialog) dialog;
                int selectedPos = adialog.getListView().getCheckedItemPosition();
                if (selectedPos >= 0 && selectedPos < options.length) {
                    String oldSort = RealtimeWorkoutsActivity.this.sortText.getText().toString();
                    String newSort = (String) sorts.get(selectedPos);
                    RealtimeWorkoutsActivity.this.sortText.setText(newSort);
                    if (!newSort.equals(oldSort)) {
                        RealtimeWorkoutsActivity.this.currentPage = 1;
                        RealtimeWorkoutsActivity.this.loadItems();
                    }
                }

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    private void setupInfiniteScroll() {
        // The load-more footer holds a progress bar that stays hidden until a next-page request
        // starts. completeLoadItems hides it again.
        View view = LayoutInflater.from(this).inflate(R.layout.footer_listview_loadmore, null);
        this.loadMoreView = view.findViewById(R.id.progressBar);
        this.loadMoreView.setVisibility(View.GONE);
        this.workoutsList.addFooterView(view);
        this.workoutsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs only when scrolling comes to rest (state 0, idle), so each fling triggers
                // at most one request.
                if (scrollState == 0) {
                    // getLastVisiblePosition counts header and footer positions, while getCount
                    // counts only workouts. With 20 workouts and no header, the request fires once
                    // position 19 (the last row) or a footer is visible. With a header, it fires
                    // one row earlier.
                    if (RealtimeWorkoutsActivity.this.workoutsList.getLastVisiblePosition() >= RealtimeWorkoutsActivity.this.workoutsAdapter.getCount() - 1 && !RealtimeWorkoutsActivity.this.hasNoMoreToLoad && !RealtimeWorkoutsActivity.this.loadingMore) {
                        RealtimeWorkoutsActivity.this.loadMoreView.setVisibility(View.VISIBLE);
                        RealtimeWorkoutsActivity.this.loadMoreItems();
                    }
                }

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Sets loadingMore before the page number moves, so no further scroll-triggered request can
     * start until this one is handled.
     */
    protected void loadMoreItems() {
        this.loadingMore = true;
        ++this.currentPage;
        this.loadItems();
    }

    /**
     * Lists the DataManager categories, with an extra "All" entry at the top. The categories are
     * copied into a new list first, so inserting "All" leaves DataManager's own list untouched.
     */
    public void chooseCategory(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Category");
        final List<RealtimeWorkoutCategory> categories = new ArrayList<>(DataManager.getSharedInstance(this).realTimeCategories);
        RealtimeWorkoutCategory c = new RealtimeWorkoutCategory("-1", "All");
        categories.add(0, c);
        final String[] options = new String[categories.size()];

        for (int i = 0; i < categories.size(); ++i) {
            options[i] = ((RealtimeWorkoutCategory) categories.get(i)).getName();
        }

        builder.setCancelable(false).setSingleChoiceItems(options, -1, null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog adialog = (AlertDialog) dialog;
                int selectedPos = adialog.getListView().getCheckedItemPosition();
                if (selectedPos >= 0 && selectedPos < options.length) {
                    RealtimeWorkoutsActivity.this.category = (RealtimeWorkoutCategory) categories.get(selectedPos);
                    // "All" maps to a null category, which loadItems treats as no category filter.
                    if (selectedPos == 0) {
                        RealtimeWorkoutsActivity.this.category = null;
                    }

                    RealtimeWorkoutsActivity.this.currentPage = 1;
                    RealtimeWorkoutsActivity.this.loadItems();
                }

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    protected void onResume() {
        super.onResume();
        // Redraws the rows so completion marks and download chips reflect any changes made on
        // other screens.
        this.workoutsAdapter.notifyDataSetChanged();
        DataSyncManager.getSharedInstance(this).getVideoWatchHistory(this, this);
        AchievementManager.getSharedInstance(this).checkAndShowWorkouts(this);
        // Downloaded and favourite lists are read again on every resume, so the rows always show
        // those stored lists as they are now. Web-loaded pages are left as they were.
        this.showingDownloaded = this.category != null && "-2".equals(this.category.id);
        this.showingFavourites = this.category != null && "-3".equals(this.category.id);
        if (this.showingDownloaded || this.showingFavourites) {
            this.loadItems();
        }
    }

    /**
     * Web mode runs the request on a new thread and returns its result through runOnUiThread to
     * completeLoadItems. Local mode fills the adapter synchronously. A page-1 call in either mode
     * advances loadGeneration, so any web response still in flight is discarded.
     */
    protected void loadItems() {
        this.showingDownloaded = this.category != null && "-2".equals(this.category.id);
        this.showingFavourites = this.category != null && "-3".equals(this.category.id);
        if (this.currentPage == 1) {
            ++this.loadGeneration;
            this.loadingMore = false;
        }
        final int generation = this.loadGeneration;
        if (!this.showingFavourites && !this.showingDownloaded) {
            if (this.currentPage == 1) {
                this.showProgress("Loading...");
                this.hasNoMoreToLoad = false;
            }

            // Captured here because currentPage can change before the thread runs.
            // completeLoadItems uses this value to decide between replacing the list and appending
            // to it.
            final int page = this.currentPage;
            (new Thread(new Runnable() {
                public void run() {
                    // Only the label "Newest" is sent as newest; any other label is sent as
                    // oldest.
                    String sort = RealtimeWorkoutsActivity.this.sortText.getText().toString();
                    if ("Newest".equals(sort)) {
                        sort = "newest";
                    } else {
                        sort = "oldest";
                    }

                    final JSONObject results = WebService.getInstance().getRealTimeWorkouts(RealtimeWorkoutsActivity.this, page, RealtimeWorkoutsActivity.this.category, null, null, RealtimeWorkoutsActivity.this.getSearchString(), RealtimeWorkoutsActivity.this.minDuration, RealtimeWorkoutsActivity.this.maxDuration, RealtimeWorkoutsActivity.this.popularOnly, sort);
                    RealtimeWorkoutsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Example: page 2 is requested, then a new sort starts page 1 and the
                            // generation moves from 3 to 4. When page 2's response arrives still
                            // carrying 3, it is dropped.
                            if (generation == RealtimeWorkoutsActivity.this.loadGeneration) {
                                RealtimeWorkoutsActivity.this.completeLoadItems(results, page);
                            }
                        }
                    });
                }
            })).start();
        } else {
            // Local lists arrive complete, so infinite scroll is switched off for them.
            this.hasNoMoreToLoad = true;
            List workouts;
            if (this.showingDownloaded) {
                workouts = DataManager.getSharedInstance(this).getDownloadedVideos();
            } else {
                workouts = DataManager.getSharedInstance(this).favouriteRealtimeWorkouts;
            }

            this.unfilteredWorkouts = workouts;
            this.workoutsAdapter.setWorkouts(workouts);
            this.scrollToTop();
        }

    }

    private void scrollToTop() {
        // Any exception from setSelection is caught and ignored, so a failed scroll never
        // interrupts a load.
        try {
            this.workoutsList.setSelection(0);
        } catch (Exception e) {
        }

    }

    /**
     * Both the full-screen progress and the footer spinner are hidden before the results are
     * checked, so neither stays up after a failed request. A null result changes nothing else: the
     * rows and hasNoMoreToLoad stay as they were.
     */
    private void completeLoadItems(JSONObject results, int page) {
        this.hideProgress();
        this.loadMoreView.setVisibility(View.GONE);
        if (page > 1) {
            this.loadingMore = false;
        }
        if (results != null) {
            List<RealTimeWorkout> newWorkouts = new ArrayList<>();
            boolean hasWorkouts = false;
            // responseCode 1 means workouts were returned. Each entry is parsed on its own, so one
            // bad entry is logged and skipped without losing the others.
            if (results.optInt("responseCode") == 1) {
                JSONArray workoutsArr = results.optJSONArray("realtime_workouts");

                for (int i = 0; i < workoutsArr.length(); ++i) {
                    try {
                        JSONObject created = workoutsArr.getJSONObject(i);
                        newWorkouts.add(new RealTimeWorkout(created));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                hasWorkouts = true;
            } else if (results.optInt("responseCode") == 4) {
                this.hasNoMoreToLoad = true;
                if (page == 1) {
                    UserInterfaceUtils.showToastMessage(this, "No workouts found.");
                }
            }

            // A first page replaces the rows even when it is empty (any code other than 1), which
            // clears the previous results. The list jumps to the top only when workouts were
            // returned.
            if (page == 1) {
                this.unfilteredWorkouts = newWorkouts;
                this.workoutsAdapter.setWorkouts(newWorkouts);
                if (hasWorkouts) {
                    this.scrollToTop();
                }
            } else {
                this.unfilteredWorkouts.addAll(newWorkouts);
                this.workoutsAdapter.addWorkouts(newWorkouts);
                // An empty later page, from any response code, also ends paging.
                if (newWorkouts.size() == 0) {
                    this.hasNoMoreToLoad = true;
                }
            }

        }
    }

    /**
     * Overridable hooks: the content layout, an optional header layout (0 means no header, and any
     * other value shifts list positions by one), and a search term passed to the web request (null
     * here).
     */
    protected int getLayout() {
        return R.layout.activity_realtime_workouts;
    }

    protected int getHeader() {
        return 0;
    }

    protected String getSearchString() {
        return null;
    }

    public String[] getHelpDetails() {
        return new String[]{"Real Time Challenges", "real_time_challenges"};
    }

    protected ImageButton getButtonToHighlight() {
        return this.nav1Button;
    }

    public void showSchedule(View view) {
    }

    public void showSearch(View view) {
        Intent si = new Intent(this, RealtimeWorkoutsSearchActivity.class);
        this.startActivity(si);
    }

    /**
     * Serves the add buttons in RealtimeWorkoutsAdapter rows. Their tag holds the plain adapter
     * position with no header offset, and this listener indexes workoutsAdapter with it.
     */
    private View.OnClickListener addFromLibraryListener = new View.OnClickListener() {
        public void onClick(View view) {
            int i = (Integer)view.getTag();

            RealTimeWorkout w = workoutsAdapter.workouts.get(i);
            RealtimeWorkoutsActivity.this.finish();
            AddWorkoutPopupDialog d = new AddWorkoutPopupDialog(qdqPlannerActivity, w);
            QDQPlannerActivity.SHOWING_ADD_POPUP = true;
            d.getWindow().setBackgroundDrawable(null);
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

            d.show();
        }
    };

    /**
     * Row adapter for the row_realtime_workouts layout. Each row shows a one-line subtitle and a
     * per-row add button that appears only while a diary entry is set.
     */
    public class RealtimeWorkoutsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        protected List<RealTimeWorkout> workouts = new ArrayList<>();
        protected LayoutInflater inflater;
        private SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy", false);

        public RealtimeWorkoutsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return this.workouts.size();
        }

        public Object getItem(int position) {
            return this.workouts.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Copies the incoming list, so later changes to the caller's list, such as the DataManager
         * favourites, do not alter the rows until setWorkouts is called again.
         */
        public void setWorkouts(List<RealTimeWorkout> newWorkouts) {
            this.workouts = new ArrayList<>(newWorkouts);
            this.notifyDataSetChanged();
        }

        public void addWorkouts(List<RealTimeWorkout> newWorkouts) {
            this.workouts.addAll(newWorkouts);
            this.notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.row_realtime_workouts, parent, false);
            }

            RealTimeWorkout workout = this.workouts.get(position);
            TextView title = convertView.findViewById(R.id.RowRealtimeWorkoutsTitle);
            title.setText(workout.getName());
            TextView subtitle = convertView.findViewById(R.id.RowRealtimeWorkoutsSubtitle);
            // workout.time is multiplied by 60 before formatting. When time is 0, the formatted
            // string is built but not shown.
            String timeString = UserInterfaceUtils.prettyTimeString(workout.time * 60, false, "d", "hr", "min", "s", true, false, " ");
            // The subtitle is built as "with <trainer>", then " | <duration>" when time is above
            // 0, then " | <date>" in dd-MM-yyyy. A missing trainer leaves just "with ".
            String ss = "with " + (workout.getTrainer() != null ? workout.getTrainer().name : "");
            ss = ss + (workout.time > 0 ? " | " + timeString : "");
            boolean noDate = workout.dateDisabled;
            // The date is left out when either the workout or the current category has dates
            // disabled.
            if (RealtimeWorkoutsActivity.this.category != null) {
                noDate = noDate || RealtimeWorkoutsActivity.this.category.dateDisabled;
            }

            ss = !noDate ? ss + " | " + this.dateFormat.format(new Date(workout.getDatePosted())) : ss;
            subtitle.setText(ss);
            ImageView completed = convertView.findViewById(R.id.RowRealtimeWorkoutsCompleted);
            completed.setVisibility(DataManager.getSharedInstance(RealtimeWorkoutsActivity.this).completedWorkouts.contains(workout.getId()) ? View.VISIBLE : View.GONE);

            final View viewAdd = convertView.findViewById(R.id.RowRealtimeWorkoutsAdd);
            viewAdd.setTag(position);
            viewAdd.setOnClickListener(addFromLibraryListener);
            viewAdd.setVisibility(diaryEntry == null ? View.GONE: View.VISIBLE);

            return convertView;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }

    /**
     * Row adapter used by this screen. Each row shows the title, a trainer image and name, and a
     * flexbox strip of detail chips, all rebound on every getView call.
     */
    public class RealtimeWorkoutsNewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        protected List<RealTimeWorkout> workouts = new ArrayList<>();
        protected LayoutInflater inflater;
        private SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy", false);

        public RealtimeWorkoutsNewAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return this.workouts.size();
        }

        public Object getItem(int position) {
            return this.workouts.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public void setWorkouts(List<RealTimeWorkout> newWorkouts) {
            this.workouts = new ArrayList<>(newWorkouts);
            this.notifyDataSetChanged();
        }

        public void addWorkouts(List<RealTimeWorkout> newWorkouts) {
            this.workouts.addAll(newWorkouts);
            this.notifyDataSetChanged();
        }

        /**
         * One listener is shared by all rows. The position comes from the ObjectButton's object1,
         * which getView sets on each bind.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                ObjectButton button = (ObjectButton) view;
                int position = (int) button.object1;
                onItemClick(null, null, position, 0);
            }
        };

        public View getView(int position, View convertView, ViewGroup parent) {
            // The flexbox RecyclerView and its chip adapter are created only when a row is first
            // inflated. Recycled rows keep them, and each bind just replaces the chips through
            // setItems.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.row_realtime_workouts_new, parent, false);

                RecyclerView recyclerView = convertView.findViewById(R.id.RowQDQPlannerDetailRecyclerView);
                FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(RealtimeWorkoutsActivity.this);
                flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
                flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
                recyclerView.setLayoutManager(flexboxLayoutManager);
                QDQPlannerRowDetailAdapter adapter = new QDQPlannerRowDetailAdapter(RealtimeWorkoutsActivity.this,
                        new ArrayList<QDQPlannerRowDetail>());
                adapter.setHasStableIds(true);
                recyclerView.setAdapter(adapter);
                recyclerView.setHasFixedSize(true);
                recyclerView.setEnabled(false);
            }

            RealTimeWorkout workout = this.workouts.get(position);

            View completed = convertView.findViewById(R.id.RowQDQPlannerCompletedView);

            ObjectButton viewButton = convertView.findViewById(R.id.RowQDQPlannerClick);
            // Holds the row's list position (the row index, plus one when there is a header), as
            // onItemClick takes one off only when getHeader() is non-zero.
            viewButton.object1 = position + (getHeader() != 0 ? 1 : 0);
            viewButton.setOnClickListener(clickListener);

            TextView title = convertView.findViewById(R.id.RowQDQPlannerTitle);
            // The title, trainer image and name are reset before filling because convertView may
            // still hold another workout's values. This matters when the workout is null or has no
            // matching trainer.
            title.setText("");

            View trainerImageContainer = convertView.findViewById(R.id.TrainerImageContainer);
            ImageView trainerImage = convertView.findViewById(R.id.TrainerImage);
            View gymCoverView = convertView.findViewById(R.id.GymCover);
            TextView trainerNameTV = convertView.findViewById(R.id.TrainerName);
            trainerImageContainer.setVisibility(View.VISIBLE);
            gymCoverView.setVisibility(View.GONE);
            trainerNameTV.setText("");
            trainerImage.setImageBitmap(null);


            RecyclerView recyclerView = convertView.findViewById(R.id.RowQDQPlannerDetailRecyclerView);
            List<QDQPlannerRowDetail> detailItems = new ArrayList<>();

            if (workout != null) {
                // INVISIBLE keeps the mark's space in the row, so titles line up whether or not a
                // workout is completed.
                completed.setVisibility(DataManager.getSharedInstance(RealtimeWorkoutsActivity.this).completedWorkouts.contains(workout.getId()) ? View.VISIBLE : View.INVISIBLE);
                title.setText(workout.getName());
                String timeString = UserInterfaceUtils.prettyTimeString((workout.time * 60), false, "d", "hr", "min", "s", true, false, " ");

                detailItems.add(new QDQPlannerRowDetail("With " + (workout.getTrainer() != null ? workout.getTrainer().name : "")));

                if(workout.time > 0)
                    detailItems.add(new QDQPlannerRowDetail(timeString));

                // Equipment
                if (workout.getEquipmentIds() != null && !workout.getEquipmentIds().isEmpty() && !(workout.getEquipmentIds().size() == 1 && "60243".equals(workout.getEquipmentIds().get(0)))) {
                    detailItems.add(new QDQPlannerRowDetail("", "equipment"));
                }


                IDNameObject trainerObj = workout.getTrainer();
                if (trainerObj != null) {
                    // The trainer image and name come from the full Trainer record in DataManager.
                    // When no record matches the id, the blanks set above stay.
                    Trainer realTrainer = DataManager.getSharedInstance(RealtimeWorkoutsActivity.this).getTrainer(trainerObj.id);
                    if (realTrainer != null) {
                        UserInterfaceUtils.safeSetImage(RealtimeWorkoutsActivity.this, trainerImage, realTrainer.imageUrl);
                        trainerNameTV.setText(realTrainer.name);

                    }
                }

                // Adds a "Downloaded" chip when DataManager reports a download for the workout's
                // HLS URL.
                if(DataManager.getSharedInstance(RealtimeWorkoutsActivity.this).hasDownload(RealtimeWorkoutsActivity.this, workout.getVideoHlsUrl())) {
                    detailItems.add(new QDQPlannerRowDetail("Downloaded"));
                }

            }

            ((QDQPlannerRowDetailAdapter)recyclerView.getAdapter()).setItems(detailItems);
            return convertView;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

    }

    @Override
    public void synced() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                workoutsAdapter.notifyDataSetChanged();
            }
        });
    }
}
