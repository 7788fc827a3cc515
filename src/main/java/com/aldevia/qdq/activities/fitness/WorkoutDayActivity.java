/*
 * Shows one day of a workout plan: its header, details, trainer, equipment strip, a horizontal day
 * picker and a list of exercises split into warm-up, main and cool-down sections. onCreate reads
 * the plan, week and day from the intent, builds the views, and fills the list from the shared day
 * cache or from a background web-service call. The JSON reply is parsed into WorkoutExercise lists
 * and handed to WorkoutDayAdapter. Tapping a row packs the section into a WorkoutGroup and opens
 * WorkoutViewActivity. onResume picks up exercises left in NEW_EXERCISES, refreshes the list and
 * starts a record sync whose synced callback redraws it.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.aldevia.qdq.activities.ondemandplans.AddOnDemandPlanPopupDialog;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetailAdapter;
import com.aldevia.qdq.model.CachedWorkoutDay;
import com.aldevia.qdq.model.Equipment;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutExercise;
import com.aldevia.qdq.model.WorkoutGroup;
import com.aldevia.qdq.model.WorkoutPhase;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.DataSyncManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutDayActivity extends BaseNavBarActivity implements DataSyncManagerDelegate {

    /**
     * Read in onResume: while non-null it replaces the adapter's items, is written to the day
     * cache, and is then reset to null so it is applied only once.
     */
    public static List<WorkoutExercise> NEW_EXERCISES;

    private ListView dayList;
    private WorkoutDayAdapter dayAdapter;
    private TextView title, subTitle;
    private ImageView imageView;
    private RecyclerView equipmentRecyclerView;
    private EquipmentAdapter equipmentAdapter;
    private Button addToScheduleButton, chooseResetPlanButton;
    private RecyclerView detailsRecyclerView;
    protected WorkoutCategory category;
    protected WorkoutPhase phase;
    protected WorkoutWeek week;
    protected WorkoutDay day;
    /**
     * showCountdown is true until an exercise is opened from this day, and becomes true again only
     * when showTheDay switches to a different day object. neverShowNextOnPlan stops
     * goToNextIncompleteDay from moving away from the requested day.
     */
    private boolean fromLibrary = false, showCountdown = true,
            neverShowNextOnPlan = false;

    private View equipmentTitle;
    private ImageView trainerImage;
    private TextView trainerName;
    private TextView leftText;
    private TextView rightText;
    private TextView weeksText;
    private TextView perWeekText;
    private TextView timeText;
    private RecyclerView daysRecyclerView;
    private WorkoutDayDaysAdapter daysAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_day);
        // Library mode changes what loadItems requests and hides the equipment strip.
        fromLibrary = getIntent().getBooleanExtra("fromLibrary", false);
        category = (WorkoutCategory) getIntent().getSerializableExtra("category");
        phase = (WorkoutPhase) getIntent().getSerializableExtra("programme");
        week = (WorkoutWeek) getIntent().getSerializableExtra("week");
        day = (WorkoutDay) getIntent().getSerializableExtra("day");
        neverShowNextOnPlan = getIntent().getBooleanExtra("neverShowNextOnPlan", false);
        // These two indices pick the starting day at the end of onCreate. They must be valid for
        // phase.getWeeks() and for that week's days, or the get calls there throw.
        int selectedDayIndex = getIntent().getIntExtra("selectedDayIndex", 0);
        int selectedWeekIndex = getIntent().getIntExtra("selectedWeekIndex", 0);
        // Reads the same "day" extra as the field, but this local keeps the intent's value for the
        // day picker after the field may be replaced by the cached copy below.
        WorkoutDay dayToSelect = (WorkoutDay) getIntent().getSerializableExtra("day");

        dayList = (ListView) findViewById(R.id.ProgrammesList);
        UserInterfaceUtils.disableAutofill(dayList);
        // The header takes list position 0, so the adapter rows in the click handler start at 1.
        View headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.header_workout_day, null);
        dayList.addHeaderView(headerView);
        View footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.footer_workout_day, null);
        dayList.addFooterView(footerView);

        addToScheduleButton = (Button) findViewById(R.id.AddToScheduleButton);
        chooseResetPlanButton = (Button) findViewById(R.id.ChooseResetPlanButton);
        equipmentTitle = findViewById(R.id.EquipmentListTitle);

        if (fromLibrary) {
            equipmentTitle.setVisibility(View.GONE);
        }

        title = (TextView) findViewById(R.id.HeaderTitle);
        subTitle = (TextView) findViewById(R.id.HeaderText);
        imageView = (ImageView) findViewById(R.id.HeaderImage);
        perWeekText = (TextView) findViewById(R.id.WorkoutDayPerWeekText);
        timeText = (TextView) findViewById(R.id.WorkoutDayTimeText);
        trainerName = findViewById(R.id.LibraryCategoryTrainerName);
        trainerImage = findViewById(R.id.LibraryCategoryTrainerImage);
        leftText = findViewById(R.id.ShortcutLeftText);
        rightText = findViewById(R.id.ShortcutRightText);
        weeksText = findViewById(R.id.LibraryCategoryWeeks);
        detailsRecyclerView = (RecyclerView)findViewById(R.id.LibraryCategoryRecyclerView);
        // The details list is set up only if the layout has this view. It is a start-aligned
        // vertical flexbox that cannot be interacted with.
        if (detailsRecyclerView != null) {
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
            layoutManager.setFlexDirection(FlexDirection.COLUMN);
            layoutManager.setJustifyContent(JustifyContent.FLEX_START);
            detailsRecyclerView.setLayoutManager(layoutManager);
            QDQPlannerRowDetailAdapter detailsAdapter = new QDQPlannerRowDetailAdapter(this, new ArrayList<>());
            detailsAdapter.setHasStableIds(true);
            detailsRecyclerView.setAdapter(detailsAdapter);
            detailsRecyclerView.setHasFixedSize(true);
            detailsRecyclerView.setEnabled(false);
            detailsAdapter.setItems(category.getDetails());
        }

        // Runs before the list adapter exists because setupDay only touches the header views and
        // the details adapter.
        setupDay();
        dayAdapter = new WorkoutDayAdapter(this) {

            @Override
            protected void showWorkoutComplete(WorkoutExercise exerciseToSelect) {
                showMyWorkoutComplete();
            }

            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // the list has a header row, so adapter rows start at position 1
                int adjustedPosition = position-1;
                // The bound check drops taps on the footer. With 5 rows the footer sits at list
                // position 6, its adjusted position is 5, and 5 < 5 fails.
                if (adjustedPosition < rows.size() && isRowEnabled(adjustedPosition)) {
                    boolean isWarmupGroup = false;
                    WorkoutDayRow row = rows.get(adjustedPosition);
                    WorkoutExercise exerciseGroup = row.exercise;
                    WorkoutGroup group = null;
                    // Section 0 is the warm-up, 1 the main exercises and 2 the cool-down. The
                    // warm-up and cool-down use the single cardio exercise when the adapter's
                    // cardio flag is set, otherwise the exercise lists.
                    if (row.section == 0) {
                        group = new WorkoutGroup(exerciseGroup, cardioWarmup ? Collections.singletonList(day.warmupCardio) : warmupExercises);
                        isWarmupGroup = true;
                    } else if (row.section == 1) {
                        group = new WorkoutGroup(exerciseGroup, items);
                    } else if (row.section == 2) {
                        isWarmupGroup = true;
                        group = new WorkoutGroup(exerciseGroup, cardioCooldown ? Collections.singletonList(day.cooldownCardio) : cooldownExercises);
                    }
                    // A groupType containing "warmupset_group" or "cooldownset_group" forces the
                    // warm-up/cool-down flag on, even for a row in the main section. A null
                    // groupType keeps the value set by the section.
                    isWarmupGroup = exerciseGroup.groupType == null || !(exerciseGroup.groupType.contains("warmupset_group") || exerciseGroup.groupType.contains("cooldownset_group")) ? isWarmupGroup : true;

                    // Opens at the group's current exercise if that index is in range. Otherwise
                    // it falls back to the tapped row. For example, with 3 exercises and
                    // currentExercise 3 it uses exerciseGroup.
                    WorkoutExercise exercise = group.exercises.size() > group.currentExercise ? group.exercises.get(group.currentExercise) : exerciseGroup;

                    Intent intent = new Intent(WorkoutDayActivity.this, WorkoutViewActivity.class);
                    SearchOptions searchOptions = new SearchOptions();
                    searchOptions.category = WorkoutDayActivity.this.category;
                    searchOptions.programme = phase;
                    searchOptions.week = week;
                    searchOptions.day = day;
                    // Previous records are attached to the group before the group is serialized
                    // into the intent, so the next screen receives them.
                    group.setupPreviousRecords(WorkoutDayActivity.this, searchOptions);
                    intent.putExtra("fromLibrary", WorkoutDayActivity.this.fromLibrary);
                    intent.putExtra("options", searchOptions);
                    intent.putExtra("exerciseGroup", group);
                    intent.putExtra("exercise", exercise);
                    intent.putExtra("warmupOrCooldown", isWarmupGroup);
                    intent.putExtra("showCountdown", WorkoutDayActivity.this.showCountdown);
                    startActivity(intent);
                    // Only the first exercise opened for this day asks for a countdown. showTheDay
                    // turns it back on when another day is picked.
                    WorkoutDayActivity.this.showCountdown = false;
                }
            }

        };
        dayList.setAdapter(dayAdapter);
        // The adapter is also the click listener, so the onItemClick override above handles the
        // taps.
        dayList.setOnItemClickListener(dayAdapter);

        equipmentRecyclerView = (RecyclerView) findViewById(R.id.KimFrenchEquipment);
        equipmentAdapter = new EquipmentAdapter(this, new ArrayList<Equipment>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        equipmentRecyclerView.setLayoutManager(layoutManager);
        equipmentRecyclerView.setAdapter(equipmentAdapter);

        // A cache hit shows the stored day and its sections at once, and a miss starts a load.
        // Either way, showTheDay at the end of onCreate calls loadItems again, so the cached rows
        // stay on screen only until that reply arrives.
        String staticId = SearchOptions.getStaticCombinedId(phase, week, day);
        CachedWorkoutDay cachedDay = DataManager.getSharedInstance(this).getCachedDays().get(staticId);
        if (cachedDay != null) {
            day = cachedDay.day;
            dayAdapter.setCachedValues(cachedDay.warmupExercises, cachedDay.cooldownExercises, cachedDay.cardioWarmup, cachedDay.cardioCooldown);
            dayAdapter.setItems(cachedDay.items, phase, week, day);
        } else {
            loadItems();
        }

        daysRecyclerView = findViewById(R.id.WorkoutPlannerDays);
        // The picker must exist before showTheDay is first called, because showTheDay passes the
        // weeks and the chosen day to it. Taps on the picker are routed back through showTheDay.
        daysAdapter = new WorkoutDayDaysAdapter(this, phase.weeks, dayToSelect) {

            @Override
            protected void showDay(WorkoutWeek week, WorkoutDay day) {
                WorkoutDayActivity.this.showTheDay(week, day);
            }

        };
        LinearLayoutManager dayLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        daysRecyclerView.setLayoutManager(dayLayoutManager);
        daysRecyclerView.setAdapter(daysAdapter);
        // Pairs the intent's week with the day at the requested indices, then may be overridden by
        // the jump to the next incomplete day.
        showTheDay(week, phase.getWeeks().get(selectedWeekIndex).days.get(selectedDayIndex));
        goToNextIncompleteDay();
    }

    /**
     * Set once goToNextIncompleteDay has jumped, so a later call returns at once.
     */
    boolean setIncomplete = false;

    /**
     * Walks weeks and days in order and counts complete days until the first incomplete one. For
     * example, with two weeks of three days each and the first four complete, foundDays is 4 and
     * the second day of the second week is shown.
     */
    private void goToNextIncompleteDay() {
        if (setIncomplete || phase == null || phase.weeks.size() == 0 || this.neverShowNextOnPlan) return;
        // stops at the first incomplete day; if every day is complete, the last day checked is shown
        WorkoutWeek weekToShow = null;
        WorkoutDay dayToShow = null;
        int foundDays = 0;
        boolean foundIncomplete = false;
        for (int index = 0; index < phase.weeks.size(); index++) {
            weekToShow = phase.weeks.get(index);
            for (int index2 = 0; index2 < weekToShow.getDays().size(); index2++) {
                dayToShow = weekToShow.days.get(index2);
                boolean complete = dayToShow.isComplete(phase, weekToShow);
                if (complete) {
                    foundDays++;
                } else {
                    foundIncomplete = true;
                    break;
                }
            }
            if (foundIncomplete) break;
        }
        if (weekToShow != null && dayToShow != null) {
            showTheDay(weekToShow, dayToShow);
            setIncomplete = true;
            // Clamped to the picker's last item. If all 6 days of a 6-item picker are complete,
            // foundDays is 6 but the scroll goes to position 5.
            daysRecyclerView.scrollToPosition(Math.min(daysAdapter.getItemCount() - 1, foundDays));
        }
    }

    /**
     * Opens the scheduling popup for the whole category, dated now, over a transparent, blurred
     * window.
     */
    public void addToSchedule(View unused) {
        AddOnDemandPlanPopupDialog dialog = new AddOnDemandPlanPopupDialog(this, null, category, null, new Date());
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.show();
    }

    /**
     * The title comes from the day if set, else the phase, else the category. Only a day supplies
     * the instructions and banner image.
     */
    private void setupDay() {
        if (day != null) {
            title.setText(day.getName());
            subTitle.setText(day.instructions);
            UserInterfaceUtils.safeSetImage(this, imageView, day.imageBanner);
        } else if (phase != null) {
            title.setText(phase.getName());
        } else if (category != null) {
            title.setText(category.getName());
        }
        if (category != null) {
            ((QDQPlannerRowDetailAdapter) detailsRecyclerView.getAdapter()).setItems(category.getDetails());
            // Counts the weeks of the first phase only, so category.phases must not be empty. For
            // example, 8 weeks gives "8 WEEKS".
            weeksText.setText(category.phases.get(0).weeks.size() + " WEEKS");
            leftText.setVisibility(View.GONE);
            rightText.setVisibility(View.GONE);
            perWeekText.setText(category.perWeekText);
            timeText.setText(category.timeText);
            // The trainer image and name are cleared first, so a trainer that is not found leaves
            // them blank instead of showing the previous one.
            trainerImage.setImageBitmap(null);
            trainerName.setText("");
            Trainer trainer = DataManager.getSharedInstance(this).getTrainer(category.trainer);
            if (trainer != null) {
                UserInterfaceUtils.safeSetImage(this, trainerImage, trainer.imageUrl);
                trainerName.setText(trainer.name);
            }
        }
    }

    /**
     * Writes a record for each exercise not yet complete, using the exercise's sets and its index
     * as the order. Each record is stored under both a dated key and a positional key, and
     * everything is saved before the list is redrawn and the completion popup is shown.
     */
    public void markDayAsComplete(View unused) {
        day.isComplete(phase, week);

        for (WorkoutExercise exercise : day.exercises) {
            if (!exercise.isComplete(phase, week, day)) {
                String dateKey = SearchOptions.getStaticWorkoutRecordId(phase, week, day, exercise, true);
                String key = SearchOptions.getStaticPositionalWorkoutRecordId(phase, week, day, exercise);
                WorkoutRecord record = new WorkoutRecord(exercise.getSets());
                record.order = exercise.index;
                DataManager.getSharedInstance(this).addWorkoutRecord(this, record, dateKey, key, false);
            }
        }

        DataManager.getSharedInstance(this).saveWorkoutRecords(this, true);
        dayAdapter.notifyDataSetChanged();
        day.isComplete(phase, week);

        showMyWorkoutComplete();
    }

    /**
     * The popup receives the current category, phase, week and day as search options.
     */
    private void showMyWorkoutComplete() {
        SearchOptions options = new SearchOptions();
        options.category = category;
        options.programme = phase;
        options.week = week;
        options.day = day;
        WorkoutCompletePopup2Activity alert = new WorkoutCompletePopup2Activity(this, options);
        alert.getWindow().setBackgroundDrawable(null);
        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        alert.show();
    }

    /**
     * The day test compares references, so choosing the same day object again does not re-enable
     * the countdown. Each call refreshes the header and picker and starts a new load.
     */
    protected void showTheDay(WorkoutWeek week, WorkoutDay day) {
        if (this.day != day) {
            showCountdown = true;
        }
        this.week = week;
        this.day = day;
        setupDay();
        daysAdapter.setItems(phase.weeks, day);
        loadItems();
    }

    /**
     * Collects the equipment ids of all listed exercises in first-seen order without repeats. For
     * example, exercises with [a, b] and [b, c] give [a, b, c].
     */
    private void setupEquipment() {
        List<String> accumulatedEquipment = new ArrayList<>();
        if (!fromLibrary) {
            for (WorkoutExercise exercise : dayAdapter.items) {
                for (String equipmentId : exercise.getEquipmentIds()) {
                    if (!accumulatedEquipment.contains(equipmentId)) {
                        accumulatedEquipment.add(equipmentId);
                    }
                }
            }
            List<Equipment> equipment = DataManager.getSharedInstance(this).getEquipmentByIds(accumulatedEquipment);
            equipmentAdapter.setItems(equipment);
        } else {
            equipmentTitle.setVisibility(View.GONE);
        }
        // These lines run in both modes and override the hide above. In library mode the adapter
        // keeps its starting empty list, so the count is 0 and both views stay hidden.
        equipmentRecyclerView.setVisibility(equipmentAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        equipmentTitle.setVisibility(equipmentAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Three cases: exercises waiting in NEW_EXERCISES are applied and cached, an empty list
     * triggers a load, and otherwise the list is only redrawn so new record states show.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (NEW_EXERCISES != null) {
            dayAdapter.setItems(NEW_EXERCISES, phase, week, day);
            dayAdapter.saveDayToCache(this);
            NEW_EXERCISES = null;
        } else if (dayAdapter.items.isEmpty()) {
            loadItems();
        } else {
            dayAdapter.notifyDataSetChanged();
        }
        setupResetChoosePlanButton();
        // Local records are posted before the fetch is requested. Passing this activity as the
        // delegate makes synced() redraw the list afterwards.
        DataSyncManager.getSharedInstance(this).postWorkoutRecords(this, null);
        DataSyncManager.getSharedInstance(this).getWorkoutRecords(this, this);
    }

    public void showShare(View unused) {
        SearchOptions options = new SearchOptions();
        options.category = category;
        options.programme = phase;
        options.week = week;
        options.day = day;
        showShare(null, null, null, null, options, null, false);
    }

    /**
     * Wrapped in runOnUiThread because the sync callback may arrive off the main thread, and
     * Android adapter changes must run on it.
     */
    @Override
    public void synced() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dayAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Hides the button unconditionally, whatever the plan state.
     */
    private void setupResetChoosePlanButton() {
        chooseResetPlanButton.setVisibility(View.GONE);
    }

    /**
     * A category not yet chosen replaces every chosen category, so at most this one remains
     * chosen. A category already chosen asks for confirmation before its progress is reset.
     */
    public void choosePlan(View unused) {
        if (!DataManager.getSharedInstance(this).hasChosenCategory(category.id)) {
            DataManager.getSharedInstance(this).chosenCategories.clear();
            DataManager.getSharedInstance(this).addChosenCategory(this, category);
            setupResetChoosePlanButton();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Warning");
            alertDialogBuilder.setMessage("Are you sure you want to reset your programme? This will clear your progress and it cannot be recovered.");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    // The reset is keyed by category id, and the list is redrawn so the cleared
                    // progress shows.
                    DataManager.getSharedInstance(WorkoutDayActivity.this).resetPlan(WorkoutDayActivity.this, category.id);
                    dayAdapter.notifyDataSetChanged();
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Each load gets the next number, and a reply is applied only if its number is still current.
     * For example, if load 1 is running when the user picks another day, load 2 starts and the
     * late reply from load 1 sees 1 ≠ 2. That reply also leaves the progress indicator up for load
     * 2 to hide. Both the increment and the comparison run on the UI thread.
     */
    private int loadGeneration = 0;

    /**
     * Network calls run on a background thread. Results are handed back on the UI thread, where
     * completeLoad hides the progress indicator. A reply from an older load is dropped.
     */
    private void loadItems() {
        showProgress("Loading...");
        final int generation = ++loadGeneration;
        new Thread(new Runnable() {
            public void run() {
                // Selects the nested parser in completeLoadAllItems instead of the flat one.
                boolean all = false;
                // Three request forms. Library mode searches by category id. A known week and day
                // give an id such as "12-3-5-2" for category 12, phase 3, week 5 and day 2.
                // Otherwise a phase- or category-level id is used.
                if (fromLibrary) {
                    final JSONObject results = WebService.getInstance().searchExercisesByCategory(WorkoutDayActivity.this, category.getId());
                    WorkoutDayActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (generation == loadGeneration) completeLoad(results, false);
                        }
                    });
                } else if (week != null && day != null) {
                    String categoryId = phase.categoryId + "-" + phase.id + "-" + week.id + "-" + day.id;
                    final JSONObject results = WebService.getInstance().getExerciseDetails(WorkoutDayActivity.this, categoryId);
                    WorkoutDayActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (generation == loadGeneration) completeLoad(results, false);
                        }
                    });
                } else {
                    String categoryId;
                    // Without a phase, the request is "12-*-*-*" for category 12 and the reply is
                    // the nested structure, unless the category has exercise text, in which case
                    // the plain id "12" is used with the flat parser. The phase branch follows the
                    // same pattern with "12-3-*-*" or "12-3".
                    if (phase == null) {
                        categoryId = category.id + "-*-*-*";
                        if (UserInterfaceUtils.isNotBlank(category.getExercises())) {
                            categoryId = category.id;
                        } else {
                            all = true;
                        }
                    } else {
                        categoryId = phase.categoryId + "-" + phase.id + "-*-*";
                        if (UserInterfaceUtils.isNotBlank(phase.getExercises())) {
                            categoryId = phase.categoryId + "-" + phase.id;
                        } else {
                            all = true;
                        }
                    }
                    final JSONObject results = WebService.getInstance().getExerciseDetails(WorkoutDayActivity.this, categoryId);
                    // The flag is copied to a final local so the UI-thread runnable can capture
                    // it.
                    final boolean finalAll = all;
                    WorkoutDayActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (generation == loadGeneration) completeLoad(results, finalAll);
                        }
                    });
                }
            }
        }).start();
    }

    private void completeLoad(JSONObject results, boolean all) {
        if (all) {
            completeLoadAllItems(results);
        } else {
            completeLoadItems(results);
        }
    }

    /**
     * Flattens category, phase, week, day and exercise levels into one list. A null reply leaves
     * the list as it was. Any other responseCode than 1 sets an empty list. A parse error stops
     * only the rest of that top-level entry.
     */
    private void completeLoadAllItems(JSONObject results) {
        hideProgress();
        if (results != null) {
            List<WorkoutExercise> items = new ArrayList<>();
            final int response = results.optInt("responseCode");
            if (response == 1) {
                JSONArray categoryList = results.optJSONArray("exercises");
                for (int i = 0; categoryList != null && i < categoryList.length(); i++) {
                    try {
                        JSONArray phases = categoryList.getJSONObject(i).getJSONArray("phases");
                        for (int i2 = 0; i2 < phases.length(); i2++) {
                            JSONArray weeks = phases.getJSONObject(i2).getJSONArray("weeks");
                            for (int i3 = 0; i3 < weeks.length(); i3++) {
                                JSONArray days = weeks.getJSONObject(i3).getJSONArray("days");
                                for (int i4 = 0; i4 < days.length(); i4++) {
                                    JSONArray exercises = days.getJSONObject(i4).getJSONArray("exercises");
                                    for (int i5 = 0; i5 < exercises.length(); i5++) {
                                        JSONObject exercise = exercises.getJSONObject(i5);
                                        WorkoutExercise workoutExercise = new WorkoutExercise(exercise);
                                        // The index is set to the list size before the duplicate
                                        // test, so each kept exercise's index equals its position.
                                        // An exercise equal to one already kept is skipped.
                                        workoutExercise.index = items.size();
                                        if (!items.contains(workoutExercise)) {
                                            items.add(workoutExercise);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            dayAdapter.setItems(items, phase, week, day);
            setupEquipment();
        }
    }

    /**
     * Main exercises take their position in the JSON array as their index, so a failed entry
     * leaves a gap in the indexes. The warm-up and cool-down lists are rebuilt on the day itself.
     */
    private void completeLoadItems(JSONObject results) {
        hideProgress();
        if (results != null) {
            List<WorkoutExercise> items = new ArrayList<WorkoutExercise>();
            final int response = results.optInt("responseCode");
            if (response == 1) {
                JSONArray categoryList = results.optJSONArray("exercises");
                if (categoryList != null) {
                    for (int i = 0; i < categoryList.length(); i++) {
                        try {
                            JSONObject user = categoryList.getJSONObject(i);
                            WorkoutExercise workoutExercise = new WorkoutExercise(user);
                            workoutExercise.index = i;
                            items.add(workoutExercise);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Clearing first means a reply without warm-up or cool-down categories leaves these
            // lists empty instead of keeping the previous day's sections.
            day.warmupExercises.clear();
            day.cooldownExercises.clear();
            JSONArray warmupCategories = results.optJSONArray("warmup_categories");
            JSONArray cooldownCategories = results.optJSONArray("cooldown_categories");
            if (warmupCategories != null) {
                day.warmupExercises = new ArrayList<>();
                for (int i = 0; i < warmupCategories.length(); i++) {
                    JSONArray exercises = warmupCategories.optJSONObject(i).optJSONArray("exercises");
                    List<WorkoutExercise> exercisesList = new ArrayList<>();
                    for (int i2 = 0; i2 < exercises.length(); i2++) {
                        try {
                            JSONObject user = exercises.getJSONObject(i2);
                            WorkoutExercise workoutExercise = new WorkoutExercise(user);
                            // Every warm-up exercise is turned into a two-set circuit under group
                            // "1000000". The cool-down loop below uses "1000001", so the two
                            // sections never share a group.
                            workoutExercise.groupType = "circuit_group";
                            workoutExercise.group = "1000000";
                            workoutExercise.setSets("2");
                            exercisesList.add(workoutExercise);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    day.warmupExercises.add(exercisesList);
                }
            }
            if (cooldownCategories != null) {
                day.cooldownExercises = new ArrayList<>();
                for (int i = 0; i < cooldownCategories.length(); i++) {
                    JSONArray exercises = cooldownCategories.optJSONObject(i).optJSONArray("exercises");
                    List<WorkoutExercise> exercisesList = new ArrayList<>();
                    for (int i2 = 0; i2 < exercises.length(); i2++) {
                        try {
                            JSONObject user = exercises.getJSONObject(i2);
                            WorkoutExercise workoutExercise = new WorkoutExercise(user);
                            workoutExercise.groupType = "circuit_group";
                            workoutExercise.group = "1000001";
                            workoutExercise.setSets("2");
                            exercisesList.add(workoutExercise);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    day.cooldownExercises.add(exercisesList);
                }
            }

            JSONObject defaultWarmup = results.optJSONObject("default_warmup_exercise");
            JSONObject defaultCooldown = results.optJSONObject("default_cooldown_exercise");
            // The default cardio exercises are replaced only when the reply has them. Otherwise
            // the day keeps its previous values.
            if (defaultWarmup != null) {
                day.warmupCardio = new WorkoutExercise(defaultWarmup);
            }
            if (defaultCooldown != null) {
                day.cooldownCardio = new WorkoutExercise(defaultCooldown);
            }

            // setupEquipment reads dayAdapter.items, so the items must be set first.
            dayAdapter.setItems(items, phase, week, day);
            setupEquipment();
        }
    }

    /**
     * onCreate does not run again, so storing the new intent only changes what later getIntent
     * calls return.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        // nav1Button is the navigation button highlighted while this screen is shown.
        return nav1Button;
    }

    @Override
    public String[] getHelpDetails() {
        // Returns a title and a key for the help feature.
        return new String[] {"Exercise Phases List", "exercise_phases_list"};
    }

}
