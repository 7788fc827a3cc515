/*
 * Builds and renders the list for one workout day: a warm-up section, the main exercises and a
 * cool-down section, flattened into one row list for a ListView. setItems stores the main
 * exercises and works out group metadata for each one. If no warm-up or cool-down lists were
 * cached, it picks random ones, sets their rest values and rebuilds the rows. setRealTimeWorkouts
 * replaces the rows with realtime workout entries only. Each row carries a section number (0
 * warm-up, 1 main, 2 cool-down) and an index within that section, which getView and the click
 * listeners use to reach exercises and metadata. Tick taps add or queue deletion of workout
 * records through DataManager, and the footer button swaps a section between cardio and stretches
 * and then saves the day to the cache.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.CachedWorkoutDay;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutExercise;
import com.aldevia.qdq.model.WorkoutPhase;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutDayAdapter extends BaseAdapter implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener {
    protected LayoutInflater inflater;
    /**
     * Null means no warm-up has been chosen yet. setItems then fills it at random, and
     * setCachedValues can preset it so an earlier choice is kept.
     */
    public List<WorkoutExercise> warmupExercises;
    public List<WorkoutExercise> cooldownExercises;
    /**
     * When true, section 0 shows the day's single warm-up cardio row instead of the stretch list;
     * the footer button flips it.
     */
    public boolean cardioWarmup = false;
    public boolean cardioCooldown = false;
    private Context context;
    /**
     * Never changed in this class; when false, getView would skip all group brackets and headers.
     */
    private boolean showGroups = true;

    /**
     * Main-section exercises; metaData holds one entry per element in the same order.
     */
    public List<WorkoutExercise> items = new ArrayList<>();
    /**
     * Built by calculateMetaData from items and read in getView by a section-1 row's index, so it
     * must be rebuilt whenever items changes.
     */
    protected List<WorkoutMetaData> metaData = new ArrayList<>();
    /**
     * The flat list actually shown; ListView positions, view tags and getItem all index into it.
     */
    protected List<WorkoutDayRow> rows = new ArrayList<>();
    protected WorkoutPhase phase;
    protected WorkoutWeek week;
    protected WorkoutDay day;

    /**
     * Maps an exercise groupType key to the header title. A type missing from the map yields null,
     * which calculateMetaData turns into an empty string.
     */
    public static Map<String, String> groupTypeTitles;
    static {
        groupTypeTitles = new HashMap<>();
        groupTypeTitles.put("superset_group", "Super Set");
        groupTypeTitles.put("circuit_group", "Circuit Group");
        groupTypeTitles.put("pyramidset_group", "Pyramid Set");
        groupTypeTitles.put("stretch_group", "Stretch Group");
        groupTypeTitles.put("dropset_group", "Drop set");
        groupTypeTitles.put("alternative_group", "Alternative Group");
        groupTypeTitles.put("triset_group", "Tri Set");
        groupTypeTitles.put("giantset_group", "Giant Set");
        groupTypeTitles.put("alternate_superset_group", "Alternative Super Set");

        groupTypeTitles.put("ascending_pyramid_group", "Ascending Pyramid");
        groupTypeTitles.put("descending_pyramid_group", "Descending Pyramid");
        groupTypeTitles.put("matrix_group", "Matrix");
        groupTypeTitles.put("abs_circuit_group", "Abs Circuit");
        groupTypeTitles.put("alternate_triset_group", "Alternate Triset");
        groupTypeTitles.put("abs_finisher_circuit_group", "Abs Finisher");
        groupTypeTitles.put("hiit_circuit_group", "HIIT Circuit");

        groupTypeTitles.put("warmupset_group", "Warm Up");
        groupTypeTitles.put("cooldownset_group", "Cool Down");
        groupTypeTitles.put("cardioset_group", "Cardio");
        groupTypeTitles.put("activationset_group", "Activation");
    }

    /**
     * Maps a groupType key to its instruction text; some entries are empty strings, and the value
     * lands in headerSubtext.
     */
    private static Map<String, String> groupTypeText;
    static {
        groupTypeText = new HashMap<>();
        groupTypeText.put("superset_group", "Complete both exercises with no rest in between");
        groupTypeText.put("circuit_group", "Complete all exercises with no rest in between taking a 1 minute rest between each round");
        groupTypeText.put("pyramidset_group", "Increase the weight for each set as the reps decrease, then decrease the weight for each set as the reps increase");
        groupTypeText.put("stretch_group", "");
        groupTypeText.put("dropset_group", "Complete the last 3 sets with no rest in between, dropping the weight each time on the final 2 sets");
        groupTypeText.put("alternative_group", "");
        groupTypeText.put("triset_group", "Complete all exercises with no rest in between");
        groupTypeText.put("giantset_group", "Complete all exercises with no rest in between");
        groupTypeText.put("alternate_superset_group", "Complete both exercises on one side and then immediately switch to the other side with no rest in between.");

        groupTypeText.put("ascending_pyramid_group", "Increase the weight for each set as the reps decrease");
        groupTypeText.put("descending_pyramid_group", "Decrease the weight for each set as the reps increase");
        groupTypeText.put("matrix_group", "Complete 7 lower half reps, 7 upper half reps and 7 full reps for each set");
        groupTypeText.put("abs_circuit_group", "Complete all exercises with no rest in between taking 90 seconds rest in between each round");
        groupTypeText.put("alternate_triset_group", "Complete all exercises on one side and then immediately switch to the other side with no rest in between.");
        groupTypeText.put("abs_finisher_circuit_group", "Complete all exercises with no rest in between taking 60 seconds rest in between each round.");
        groupTypeText.put("hiit_circuit_group", "Complete all exercises with 30 seconds rest in between taking 90 seconds rest in between each round");

        groupTypeText.put("warmupset_group", "Warm Up");
        groupTypeText.put("cooldownset_group", "Cool Down");
        groupTypeText.put("cardioset_group", "Cardio");
        groupTypeText.put("activationset_group", "Activation");
    }

    /**
     * One displayed row. Exactly one of exercise or realTimeWorkout is set, depending on the
     * constructor used, and index is the position inside that section's source list.
     */
    public class WorkoutDayRow {
        public int section;
        public int index;
        public int sectionIndex;
        public WorkoutExercise exercise;
        public RealTimeWorkout realTimeWorkout;
        public boolean footer;

        public WorkoutDayRow(int section, int index, int sectionIndex, WorkoutExercise exercise, boolean isFooter) {
            this.section = section;
            this.index = index;
            this.exercise = exercise;
            this.footer = isFooter;
            this.sectionIndex = sectionIndex;
        }

        public WorkoutDayRow(int section, int index, int sectionIndex, RealTimeWorkout realTimeWorkout, boolean isFooter) {
            this.section = section;
            this.index = index;
            this.footer = isFooter;
            this.sectionIndex = sectionIndex;
            this.realTimeWorkout = realTimeWorkout;
        }
    }

    /**
     * Per-exercise grouping flags. evenGroup flips between consecutive runs of exercises so
     * neighbouring groups can be told apart.
     */
    private class WorkoutMetaData {
        public boolean isInGroup = false;
        public boolean firstInGroup = false;
        public boolean lastInGroup = false;
        public String headerText = "";
        public String headerSubtext = "";
        public boolean evenGroup = false;
    }

    public WorkoutDayAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Two recycled layouts, the footer and the exercise row; this count must cover every value
     * getItemViewType returns (0 or 1) so a recycled view always comes from the matching layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (rows.get(position).footer) {
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        return rows.get(i);
    }

    /**
     * The id is just the position, so ids are not stable across row rebuilds.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Must run before setItems to take effect. Null lists passed here make setItems choose new
     * random exercises, while non-null ones are kept as they are.
     */
    public void setCachedValues(List<WorkoutExercise> warmupExercises,List<WorkoutExercise> cooldownExercises, boolean cardioWarmup, boolean cardioCooldown) {
        this.warmupExercises = warmupExercises;
        this.cooldownExercises = cooldownExercises;
        this.cardioWarmup = cardioWarmup;
        this.cardioCooldown = cardioCooldown;
    }

    /**
     * Wraps the single workout in a one-element list so both entry points share the same
     * row-building path.
     */
    public void setRealTimeWorkout(RealTimeWorkout realTimeWorkout, WorkoutWeek week, WorkoutDay day) {
        List<RealTimeWorkout> realTimeWorkouts = new ArrayList<>();
        realTimeWorkouts.add(realTimeWorkout);
        setRealTimeWorkouts(realTimeWorkouts, week, day);
    }

    /**
     * Rows go into section 1 with no exercise, so getView shows only the workout name, an empty
     * subtitle and no tick. items, metaData and phase are left as they were.
     */
    public void setRealTimeWorkouts(List<RealTimeWorkout> realTimeWorkouts, WorkoutWeek week, WorkoutDay day) {
        this.week = week;
        this.day = day;
        rows.clear();
        for (int i = 0; i < realTimeWorkouts.size(); i++) {
            WorkoutDayRow row = new WorkoutDayRow(1, i, 0, realTimeWorkouts.get(i), false);
            rows.add(row);
        }

        notifyDataSetChanged();
    }

    /**
     * Metadata is computed from the new items before anything else; it does not depend on phase,
     * week or day. day and its warm-up and cool-down list collections must be non-null.
     */
    public void setItems(List<WorkoutExercise> items, WorkoutPhase phase, WorkoutWeek week, WorkoutDay day) {
        this.items = items;
        calculateMetaData();
        this.phase = phase;
        this.week = week;
        this.day = day;

        if (this.warmupExercises == null) {
            // The cardio default is chosen only when the warm-up is first picked: cardio is on
            // whenever the day offers a warm-up cardio.
            cardioWarmup = day.warmupCardio != null;
            // A single source list gives up to 4 random exercises; otherwise up to 2 come from
            // each list. For example, 3 lists of 5 give 6 exercises.
            if (day.warmupExercises.size() == 1) {
                this.warmupExercises = new ArrayList<>(takeRandom(day.warmupExercises.get(0), 4));
            }
            else {
                this.warmupExercises = new ArrayList<>();
                for (List<WorkoutExercise> exercises : day.warmupExercises) {
                    this.warmupExercises.addAll(takeRandom(exercises, 2));
                }
            }
        }
        if (this.cooldownExercises == null) {
            cardioCooldown = day.cooldownCardio != null;
            if (day.cooldownExercises.size() == 1) {
                this.cooldownExercises = new ArrayList<>(takeRandom(day.cooldownExercises.get(0), 4));
            }
            else {
                this.cooldownExercises = new ArrayList<>();
                for (List<WorkoutExercise> exercises : day.cooldownExercises) {
                    this.cooldownExercises.addAll(takeRandom(exercises, 2));
                }
            }
        }

        // Only the last exercise gets a 60 rest, so a circuit of 4 gets "", "", "", "60". The
        // lists are shallow copies, so setRest changes the same objects held in the day's lists.
        if (this.warmupExercises != null) {
            int index = 0;
            for (WorkoutExercise exercise : this.warmupExercises) {
                exercise.setRest((index == this.warmupExercises.size() - 1) ? "60" : "");
                index++;
            }
        }

        if (this.cooldownExercises != null) {
            int index = 0;
            for (WorkoutExercise exercise : this.cooldownExercises) {
                exercise.setRest((index == this.cooldownExercises.size() - 1) ? "60" : "");
                index++;
            }
        }

        calculateRows();
    }

    /**
     * Returns a new list of the first amount elements, or all of them if fewer exist; for example,
     * 2 from 5 gives elements 0 and 1.
     */
    private List<WorkoutExercise> take(List<WorkoutExercise> arr, int amount) {
        List<WorkoutExercise> exercises = new ArrayList<>(arr.subList(0, Math.min(arr.size(), amount)));
        return exercises;
    }

    /**
     * Shuffles a copy so the source order is untouched. Asking for more than exist returns
     * everything, so 3 with amount 4 gives all 3, and an empty list gives an empty result.
     */
    private List<WorkoutExercise> takeRandom(List<WorkoutExercise> arr, int amount) {
        List<WorkoutExercise> exercises = new ArrayList<>(arr);
        Collections.shuffle(exercises);
        return new ArrayList<>(exercises.subList(0, Math.min(exercises.size(), amount)));
    }

    /**
     * Needs phase, week and day from setItems. The snapshot includes the current cardio flags, so
     * a toggled section is restored on the next load.
     */
    public void saveDayToCache(Context context) {
        String positionCode = SearchOptions.getStaticCombinedId(phase, week, day);

        CachedWorkoutDay cachedWorkoutDay = getCachedWorkoutDay(positionCode);
        DataManager.getSharedInstance(context).setCachedDay(context, positionCode, cachedWorkoutDay);
    }

    public CachedWorkoutDay getCachedWorkoutDay(String positionCode) {
        return new CachedWorkoutDay(positionCode, day, items, warmupExercises, cooldownExercises, cardioWarmup, cardioCooldown);
    }

    /**
     * Row order is warm-up, main, then cool-down. If a cardio flag is on but the day has no
     * cardio, that section gets no rows at all. When the flag is off, the stretch list must be
     * non-null.
     */
    public void calculateRows() {
        rows.clear();
        if (cardioWarmup) {
            if (day.warmupCardio != null) {
                WorkoutDayRow row = new WorkoutDayRow(0, 0, 0, day.warmupCardio, false);
                rows.add(row);
            }
        }
        else {
            int arrIndex = 0;
            for (WorkoutExercise exercise : warmupExercises) {
                WorkoutDayRow row = new WorkoutDayRow(0, arrIndex, 0, exercise, false);
                rows.add(row);
                arrIndex++;
            }
        }

        // arrIndex matches the position in items, which is what getView uses to find the
        // exercise's metaData.
        int arrIndex = 0;
        for (WorkoutExercise exercise : items) {
            WorkoutDayRow row = new WorkoutDayRow(1, arrIndex, 0, exercise, false);
            rows.add(row);
            arrIndex++;
        }

        // Cool-down rows restart their index at 0 so it matches positions in cooldownExercises.
        arrIndex = 0;
        if (cardioCooldown) {
            if (day.cooldownCardio != null) {
                WorkoutDayRow row = new WorkoutDayRow(2, 0, 0, day.cooldownCardio, false);
                rows.add(row);
            }
        }
        else {
            for (WorkoutExercise exercise : cooldownExercises) {
                WorkoutDayRow row = new WorkoutDayRow(2, arrIndex, 0, exercise, false);
                rows.add(row);
                arrIndex++;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Walks items in order. evenGroup starts true and flips whenever UserInterfaceUtils.compare
     * reports a different group or groupType from the previous exercise. For example, groups A, A,
     * B give true, true, false.
     */
    private void calculateMetaData() {
        metaData.clear();

        WorkoutExercise previousExercise = null;
        boolean evenGroup = true;
        for (WorkoutExercise exercise : items) {
            WorkoutMetaData data = new WorkoutMetaData();

            if (previousExercise != null) {
                if (!UserInterfaceUtils.compare(previousExercise.group, exercise.group) || !UserInterfaceUtils.compare(previousExercise.groupType, exercise.groupType)) {
                    evenGroup = !evenGroup;
                }
            }
            data.evenGroup = evenGroup;

            // Any exercise with a non-blank group counts as grouped, but isMatching also needs a
            // non-null groupType. If groupType is null, the exercise is neither first nor last and
            // is drawn as a middle piece.
            if (UserInterfaceUtils.isNotBlank(exercise.group)) {
                data.isInGroup = true;
                data.firstInGroup = isMatching(exercise, true);
                data.lastInGroup = isMatching(exercise, false);
                data.headerText = groupTypeTitles.get(exercise.groupType);
                if (data.headerText == null) {
                    data.headerText = "";
                }
                data.headerSubtext = groupTypeText.get(exercise.groupType);
                if (data.headerSubtext == null) {
                    data.headerSubtext = "";
                }
            }

            metaData.add(data);
            previousExercise = exercise;
        }
    }

    /**
     * Gathers every item sharing both group and groupType, adjacent or not, then compares by
     * identity. For example, members at positions 2, 3 and 5 make 2 first, 5 last and 3 neither.
     * Each call scans all items, so calculateMetaData does quadratic work.
     */
    private boolean isMatching(WorkoutExercise exercise, boolean firstMatch) {
        List<WorkoutExercise> matching = new ArrayList<>();
        for (WorkoutExercise exc : items) {
            if (exercise.group != null && exercise.group.equals(exc.group) && exercise.groupType != null && exercise.groupType.equals(exc.groupType)) {
                matching.add(exc);
            }
        }

        return matching.size() > 0 && (firstMatch ? matching.get(0) == exercise : matching.get(matching.size() - 1) == exercise);
    }

    /**
     * Footer rows get their own layout and return early. Exercise rows reset every group
     * decoration before applying new state, because recycled views carry the previous row's
     * settings.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WorkoutDayRow row = rows.get(i);

        if (row.footer) {
            if (view == null) {
                view = inflater.inflate(R.layout.footer_workout_day_row, viewGroup, false);
            }

            TextView text = (TextView) view.findViewById(R.id.WorkoutDayFooterText);
            Button button = (Button) view.findViewById(R.id.WorkoutDayFooterButton);

            button.setOnClickListener(cardioClickListener);
            button.setTag(i);
            button.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);

            // The warm-up footer offers the opposite of the current mode and is hidden when the
            // day has no warm-up cardio to switch back to.
            if (row.section == 0) {
                text.setText(cardioWarmup ? "Alternatively, you can perform 4 exercises from the Dynamic Stretch Library as a circuit" : "Alternatively, you can switch back to a cardio warm up.");
                button.setText(cardioWarmup ? "Switch To Dynamic Stretches" : "Switch Back to Cardio");
                if (day.warmupCardio == null) {
                    button.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);
                }
            }

            // Same as the warm-up footer, but driven by cardioCooldown and the day's cool-down
            // cardio.
            if (row.section == 2) {
                text.setText(cardioCooldown ? "Alternatively, you can perform 4 exercises from the Static Stretch Library as a circuit" : "Alternatively, you can switch back to a cardio cool down.");
                button.setText(cardioCooldown ? "Switch To Static Stretches" : "Switch Back to Cardio");
                if (day.cooldownCardio == null) {
                    button.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);
                }
            }

            return view;
        }

        if (view == null) {
            view = inflater.inflate(R.layout.row_workout_day, viewGroup, false);
        }

        WorkoutExercise exercise = row.exercise;

        // These lookups assume the view came from row_workout_day; getItemViewType keeps footer
        // views out of this path.
        final View supersetHeader = view.findViewById(R.id.RowKimFrenchSupersetHeader);
        final TextView supersetText = (TextView) view.findViewById(R.id.RowKimFrenchSupersetTextView);
        final TextView supersetSubText = (TextView) view.findViewById(R.id.RowKimFrenchSupersetSubText);
        supersetSubText.setVisibility(View.GONE);
        final View shadowContainer = view.findViewById(R.id.ShadowContainer);
        final View supersetTop = view.findViewById(R.id.ExerciseDayRowSupersetTop);
        final View supersetBottom = view.findViewById(R.id.ExerciseDayRowSupersetBottom);
        final View supersetMiddle = view.findViewById(R.id.ExerciseDayRowSupersetMiddle);

        supersetTop.setVisibility(View.GONE);
        supersetBottom.setVisibility(View.GONE);
        supersetMiddle.setVisibility(View.GONE);
        supersetHeader.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams)shadowContainer.getLayoutParams()).bottomMargin = 0;

        // Realtime workout rows (no exercise) are in section 1 too, but have no metaData or tick.
        if (row.section == 1 && exercise != null) {
            // row.index equals the items position for rows built by calculateRows.
            WorkoutMetaData metaData = this.metaData.get(row.index);
            if (showGroups && metaData.isInGroup) {
                if (metaData.firstInGroup) {
                    supersetHeader.setVisibility(View.VISIBLE);
                    supersetText.setText(metaData.headerText);
                }
                // Bracket pieces: top for the first member, bottom for a last member that is not
                // first, and middle for the rest. A one-exercise group is both first and last, so
                // it shows only the top piece plus the extra bottom margin.
                supersetTop.setVisibility(metaData.firstInGroup ? View.VISIBLE : View.GONE);
                supersetBottom.setVisibility(!metaData.firstInGroup && metaData.lastInGroup ? View.VISIBLE : View.GONE);
                supersetMiddle.setVisibility(!metaData.firstInGroup && !metaData.lastInGroup ? View.VISIBLE : View.GONE);
                if (metaData.lastInGroup) {
                    ((RelativeLayout.LayoutParams)shadowContainer.getLayoutParams()).bottomMargin = UserInterfaceUtils.convertDiptoPix(context, 10);
                }
            }

            // The select footer appears when the next item starts a group, so it marks the end of
            // the run before a new group.
            View selectFooter = view.findViewById(R.id.RowSelectDayFooter);
            selectFooter.setVisibility(isLastInType(row.index) ? View.VISIBLE : View.GONE);
        }

        // Completion is checked only for main-section exercises; warm-up, cool-down and realtime
        // rows are never complete.
        boolean complete = false;
        if (row.section == 1 && exercise != null) {
            complete = exercise.isComplete(phase, week, day);
        }

        TextView titleTextView = (TextView) view.findViewById(R.id.RowKimFrenchTitle);
        // Realtime rows have no exercise, so their name comes from realTimeWorkout.
        titleTextView.setText(exercise != null ? exercise.getName() : row.realTimeWorkout.getName());
        titleTextView.setTextColor(Color.BLACK);

        TextView subtitleTextView = (TextView) view.findViewById(R.id.RowKimFrenchSubtitle);
        subtitleTextView.setText(exercise != null ? exercise.getSetsRepsString() : "");

        ImageView selectionImageView = (ImageView) view.findViewById(R.id.RowKimFrenchTick);
        // Clears any tick left over from a recycled view. Only exercise rows of section 1 show one.
        selectionImageView.setImageBitmap(null);
        selectionImageView.setOnClickListener(markAsCompleteClickListener);
        selectionImageView.setTag(i);

        if (complete) {
            selectionImageView.setImageResource(R.drawable.completed);
        }

        // Every main-section exercise row always shows the tick as a tap target: fully opaque when
        // complete and faded to 0.3 when not.
        if (row.section == 1 && exercise != null) {
            selectionImageView.setImageResource(R.drawable.completed);
            selectionImageView.setAlpha(complete ? 1 : 0.3f);
        }

        return view;
    }

    /**
     * The bounds check makes the final item return false, since it has no next item.
     */
    private boolean isLastInType(int position) {
        return metaData.size() > position + 1 && metaData.get(position + 1).firstInGroup;
    }

    /**
     * Row taps are ignored; completion changes come only through the tick's own listener.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    protected boolean isRowEnabled(int i) {
        return true;
    }

    @Override
    public void onClick(View view) {
        Integer rowNumber = (Integer)view.getTag();
    }

    private View.OnClickListener swapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WorkoutDayRow row = rows.get((Integer)view.getTag());
            swapExercise(row.index, row.section, row.exercise);
        }
    };

    public void swapExercise(int index, int section, WorkoutExercise exercise) {}

    /**
     * The tag holds the row position set in getView, and the row is looked up again at click time.
     */
    private View.OnClickListener markAsCompleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WorkoutDayRow row = rows.get((Integer)view.getTag());
            markAsComplete(row.index, row.section, row.exercise);
        }
    };

    /**
     * Toggles completion for a main-section exercise. Other sections and realtime workout rows are
     * ignored.
     */
    public void markAsComplete(int rowIndex, int section, WorkoutExercise exercise) {
        // Day completion is read before the change so showWorkoutComplete fires only when this tap
        // moves the day from incomplete to complete. Tapping an incomplete exercise adds a record,
        // and tapping a complete one queues the record for deletion.
        if (section == 1 && exercise != null) {
            boolean markedAsComplete = exercise.isComplete(phase, week, day);
            boolean wasComplete = day.isComplete(phase, week);

            if (!markedAsComplete) {
                String workoutRecordId = SearchOptions.getStaticWorkoutRecordId(phase, week, day, exercise, true);
                String positionCode = SearchOptions.getStaticPositionalWorkoutRecordId(phase, week, day, exercise);

                // The new record starts from the exercise's planned sets and keeps the exercise's
                // index as its order.
                WorkoutRecord workoutRecord = new WorkoutRecord(exercise.getSets());
                workoutRecord.order = exercise.index;

                DataManager.getSharedInstance(context).addWorkoutRecord(context, workoutRecord, workoutRecordId, positionCode, true);

                notifyDataSetChanged();

                boolean nowComplete = day.isComplete(phase, week);
                if (!wasComplete && nowComplete) {
                    showWorkoutComplete(exercise);
                }
            }
            else {
                String workoutRecordId = SearchOptions.getStaticWorkoutRecordId(phase, week, day, exercise, true);
                String positionCode = SearchOptions.getStaticPositionalWorkoutRecordId(phase, week, day, exercise);

                DataManager.getSharedInstance(context).addWorkoutRecordToDelete(context, workoutRecordId, positionCode, true);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing here; it is called only on the incomplete-to-complete transition, with the
     * exercise whose record finished the day.
     */
    protected void showWorkoutComplete(WorkoutExercise exercise) {

    }

    /**
     * Flips the cardio flag for the tapped footer's section and saves to the cache before
     * rebuilding, so the stored day matches what is shown. A tap in any other section skips the
     * flag and save but still rebuilds the rows and metadata.
     */
    private View.OnClickListener cardioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer tag = (Integer)view.getTag();
            WorkoutDayRow row = rows.get(tag);
            if (row.section == 0) {
                cardioWarmup = !cardioWarmup;
                saveDayToCache(context);
            }
            else if (row.section == 2) {
                cardioCooldown = !cardioCooldown;
                saveDayToCache(context);
            }

            calculateRows();
            calculateMetaData();
            notifyDataSetChanged();
        }
    };
}
