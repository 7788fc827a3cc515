/*
 * Shows one trainer's header (name, subtitle, image and an HTML bio) above a paged list of that
 * trainer's real-time workouts, which can be filtered by category. Each onResume fills the header,
 * requests the trainer's details, resets to page 1 and requests workouts. Both requests run on
 * worker threads and hand their JSON back through runOnUiThread to completeLoadTrainerDetails and
 * completeLoadItems. Scrolling to the bottom bumps currentPage and calls loadItems again;
 * completeLoadItems replaces the list for page 1 or appends for later pages, then passes a copy to
 * the adapter.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.RealtimeWorkoutCategory;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.DataSyncManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainerFullListActivity extends BaseNavBarActivity implements DataSyncManagerDelegate {

    private static RealTimeWorkout downloadingRTW = null;

    private Trainer trainer;
    private IDNameObject trainerToLoad;
    private TextView trainerName;
    private TextView subtitle;
    private ImageView trainerImage;
    private WebView text;

    private ProgressBar downloadProgress;
    private TextView downloadProgressLabel;

    private double downloadPercent = 0;

    private boolean showingDownloaded;
    private boolean showingFavourites;

    private int showEquipment = -1;
    private int animateShowEquipment = -1;

    private EditText categoryEditText;
    private RealtimeWorkoutCategory category;

    private TrainerFullListAdapter adapter;
    /**
     * The activity's own result list: page 1 replaces it and later pages append to it, while the
     * adapter only ever sees a copy passed through setWorkouts.
     */
    protected List<RealTimeWorkout> workouts = new ArrayList<>();

    protected View loadMoreView;
    /**
     * 1-based page of the latest request; reset to 1 on resume and on a category change, and
     * compared against returned pages to drop stale results.
     */
    protected int currentPage = 1;
    /**
     * Set by a code 4 response, by an empty later page, or in favourites/downloaded mode; while
     * true, reaching the bottom of the list requests nothing.
     */
    protected boolean hasNoMoreToLoad = false;
    protected boolean loadingMore = false;
    private ListView listView;

    private static TrainerFullListActivity CURRENT_ACTIVITY_OBJECT;


    // ExoPlayer cache kept in the app's cache directory.
    public static SimpleCache cache = null;
    /**
     * Created on the first call and reused for the rest of the process; NoOpCacheEvictor never
     * evicts, so this cache does not trim the directory.
     */
    public static SimpleCache getCache(Context ctx) {
        if(cache == null) {
            cache = new SimpleCache(new File(ctx.getCacheDir(), "exoCache"), new NoOpCacheEvictor());
        }
        return cache;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainer_full_list);

        listView = (ListView) findViewById(R.id.ListView);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_trainer_full_list, null);
        listView.addHeaderView(header);

        // The list has a header view, so ListView positions run one ahead of workouts indexes:
        // tapping the first workout gives 1, which maps to index 0. The header (-1 after the
        // shift) and the footer (workouts.size() after the shift) fail the bounds check and are
        // ignored.
        adapter = new TrainerFullListAdapter(this) {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                position -= 1; // skip the header row

                if(position >= 0 && position < workouts.size()) {
                    RealTimeWorkout workout = workouts.get(position);
                    showRealtimeWorkoutDetail(workout);
                }
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        setupInfiniteScroll();

        // trainer can be absent when only trainerToLoad is passed; completeLoadTrainerDetails then
        // supplies it.
        trainer = (Trainer)getIntent().getSerializableExtra("trainer");
        trainerToLoad = (IDNameObject)getIntent().getSerializableExtra("trainerToLoad");

        trainerName = (TextView) findViewById(R.id.TrainerName);
        subtitle = (TextView) findViewById(R.id.TrainerSubtitle);
        trainerImage = (ImageView)findViewById(R.id.TrainerImage);
        text = (WebView) findViewById(R.id.RecipeText);

        categoryEditText = (EditText) findViewById(R.id.TrainerCategory);

        // category, workout selection could've come from realtime activity
        if(RealtimeWorkoutsActivity.SELECTED_CATEGORY_TO_LOAD != null) {
            category = RealtimeWorkoutsActivity.SELECTED_CATEGORY_TO_LOAD;
            RealtimeWorkoutsActivity.SELECTED_CATEGORY_TO_LOAD = null;
            categoryEditText.setText(category.getName());
        } else if (RealtimeWorkoutsActivity.SELECTED_WORKOUT_TO_SHOW != null) {
            showRealtimeWorkoutDetail(RealtimeWorkoutsActivity.SELECTED_WORKOUT_TO_SHOW);
            RealtimeWorkoutsActivity.SELECTED_WORKOUT_TO_SHOW = null;
        }

        CURRENT_ACTIVITY_OBJECT = this;
    }

    /**
     * Offers the categories from DataManager with an "All" entry (id -1) prepended at index 0. Any
     * pick resets to page 1 and reloads.
     */
    public void chooseCategory(View sender) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Category");

        final List<RealtimeWorkoutCategory> categories = new ArrayList<>();

        for (RealtimeWorkoutCategory category : DataManager.getSharedInstance(this).realTimeCategories) {

            // Example: a trainer listing ids [2, 5] keeps categories 2 and 5 and skips 3; a null
            // or empty trainer list keeps every category.
            if (trainer != null && trainer.realtimeWorkoutCategories != null && !trainer.realtimeWorkoutCategories.isEmpty() && !trainer.realtimeWorkoutCategories.contains(category.getId()))
                continue;

            categories.add(category);

        }

        RealtimeWorkoutCategory anyCategory = new RealtimeWorkoutCategory("-1", "All");
        categories.add(0, anyCategory);

        final String[] options = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++)
            options[i] = categories.get(i).getName();

        builder.setCancelable(false).setSingleChoiceItems(options, -1, null).setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // getCheckedItemPosition is -1 when nothing was checked, and the dialog starts
                // with no selection, so OK alone changes nothing.
                int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (position >= 0 && position < options.length) {
                    category = categories.get(position);
                    categoryEditText.setText(category.getName());
                    // Index 0 is the synthetic All entry: the field still shows its name, but a
                    // null category makes loadItems send no category.
                    if (position == 0)
                        category = null;
                    currentPage = 1;
                    loadItems();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        builder.create().show();

    }

    public void showInstagram(View view) {
        if (trainer == null)
            return;

        if (UserInterfaceUtils.isNotBlank(trainer.instagram)) {
            showUrlWithCustomTabs(trainer.instagram);
        }
    }

    @Override
    public String[] getHelpDetails() {
        return new String[]{"Real Time Challenges", "real_time_challenges"};
    }

    /**
     * Runs on every return to the screen, so the list is refetched from page 1 each time.
     * getVideoWatchHistory gets this activity as its delegate, and synced() redraws rows, which
     * re-read the completed set from DataManager.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setupTrainer();
        loadTrainerDetails();
        currentPage = 1;
        loadItems();

        DataSyncManager.getSharedInstance(this).getVideoWatchHistory(this, this);
        AchievementManager.getSharedInstance(this).checkAndShowWorkouts(this);
    }

    /**
     * Skipped for the "all" trainer and when no trainerToLoad was passed, because the request uses
     * its id. The request runs on a worker thread and the result is applied on the UI thread.
     */
    private void loadTrainerDetails() {
        if ((trainer != null && trainer.all) || trainerToLoad == null)
            return;

        showProgress("Loading...");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = WebService.getInstance().getTrainerDetails(TrainerFullListActivity.this, trainerToLoad.getId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeLoadTrainerDetails(json);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Response code 1 is success: the first entry of the trainers array replaces trainer and
     * refills the header. Any other result, including a null JSON from a failed request, shows a
     * toast and closes the activity.
     */
    private void completeLoadTrainerDetails(JSONObject json) {
        hideProgress();
        boolean success = false;
        if (json != null && json.optInt("responseCode") == 1) {
            success = true;
            // If the activity started with only trainerToLoad, onResume's loadItems returned early
            // on the null trainer, so the first page is requested here; when trainer was passed
            // in, onResume has already requested it.
            boolean loadItemsAfter = trainer == null;
            trainer = new Trainer(json.optJSONArray("trainers").optJSONObject(0));
            setupTrainer();
            if (loadItemsAfter)
                loadItems();

        }

        if (!success) {
            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
            finish();
        }
    }

    /**
     * Fills the header from trainer. For the catch-all trainer the WebView is hidden; otherwise
     * the bio is appended as HTML inside a page that declares font faces from the app's assets.
     */
    private void setupTrainer() {
        if (trainer == null)
            return;

        trainerName.setText(trainer.name);
        subtitle.setText(trainer.subtitle);
        Picasso.with(MyApplication.THIS).load(trainer.imageUrl).into(trainerImage);

        if(trainer.all) {
            text.setVisibility(View.GONE);
            return;
        }

        final String mimeType = "text/html";
        final String encoding = "UTF-8";

        String html = "<html><head><style type='text/css'>" + "" +
                "    @font-face\n" +
                "    {\n" +
                "        font-family: 'Proxima Nova';\n" +
                "        font-weight: normal;\n" +
                "        src: url(\"file:///android_asset/fonts/pn_regular.ttf\");\n" +
                "    }\n" +
                "    @font-face\n" +
                "    {\n" +
                "        font-family: 'Proxima Nova';\n" +
                "        font-weight: bold;\n" +
                "        src: url(\"file:///android_asset/fonts/pn_bold.otf\");\n" +
                "    }\n" +
                "    @font-face\n" +
                "    {\n" +
                "        font-family: 'Proxima Nova';\n" +
                "        font-weight: 900;\n" +
                "        src: url(\"file:///android_asset/fonts/pn_s_bold.otf\");\n" +
                "    }\n" +
                " body { background-color:#f9e5f5; color:#000000; font-size:12pt; font-family: 'Proxima Nova', 'proxima-nova', Avenir; margin:20px; } </style></head><body><div style=\"color:#000000; background-color:#f9e5f5\">";
        html = html + trainer.bio + "</body></html>";

        text.loadDataWithBaseURL(null, html, mimeType, encoding, null);
        // Colour 0 is fully transparent, so the WebView's own background does not cover what lies
        // behind it.
        text.setBackgroundColor(0);
    }

    /**
     * Favourites or downloaded mode shows the local workouts list as it is, with paging turned
     * off. Otherwise nothing is requested until trainer is known.
     */
    private void loadItems() {

        if ((showingFavourites || showingDownloaded)) {
            hasNoMoreToLoad = true;
            adapter.setWorkouts(workouts);
            return;
        }

        if (trainer == null)
            return;

        // Only the first page shows the blocking progress and re-enables paging; later pages rely
        // on the footer spinner.
        if (currentPage == 1) {

            showProgress("Loading...");

            hasNoMoreToLoad = false;
        }

        // Copied to a final local so the worker and completeLoadItems see the page this request
        // was for, even if currentPage changes while it runs.
        final int page = currentPage;

        final String trainerId = trainer.all ? null : trainer.id;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = WebService.getInstance().getRealTimeWorkouts(TrainerFullListActivity.this, page, category, null, trainerId, null, null, null, false, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeLoadItems(json, page);
                    }
                });
            }
        });
        thread.start();

    }

    private void scrollToTop() {
        try {
            listView.setSelection(0);
        } catch (Exception e) {
        }
    }

    /**
     * The footer holds a progress bar that is shown only while a further page loads.
     */
    private void setupInfiniteScroll() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View footer = inflater.inflate(R.layout.footer_listview_loadmore, null);
        loadMoreView = footer.findViewById(R.id.progressBar);
        loadMoreView.setVisibility(View.GONE);
        listView.addFooterView(footer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // adapter.getCount() excludes the header and footer, while list positions
                    // include the header. With 10 workouts the list holds header 0, rows 1-10 and
                    // footer 11, so the check passes once position 9 (the ninth workout) is
                    // visible when scrolling stops.
                    if (listView.getLastVisiblePosition() >= adapter.getCount() - 1 && !hasNoMoreToLoad && !loadingMore) {
                        // It is scrolled all the way down here
                        loadMoreView.setVisibility(View.VISIBLE);
                        loadMoreItems();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * loadingMore is set before the request so the scroll check skips further loads until
     * completeLoadItems clears it.
     */
    private void loadMoreItems() {
        loadingMore = true;
        currentPage++;
        loadItems();
    }

    /**
     * Always hides both spinners and clears loadingMore, even for results that are dropped next; a
     * null result from a failed request leaves the list unchanged.
     */
    private void completeLoadItems(JSONObject json, int page) {

        hideProgress();

        loadingMore = false;
        loadMoreView.setVisibility(View.GONE);
        // A later page of a list that has since been reloaded is dropped.
        if (page > 1 && page != currentPage) {
            // Example: page 3 is in flight when a category change resets currentPage to 1; when
            // page 3 arrives, 3 != 1 and it is discarded. Page 1 results always pass.
            return;
        }

        if (json != null) {

            List<RealTimeWorkout> itemsToAdd = new ArrayList<RealTimeWorkout>();

            // Code 1 carries a workouts array; an entry that fails to parse is logged and skipped,
            // so the remaining entries still show.
            if (json.optInt("responseCode") == 1) {

                JSONArray array = json.optJSONArray("realtime_workouts");

                for (int i = 0; i < array.length(); i++) {

                    try {

                        JSONObject item = array.getJSONObject(i);
                        RealTimeWorkout newItem = new RealTimeWorkout(item);
                        itemsToAdd.add(newItem);

                    } catch (Exception exe) {

                        exe.printStackTrace();
                    }
                }

            } else if (json.optInt("responseCode") == 4) {

                // Code 4 stops paging; on the first page it also tells the user that the list is
                // empty.
                hasNoMoreToLoad = true;

                if (page == 1) {
                    UserInterfaceUtils.showToastMessage(this, "No workouts found.");
                }

            }

            // Page 1 replaces the list, so a response code other than 1 leaves it empty here;
            // later pages append.
            if (page == 1) {

                workouts = itemsToAdd;
                adapter.setWorkouts(workouts);
            } else {

                workouts.addAll(itemsToAdd);
                adapter.setWorkouts(workouts);

                // A later page that adds nothing, e.g. page 4 returning an empty array, ends
                // paging.
                if (itemsToAdd.size() == 0) {

                    hasNoMoreToLoad = true;
                }
            }
        }
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav1Button;
    }


    /**
     * Positions here are adapter positions, with no header offset. The adapter keeps its own copy
     * of the workouts, so appends to the activity's list show only after the next setWorkouts.
     */
    public class TrainerFullListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        protected List<RealTimeWorkout> workouts = new ArrayList<RealTimeWorkout>();
        protected LayoutInflater inflater;

        public TrainerFullListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return workouts.size();
        }

        @Override
        public Object getItem(int position) {
            return workouts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setWorkouts(List<RealTimeWorkout> workouts) {
            this.workouts = new ArrayList<>(workouts);
            this.notifyDataSetChanged();
        }

        public void addWorkouts(List<RealTimeWorkout> workouts) {
            this.workouts.addAll(workouts);
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_trainer_full_list_workout, parent, false);
            }

            RealTimeWorkout item = workouts.get(position);

            TextView title = (TextView) convertView.findViewById(R.id.RowTrainerFullListTitle);
            title.setText(item.getName());

            TextView subtitle = (TextView)convertView.findViewById(R.id.RowTrainerFullListSubtitle);
            // Cleared first because a recycled row would otherwise keep the previous workout's
            // trainer name.
            subtitle.setText("");
            if(item.getTrainer() != null) subtitle.setText(item.getTrainer().getName());
            subtitle.setTag(position);

            View completedDot = convertView.findViewById(R.id.RowTrainerFullListCompleted);
            // The dot shows when the workout id is in DataManager's completedWorkouts; INVISIBLE
            // rather than GONE keeps its space in the row.
            completedDot.setVisibility(DataManager.getSharedInstance(MyApplication.THIS).completedWorkouts.contains(item.getId()) ? View.VISIBLE : View.INVISIBLE);
            completedDot.setTag(position);

            return convertView;
        }

        /**
         * Left empty; the activity registers its anonymous subclass, whose override handles taps.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

        /**
         * Reads the row position from the view tag, toggles that workout by id in DataManager, and
         * redraws the rows.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                RealTimeWorkout workout = workouts.get(position);
                DataManager.getSharedInstance(TrainerFullListActivity.this).toggleRealtimeWorkout(TrainerFullListActivity.this, workout.getId());
                notifyDataSetChanged();
            }
        };

        private View.OnClickListener viewTrainerListenerOld = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                RealTimeWorkout workout = workouts.get(position);
                if (workout.getTrainer() == null)
                    return;

                Intent intent = new Intent(TrainerFullListActivity.this, TrainerFullListActivity.class);
                intent.putExtra("trainerToLoad", workout.getTrainer());
                startActivity(intent);
            }
        };
    }

    @Override
    public void synced() {
        // Posted to the UI thread so the adapter is touched only there, whatever thread calls
        // synced.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
