/*
 * Shows a week-based workout planner. A horizontal strip lists every day from the week before the
 * current one through the week after it. Below it, a list shows either the server's scheduled
 * real-time workouts for the chosen day or the user's own diary entries for that day, depending on
 * which of the two toggle buttons is selected. setupDates builds the Monday of each week.
 * chooseDay then stores the chosen week and day, loads that week's diary entry, refreshes the
 * strip, fetches the week's workouts when the week changes, and filters them down to the chosen
 * day. Network work runs on plain threads and returns its results through runOnUiThread. The
 * selected week, the selected day and several flags are static, so they are shared with
 * ScheduleActivity and RealtimeWorkoutsActivity and outlive one activity instance; dates must be
 * filled before anything reads it by selectedWeekIndex.
 */
package com.aldevia.qdq.activities.qdqplanner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsActivity;
import com.aldevia.qdq.activities.fitness.WorkoutDayActivity;
import com.aldevia.qdq.activities.nutrition.NutritionDayAdapter;
import com.aldevia.qdq.activities.ondemandplans.EditOnDemandPlanPopupDialog;
import com.aldevia.qdq.activities.ondemandplans.SelectGymPlanPopupDialog;
import com.aldevia.qdq.activities.ondemandplans.SelectOnDemandPlanPopupDialog;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.model.PlanSubscription;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerDiaryEntry;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryDay;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryItem;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.DataSyncManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;
import com.aldevia.qdq.views.ObjectButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QDQPlannerActivity extends BaseNavBarActivity implements DataSyncManagerDelegate {

    /**
     * Day names with Monday at index 0, matching the dayIndex numbering used throughout the
     * activity.
     */
    public static String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    public static boolean SHOW_LOCAL_TIME_ON_SCHEDULE = true;

    /**
     * One-shot request, checked in onResume, to open on the user's own planner instead of the
     * default workout list; it is cleared once acted on.
     */
    public static boolean SHOW_PLANNER = false;

    /**
     * When set, the next onResume skips posting the planner and the achievement check; onResume
     * then clears it again.
     */
    public static boolean SHOWING_ADD_POPUP=false;

    private View addButton;
    private Button qdqPlannerButton, myPlannerButton;
    private ListView listView;

    /**
     * Index into dates, so 0 is the week START_WEEK weeks from now. It is static, so the selection
     * survives a new activity instance and is read by the add screens.
     */
    public static int selectedWeekIndex = 0;
    public static int dayIndex;
    /**
     * Only while this is true do onCreate and setupDates overwrite the stored day and week with
     * today's values; myOnGlobalLayout sets it to false after the first layout, so later instances
     * keep the user's last choice.
     */
    public static boolean NEEDS_TO_SET_SELECTED_WEEK_INDEX = true;

    public QDQPlannerDiaryEntry diaryEntry;
    public QDQPlannerAdapter adapter;

    private NutritionDayAdapter daysAdapter;
    private RecyclerView daysRecyclerView;

    private List<RealTimeWorkout> workouts = new ArrayList<>();
    private List<Date> dates = new ArrayList<>();
    /**
     * Counts requests made by loadRealtimeWorkouts; only the reply whose number still matches is
     * applied.
     */
    private int loadGeneration = 0;
    private SimpleDateFormat formatter1 = UserInterfaceUtils.getSimpleDateFormat("MMM dd");
    private SimpleDateFormat formatter2 = UserInterfaceUtils.getSimpleDateFormat("dd");

    /**
     * Week offsets relative to the current week, with the end excluded: -1 to 2 yields last week,
     * this week and next week.
     */
    private int START_WEEK = -1;
    private int END_WEEK = 2;

    private View addEntryContainer;

    /**
     * Builds the views and both adapters, then fills dates before the first setTableData, because
     * setTableData and loadRealtimeWorkouts both index dates by selectedWeekIndex.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qdq_planner);

        listView = findViewById(R.id.QDQPlannerList);
        UserInterfaceUtils.disableAutofill(listView);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header and footer shift list positions by one, which is why the click handler and
        // the row buttons adjust positions.
        View header = inflater.inflate(R.layout.header_qdq_planner, null);
        listView.addHeaderView(header);

        View footer = inflater.inflate(R.layout.footer_150, null);
        listView.addFooterView(footer);

        // The list click logic lives in this subclass because it needs the activity's toggle state
        // and diary entry; the base adapter's onItemClick does nothing.
        adapter = new QDQPlannerAdapter(this) {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // The list has a header row, so shift back to the data index
                pos = pos - 1;

                RealTimeWorkout clickedWorkout = null;

                // In the user's planner, the tapped entry is first recorded as completed through
                // DataManager, whatever kind of entry it is; only then is it opened.
                if (myPlannerButton.isSelected()) {

                    QDQPlannerEntryDay entryDay = diaryEntry.getDays().get(dayIndex);

                    // Position 0 on an empty day is the placeholder "Rest Day" row counted by
                    // getCount, so it lands here and does nothing.
                    if (pos < 0 || pos >= entryDay.getEntries().size()) {

                        return;
                    }

                    QDQPlannerEntryItem entry = entryDay.getEntries().get(pos);

                    DataManager.getSharedInstance(QDQPlannerActivity.this).completeDiaryEntry(QDQPlannerActivity.this, entry.getIdString(QDQPlannerActivity.this.diaryEntry));

                    if (entry.realTimeWorkout != null) {

                        clickedWorkout = entry.realTimeWorkout;

                    } else {

                        // An entry with no real-time workout may instead describe a gym-plan day;
                        // WorkoutDayActivity is opened only when that plan resolves to a specific
                        // day.
                        if (entry.getSearchModel(QDQPlannerActivity.this) != null) {

                            SearchOptions searchModel = entry.getSearchModel(QDQPlannerActivity.this);

                            if (searchModel.day != null) {

                                Intent intent = new Intent(QDQPlannerActivity.this, WorkoutDayActivity.class);
                                intent.putExtra("category",searchModel.category);
                                intent.putExtra("programme", searchModel.category.phases.get(0));
                                intent.putExtra("week",searchModel.week);
                                intent.putExtra("day", searchModel.day);
                                intent.putExtra("selectedDayIndex",searchModel.week.getDayIndex(searchModel.day));
                                // Both indexes are looked up from the plan's own week and
                                // programme, so the opened screen starts on the same week and day
                                // as the entry.
                                intent.putExtra("selectedWeekIndex",searchModel.programme.getWeekIndex(searchModel.week));
                                startActivity(intent);
                            }
                        }
                    }

                } else {

                    // In workout-list mode, positions map directly onto the day's filtered
                    // workouts.
                    if (pos < 0 || pos >= adapter.filteredWorkouts.size()) {
                        return;
                    }

                    clickedWorkout = adapter.filteredWorkouts.get(pos);
                }

                if (clickedWorkout != null) {

                    long startDate = clickedWorkout.getDatePosted();
                    long currentDate = System.currentTimeMillis();

                    showRealtimeWorkoutDetail(clickedWorkout);
                }

            }
        };

        addButton=findViewById(R.id.QDQPlannerAddButton);

        qdqPlannerButton = findViewById(R.id.QDQPlannerButton);
        myPlannerButton = findViewById(R.id.MyPlannerButton);

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // Today's weekday is computed only on the first run, so a day picked earlier survives
        // re-creation of the activity.
        if (NEEDS_TO_SET_SELECTED_WEEK_INDEX) {
            // Calendar.DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so Monday maps to 0,
            // Saturday to 5 and Sunday to 6. The clamps keep the result within 0..6.
            dayIndex = Math.max(0, (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7);
            dayIndex = Math.min(dayIndex, 6);
        }

        daysRecyclerView = findViewById(R.id.QDQPlannerDays);

        // The strip adapter reports taps as a week index and a day index, and both go straight to
        // chooseDay.
        daysAdapter = new NutritionDayAdapter(this, new ArrayList<>(), START_WEEK) {

            @Override
            protected void showDate(Date date, int weekIndex, int dayIndex) {

                chooseDay(weekIndex, dayIndex);

            }
        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        daysRecyclerView.setLayoutManager(layoutManager);
        daysRecyclerView.setAdapter(daysAdapter);
        setupDates();

        setTableData();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        addEntryContainer = findViewById(R.id.AddEntryContainer);

        // Called with the current indexes, so the week does not change and no extra fetch starts
        // here; loadRealtimeWorkouts below does the first fetch.
        chooseDay(selectedWeekIndex, dayIndex);

        // The activity always opens on the workout list; onResume switches to the user's planner
        // if SHOW_PLANNER asks for it.
        showQDQPlanner(qdqPlannerButton);

        loadRealtimeWorkouts();

        View content = findViewById(R.id.Content);

        // The strip can only be scrolled to the selected day once its width is known, so this
        // waits for the first layout.
        content.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so that the centring scroll runs once, not
                    // on every later layout pass.
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    myOnGlobalLayout();
                }
            }
        );
    }

    /**
     * Fetches the selected week's workouts on a background thread and hands the result back on the
     * UI thread. The week is read when the thread is started, on the UI thread.
     */
    private void loadRealtimeWorkouts() {

        final Date weekDate = dates.get(selectedWeekIndex);
        // Each call takes a new number. If the week is switched twice quickly, requests 1 and 2
        // are in flight; when reply 1 arrives, loadGeneration is already 2, so it is dropped.
        final int generation = ++loadGeneration;

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                WebService webService = WebService.getInstance();
                // This network call runs off the UI thread; only the JSON result is passed back.
                final JSONObject results = webService.getWeeklyRealTimeWorkouts(QDQPlannerActivity.this, weekDate, 1, null, null, null);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A reply for a week that is no longer selected is dropped.
                        if (generation != loadGeneration) {
                            return;
                        }
                        QDQPlannerActivity.this.completeLoadRealtimeWorkout(results);
                    }
                });
            }
        });

        t.start();
    }

    /**
     * On a null result the old workout list is kept. On a response code other than 1, the list is
     * replaced by an empty one. Entries that fail to parse are skipped one by one, and the rest
     * are still shown.
     */
    private void completeLoadRealtimeWorkout(JSONObject results) {
        hideProgress();

        if (results != null) {

            List<RealTimeWorkout> newWorkouts = new ArrayList<>();

            if (results.optInt("responseCode") == 1) {

                JSONArray workoutArray = results.optJSONArray("realtime_workouts");

                for (int i = 0; i < workoutArray.length(); i++) {

                    try {

                        JSONObject workoutData = workoutArray.getJSONObject(i);
                        newWorkouts.add(new RealTimeWorkout(workoutData));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            this.workouts = newWorkouts;

            // Filtering again applies the new list to the chosen day and redraws the rows.
            adapter.setupWeek();
        }
    }

    /**
     * Rebuilds the list of Mondays, one per week offset from START_WEEK up to but not including
     * END_WEEK. With -1 and 2 the offsets are -1, 0 and 1: each is today shifted by whole weeks,
     * then snapped to its Monday.
     */
    private void setupDates() {

        int NUM_DAYS = 7;

        this.dates = new ArrayList<>();

        int day = START_WEEK;

        for (int i = day; i < END_WEEK; i++) {

            Date date = new Date();
            long time = date.getTime() + i * NUM_DAYS * 24l * 3600l * 1000;
            date.setTime(time);
            Date monday = UserInterfaceUtils.getMondayOfWeek(date);
            dates.add(monday);
        }

        if (NEEDS_TO_SET_SELECTED_WEEK_INDEX) {

            // Selects the current week, which sits at index -START_WEEK; with START_WEEK -1 that
            // is index 1. Math.max keeps it at 0 if START_WEEK is ever zero or positive.
            selectedWeekIndex = Math.max(0, START_WEEK * -1);
        }

        daysAdapter.setItems(dates, selectedWeekIndex, dayIndex);
    }

    /**
     * The previous week is captured before the static field is overwritten, so a week change can
     * be detected and the new week's workouts fetched.
     */
    private void chooseDay(int weekIndex, int dayIndex) {
        final int prevSelectedWeekIndex = selectedWeekIndex;

        selectedWeekIndex = weekIndex;
        this.dayIndex = dayIndex;

        // Must come after the index update, because setTableData reads dates at the new
        // selectedWeekIndex to pick the diary entry.
        setTableData();
        daysAdapter.setItems(dates, weekIndex, dayIndex);

        if (prevSelectedWeekIndex != weekIndex) {

            loadRealtimeWorkouts();
        }

        // This runs right away, before any fetch replies, so after a week change the filter first
        // runs over the list loaded for the previous week until the new reply replaces it.
        adapter.setupWeek();
    }

    /**
     * Looks up the diary entry for the selected week, creating it if needed. The key is that
     * week's Monday formatted with DataManager.WEEK_FORMATTER, so all seven days of a week share
     * one entry.
     */
    private void setTableData() {

        Date date = dates.get(selectedWeekIndex);

        String dateString = DataManager.WEEK_FORMATTER.format(date);

        diaryEntry = DataManager.getSharedInstance(this).getOrCreateQDQPlannerDiaryEntry(this, dateString);

        adapter.notifyDataSetChanged();
    }

    /**
     * Dates and the diary entry are rebuilt on every return to the screen, so a change of day
     * while paused, or entries added from another screen, are picked up.
     */
    protected void onResume() {
        super.onResume();

        DataManager.getSharedInstance(this).updateTrainers(this);

        adapter.notifyDataSetChanged();
        setupDates();

        setTableData();

        if (!SHOWING_ADD_POPUP) {

            // Skipped when coming back from an add popup, so the post and the achievement check do
            // not run again just because a dialog closed.
            updatePlanner();

            AchievementManager.getSharedInstance(this).checkAndShowAllWorkouts(this);

        }

        DataSyncManager.getSharedInstance(this).getVideoWatchHistory(this, this);
        SHOWING_ADD_POPUP=false;

        DataManager.getSharedInstance(this).updateOnDemandPlans(this);

        if (SHOW_PLANNER) {

            SHOW_PLANNER = false;

            showMyPlanner(null);
        }
    }

    /**
     * The progress indicator is shown only when postWorkoutPlanner returns true; synced, the
     * delegate callback, hides it again.
     */
    public void updatePlanner() {
        boolean result = DataSyncManager.getSharedInstance(this).postWorkoutPlanner(this, this);

        if (result) {
            showProgress("Updating...");
        }
    }

    /**
     * Scrolls the strip so the selected day sits in the middle. The formula treats each week as
     * having 40 dip in front of it and each day as 60 dip wide. Example: week 1, day 2 and a strip
     * 360 dip wide give 2·40 + (2+7+0.5)·60 − 180 = 470 dip.
     */
    protected void myOnGlobalLayout() {
        super.myOnGlobalLayout();

        // Centre the selected day in the day strip
        final double scrollAmount = ((selectedWeekIndex + 1) * 40.0) + ((dayIndex + (7 * selectedWeekIndex)) + 0.5) * 60.0 - (convertPixtoDip(daysRecyclerView.getWidth()) / 2.0);

        int delay = 0;

        daysRecyclerView.postDelayed(new Runnable() {

            @Override
            public void run() {

                daysRecyclerView.smoothScrollBy(convertDiptoPix((int) scrollAmount), 0);
            }
        }, delay);

        // After the first layout, later instances keep the user's chosen week and day instead of
        // resetting them to today.
        NEEDS_TO_SET_SELECTED_WEEK_INDEX = false;
    }

    protected ImageButton getButtonToHighlight() {

        return this.nav3Button;
    }


    /**
     * The toggle buttons' selected state is what the adapter reads in getCount and getView, so it
     * must be set before the list is refreshed.
     */
    public void showQDQPlanner(View view) {
        qdqPlannerButton.setSelected(true);
        myPlannerButton.setSelected(false);

        qdqPlannerButton.setBackgroundResource(R.drawable.rounded_5_white);
        myPlannerButton.setBackground(null);
        qdqPlannerButton.setTextColor(getResources().getColor(R.color.qdqPink));
        myPlannerButton.setTextColor(Color.WHITE);

        adapter.notifyDataSetChanged();

        // Adding entries only applies to the user's own planner, so the add button is hidden in
        // the workout list.
        addButton.setVisibility(View.GONE);
    }


    public void showMyPlanner(View view) {

        qdqPlannerButton.setSelected(false);
        myPlannerButton.setSelected(true);

        qdqPlannerButton.setBackground(null);
        myPlannerButton.setBackgroundResource(R.drawable.rounded_5_white);

        qdqPlannerButton.setTextColor(Color.WHITE);
        myPlannerButton.setTextColor(getResources().getColor(R.color.qdqPink));

        adapter.notifyDataSetChanged();

        addButton.setVisibility(View.VISIBLE);
    }

    public void addEntry(View view) {
        addEntryContainer.setVisibility(View.VISIBLE);
    }

    public void closeAddEntry(View view) {
        addEntryContainer.setVisibility(View.GONE);
    }

    /**
     * RealtimeWorkoutsActivity gets the target day, the diary entry and this activity through its
     * static fields, which must be set before it starts.
     */
    public void addFromLibrary(View view) {
        closeAddEntry(null);

        Intent intent = new Intent(this, RealtimeWorkoutsActivity.class);
        RealtimeWorkoutsActivity.addingToDayIndex = dayIndex;
        RealtimeWorkoutsActivity.diaryEntry = diaryEntry;
        RealtimeWorkoutsActivity.qdqPlannerActivity = this;

        startActivity(intent);
    }

    public void addFromOnDemand(View view) {

        closeAddEntry(null);

        // The window background is cleared to transparent and a blur is requested behind the
        // dialog; the same setup is used for the other popups below.
        SelectOnDemandPlanPopupDialog alert = new SelectOnDemandPlanPopupDialog(this);
        alert.getWindow().setBackgroundDrawable(null);
        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        alert.show();

    }

    public void addFromSchedule(View view) {

        closeAddEntry(null);

        // ScheduleActivity also receives its state through static fields: the day being added to,
        // the current selection, the diary entry and this activity.
        ScheduleActivity.addingToDayIndex = dayIndex;
        ScheduleActivity.dayIndex = dayIndex;
        ScheduleActivity.selectedWeekIndex = selectedWeekIndex;
        ScheduleActivity.diaryEntry = diaryEntry;
        ScheduleActivity.qdqPlannerActivity = this;

        Intent intent = new Intent(this, ScheduleActivity.class);

        startActivity(intent);
    }

    public void addFromGymPlan(View view) {

        // The workout data is refreshed before the gym-plan picker opens.
        DataManager.getSharedInstance(this).updateWorkouts(this);

        closeAddEntry(null);

        SelectGymPlanPopupDialog alert = new SelectGymPlanPopupDialog(this);
        alert.getWindow().setBackgroundDrawable(null);
        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        alert.show();
    }

    public String[] getHelpDetails() {
        return new String[]{"Meals", "meals"};
    }

    /**
     * A DataSyncManagerDelegate callback. It hops onto the UI thread before touching views, then
     * hides the progress and rebuilds the dates and the diary entry from the synced data.
     */
    public void synced() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                hideProgress();

                adapter.notifyDataSetChanged();

                setupDates();

                setTableData();
            }
        });
    }

    /**
     * Returns the Monday of the selected week plus dayIndex whole days. Example: dayIndex 3 adds
     * 3·86,400,000 ms, which gives Thursday at the same time of day as that Monday.
     */
    public Date getCurrentDate() {

        Date date = dates.get(selectedWeekIndex);
        long time = date.getTime();

        time = time + (dayIndex * 24 * 3600 * 1000L);

        return new Date(time);
    }

    /**
     * Drives the main list in both modes. getCount, getItem and getView all branch on
     * myPlannerButton.isSelected() and read the activity's diaryEntry, dayIndex and workouts
     * directly.
     */
    public class QDQPlannerAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
        private Context context;
        protected LayoutInflater inflater;
        private SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy", false);
        protected List<RealTimeWorkout> filteredWorkouts = new ArrayList<>();
        private SimpleDateFormat dayFormatter = UserInterfaceUtils.getSimpleDateFormat("EEEE");

        /**
         * Row taps are passed on to the overridden onItemClick. The null view arguments are fine
         * there, because it uses only the position.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int position = (int)((ObjectButton) view).object1;

                QDQPlannerAdapter.this.onItemClick(null, null, position, 0);
            }
        };

        /**
         * The position and the day's entry list are captured when the button is tapped. On
         * confirmation the entry is removed, the day's synced flag is cleared, and the diaries are
         * saved with this activity as the delegate.
         */
        private View.OnClickListener deleteListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final int position = (int) ((ObjectButton) view).object1;

                final QDQPlannerEntryDay item = QDQPlannerActivity.this.diaryEntry.getDays().get(dayIndex);

                AlertDialog.Builder builder = new AlertDialog.Builder(QDQPlannerActivity.this);
                builder.setTitle("Are you sure you want to remove this entry?");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        item.synced = false;

                        item.getEntries().remove(position);

                        DataManager.getSharedInstance(QDQPlannerActivity.this).saveQDQPlannerDiaries(QDQPlannerActivity.this, true,QDQPlannerActivity.this);

                        notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };

        /**
         * Offered only on subscription rows, which getView sets up that way. Both choices act on
         * the whole programme behind the entry, not on the single entry.
         */
        private View.OnClickListener editListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int position = (int)((ObjectButton) view).object1;

                QDQPlannerEntryDay entryDay = QDQPlannerActivity.this.diaryEntry.getDays().get(dayIndex);
                final QDQPlannerEntryItem entry = entryDay.entries.get(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(QDQPlannerActivity.this);
                builder.setTitle("What would you like to do?");

                builder.setPositiveButton("Edit entire programme", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        editOnDemand(entry);

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Delete entire programme", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        deleteOnDemand(entry);

                        dialog.dismiss();
                    }
                });

                builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

        };

        public QDQPlannerAdapter(Context context) {
            this.context = context;

            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the workouts whose posting time falls in the half-open 24-hour window that starts
         * at the chosen day. Example: with Monday at time T and dayIndex 2, the window runs from
         * T+172,800,000 to T+259,200,000 ms.
         */
        public void setupWeek() {

            long time = dates.get(selectedWeekIndex).getTime();
            time = time + (dayIndex * 24 * 3600 * 1000);

            long endTime = time + 24 * 3600 * 1000;

            filteredWorkouts.clear();

            for (RealTimeWorkout workout : workouts) {

                long datePosted = workout.getDatePosted();

                if (datePosted >= time && datePosted < endTime) {

                    filteredWorkouts.add(workout);
                }
            }

            notifyDataSetChanged();
        }

        /**
         * In the user's planner an empty day still counts as one row; getView fills it with the
         * rest-day text instead of reading an entry.
         */
        public int getCount() {
            if (myPlannerButton.isSelected()) {
                // Always show at least one row so an empty day shows "Rest Day"
                return Math.max(1, diaryEntry.getDays().get(dayIndex).getEntries().size());
            }

            return filteredWorkouts.size();
        }

        public Object getItem(int i) {

            if (myPlannerButton.isSelected()) {

                QDQPlannerEntryDay day = diaryEntry.getDays().get(dayIndex);

                return day.getEntries().get(i);
            }

            return filteredWorkouts.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled, so every tag, text, image and button visibility is reset on each call
         * before being filled for this position.
         */
        public View getView(int pos, View convertView, ViewGroup viewGroup) {

            QDQPlannerEntryDay day = diaryEntry.getDays().get(dayIndex);

            View vi = convertView;

            if (vi == null) {

                vi = inflater.inflate(R.layout.row_qdq_planner, viewGroup, false);

                RecyclerView detailRecyclerView = vi.findViewById(R.id.RowQDQPlannerDetailRecyclerView);

                FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(QDQPlannerActivity.this);
                flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
                flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);

                detailRecyclerView.setLayoutManager(flexboxLayoutManager);
                // This local adapter hides the outer field's name only inside this block; it is
                // created just once per inflated row and found again later through
                // recyclerView.getAdapter().
                QDQPlannerRowDetailAdapter adapter = new QDQPlannerRowDetailAdapter(QDQPlannerActivity.this, new ArrayList<QDQPlannerRowDetail>());
                adapter.setHasStableIds(true);
                detailRecyclerView.setAdapter(adapter);
                detailRecyclerView.setHasFixedSize(true);
                detailRecyclerView.setEnabled(false);

            }

            vi.findViewById(R.id.LiveNowTag).setVisibility(View.GONE);
            vi.findViewById(R.id.OnDemandTag).setVisibility(View.GONE);

            View completedView = (View)vi.findViewById(R.id.RowQDQPlannerCompletedView);

            // The click handler subtracts one for the list header, so pass the list position
            ObjectButton clickButton = (ObjectButton) vi.findViewById(R.id.RowQDQPlannerClick);
            clickButton.object1 = pos + 1;
            clickButton.setOnClickListener(clickListener);

            ObjectButton editButton = (ObjectButton) vi.findViewById(R.id.RowQDQPlannerEdit);
            // Unlike the click button, edit and delete carry the raw data index, because their
            // listeners index the day's entries directly.
            editButton.object1 = pos;
            editButton.setOnClickListener(editListener);

            ObjectButton deleteButton = (ObjectButton) vi.findViewById(R.id.RowQDQPlannerDelete);
            deleteButton.object1 = pos;
            deleteButton.setOnClickListener(deleteListener);

            TextView titleTextView = vi.findViewById(R.id.RowQDQPlannerTitle);
            titleTextView.setText("");

            View trainerImageContainer = vi.findViewById(R.id.TrainerImageContainer);
            ImageView trainerImageView = vi.findViewById(R.id.TrainerImage);

            View gymCover = vi.findViewById(R.id.GymCover);

            TextView trainerNameTextView = vi.findViewById(R.id.TrainerName);

            trainerImageContainer.setVisibility(View.VISIBLE);
            gymCover.setVisibility(View.GONE);
            trainerNameTextView.setText("");
            trainerImageView.setImageBitmap(null);

            RecyclerView recyclerView = vi.findViewById(R.id.RowQDQPlannerDetailRecyclerView);

            List<QDQPlannerRowDetail> details = new ArrayList<>();

            RealTimeWorkout workout = null;
            String startTime = null;
            Boolean completed = null;
            SearchOptions searchOptions = null;

            if (QDQPlannerActivity.this.myPlannerButton.isSelected()) {

                QDQPlannerEntryDay entryDay = diaryEntry.getDays().get(dayIndex);

                if (!entryDay.getEntries().isEmpty()) {

                    QDQPlannerEntryItem entryItem = entryDay.getEntries().get(pos);

                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.INVISIBLE);

                    // Subscription entries cannot be deleted one at a time; they get the edit
                    // button, which acts on the whole programme.
                    if (entryItem.isSubscription()) {
                        deleteButton.setVisibility(View.INVISIBLE);
                        editButton.setVisibility(View.VISIBLE);
                    }

                    if (entryItem.realTimeWorkout != null) {

                        workout =  entryItem.realTimeWorkout;

                        if (entryItem.isFromLibrary) {

                            // Splits minuteOfDay into hours and minutes, so 545 gives 9 and 5.
                            // Each part goes through padString, and the two are joined with a
                            // colon.
                            int hours = entryItem.minuteOfDay / 60;
                            int minutes = (entryItem.minuteOfDay - (hours * 60));

                            startTime = "" + hours;
                            startTime = UserInterfaceUtils.padString(startTime);

                            startTime += ":" + UserInterfaceUtils.padString(minutes + "");
                        }

                        // For diary entries, completion is taken from the entry's own id in
                        // completedDiaryEntries; below, this overrides the workout-level check.
                        completed = DataManager.getSharedInstance(QDQPlannerActivity.this).completedDiaryEntries.contains(entryItem.getIdString(QDQPlannerActivity.this.diaryEntry));

                    } else if (entryItem.getSearchModel(context) != null) {

                        searchOptions = entryItem.getSearchModel(context);

                        int hours = entryItem.minuteOfDay / 60;
                        int minutes = (entryItem.minuteOfDay - (hours * 60));

                        startTime = "" + hours;
                        startTime = UserInterfaceUtils.padString(startTime);

                        startTime += ":" + UserInterfaceUtils.padString(minutes + "");
                    }

                } else {

                    deleteButton.setVisibility(View.INVISIBLE);
                    editButton.setVisibility(View.INVISIBLE);

                    titleTextView.setText("Rest Day");

                    completedView.setVisibility(View.INVISIBLE);
                    trainerImageContainer.setVisibility(View.GONE);
                }

            } else {

                deleteButton.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.INVISIBLE);
                // In the workout list every row is a real workout, so there are no edit or delete
                // buttons.
                workout = filteredWorkouts.get(pos);
            }

            if (workout != null) {

                completedView.setVisibility(DataManager.getSharedInstance(QDQPlannerActivity.this).completedWorkouts.contains(workout.getId()) ? View.VISIBLE : View.INVISIBLE);

                if (completed != null) {
                    completedView.setVisibility(completed ? View.VISIBLE : View.INVISIBLE);
                }

                titleTextView.setText(workout.getName());

                // workout.time is multiplied by 60 before formatting; the result is shown only
                // when time is positive.
                String timeString = UserInterfaceUtils.prettyTimeString(workout.time * 60, false,"d","hr","min","s", true, false," ");

                details.add(new QDQPlannerRowDetail("With " + (workout.getTrainer() != null ?  workout.getTrainer().name: "")));

                if (workout.time>0) {

                    details.add(new QDQPlannerRowDetail(timeString));
                }


                // The start time comes from TIME_FORMATTER, or from LOCAL_TIME_FORMATTER when the
                // flag is on. An entry's own start time, set only for library entries, overrides
                // both.
                String startTimeOrDate = UserInterfaceUtils.TIME_FORMATTER.format(new Date(workout.getDatePosted()));

                if (SHOW_LOCAL_TIME_ON_SCHEDULE) {

                    startTimeOrDate = UserInterfaceUtils.LOCAL_TIME_FORMATTER.format(new Date(workout.getDatePosted()));
                }

                if (startTime != null) {

                    startTimeOrDate = startTime;
                }

                details.add(new QDQPlannerRowDetail("Starts " + startTimeOrDate));

                // The equipment tag is added when there is more than one equipment id, or when the
                // single id differs from the one value checked here.
                if (workout.getEquipmentIds() != null && !workout.getEquipmentIds().isEmpty() &&
                        (workout.getEquipmentIds().size() > 1 || !"60243".equals(workout.getEquipmentIds().get(0)))) {

                    details.add(new QDQPlannerRowDetail("", "equipment"));
                }


                IDNameObject trainer = workout.getTrainer();

                if (trainer != null) {

                    // The trainer's image and name appear only if DataManager has that trainer
                    // stored; the "With" detail above uses the workout's own trainer name either
                    // way.
                    Trainer trainerEntry = DataManager.getSharedInstance(context).getTrainer(trainer.id);

                    if (trainerEntry != null) {
                        UserInterfaceUtils.safeSetImage(context, trainerImageView, trainerEntry.imageUrl);
                        trainerNameTextView.setText(trainerEntry.name);
                    }
                }

                if (DataManager.getSharedInstance(context).hasDownload(context, workout.getVideoHlsUrl())) {

                    details.add(new QDQPlannerRowDetail("Downloaded"));
                }

                vi.findViewById(R.id.LiveNowTag).setVisibility(workout.live ? View.VISIBLE : View.GONE);
                vi.findViewById(R.id.OnDemandTag).setVisibility(!workout.live ? View.VISIBLE : View.GONE);
                UserInterfaceUtils.pulse(vi.findViewById(R.id.LiveNowTagDot));


            } else if (searchOptions != null) {

                // Gym-plan rows show the gym cover and take their completion from the plan day,
                // not from the completion lists.
                gymCover.setVisibility(View.VISIBLE);

                boolean completedDay = false;

                if (searchOptions.day != null) {

                    completedDay = searchOptions.day.isComplete(searchOptions.programme, searchOptions.week);
                }

                String weekText = "";
                String dayText = "";

                if (searchOptions.week != null) {

                    weekText = searchOptions.week.getName();
                }

                if (searchOptions.day != null) {

                    dayText = searchOptions.day.getName();
                }

                completedView.setVisibility(completedDay ? View.VISIBLE : View.INVISIBLE);

                titleTextView.setText(searchOptions.category.name);
                details.add(new QDQPlannerRowDetail(weekText));
                details.add(new QDQPlannerRowDetail(dayText));

                // The start time is added only when it is not blank.
                if (UserInterfaceUtils.isNotBlank(startTime)) {

                    details.add(new QDQPlannerRowDetail("Starts " + startTime));
                }
            }

            // The detail adapter was attached when the row was inflated, so the cast holds for
            // recycled rows too.
            RecyclerView.Adapter dietTagAdapter = recyclerView.getAdapter();
            ((QDQPlannerRowDetailAdapter) dietTagAdapter).setItems(details);

            return vi;
        }

        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

        }

        public void onClick(View view) {
            Integer index = (Integer) view.getTag();
        }

    }

    /**
     * The plan and category are resolved on the UI thread before the thread starts; a missing one
     * is sent as an empty id.
     */
    private void deleteOnDemand(QDQPlannerEntryItem entry) {

        final WorkoutCategory chosenCategory = entry.getSubscriptionCategory(this);
        final OnDemandPlan chosenPlan = entry.getSubscriptionOnDemandPlan(this);

        showProgress("Deleting...");

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                WebService webService = WebService.getInstance();
                final JSONObject results = webService.deleteOnDemandPlan(QDQPlannerActivity.this, chosenPlan != null ? chosenPlan.id : "", chosenCategory != null ? chosenCategory.id : "");

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        completeDeleteOnDemand(results);
                    }
                });
            }
        });

        t.start();
    }

    /**
     * On success the planner is posted again through updatePlanner. A failure shows the server's
     * error text or a fallback message, and a null result is treated as a connection problem.
     */
    private void completeDeleteOnDemand(JSONObject results) {
        hideProgress();

        if (results != null) {

            if (results.optInt("responseCode") == 1) {

                UserInterfaceUtils.showToastMessage(this, "Success");

                updatePlanner();

            } else {

                UserInterfaceUtils.showToastMessage(this, results.optString("error", "Unknown error. Please try again."));
            }

        } else {

            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
        }
    }

    /**
     * The dialog opens only when the entry resolves to a plan or a category. The plan subscription
     * is preferred over the category subscription, and the currently selected date is passed in.
     */
    private void editOnDemand(final QDQPlannerEntryItem selectedItem) {

        WorkoutCategory category = selectedItem.getSubscriptionCategory(this);
        OnDemandPlan onDemandPlan = selectedItem.getSubscriptionOnDemandPlan(this);
        PlanSubscription planSubscription = selectedItem.getPlanSubscription(this);
        PlanSubscription categorySubscription = selectedItem.getCategorySubscription(this);

        if (onDemandPlan != null || category != null) {

            EditOnDemandPlanPopupDialog alert = new EditOnDemandPlanPopupDialog(this, onDemandPlan, category, planSubscription != null ? planSubscription : categorySubscription, getCurrentDate());
            alert.getWindow().setBackgroundDrawable(null);
            alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            alert.show();
        }
    }
}
