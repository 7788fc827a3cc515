/*
 * Shows a horizontal strip of days for the week before, the week of and the week after today, and
 * under it a list of the real-time workouts that start on the selected day. The selection lives in
 * static fields, so it carries over to a new instance of the activity while the process lives.
 * Choosing a day refilters the cached week of workouts through QDQScheduleAdapter.setupWeek, and a
 * week change or a resume also starts a background fetch whose newest result replaces the cache
 * and refilters again. A row's add button finishes the activity and opens AddWorkoutPopupDialog on
 * the static qdqPlannerActivity, which the caller has to set first.
 */
package com.aldevia.qdq.activities.qdqplanner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.nutrition.NutritionDayAdapter;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerDiaryEntry;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;
import com.aldevia.qdq.views.ObjectButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleActivity extends BaseNavBarActivity {

    public static String[] DAYS = new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    public static QDQPlannerDiaryEntry diaryEntry;
    /**
     * selectedWeekIndex indexes dates (0 previous week, 1 current, 2 next) and dayIndex is the day
     * offset 0 to 6 from that week's first date; being static, both survive into the next
     * instance.
     */
    public static int selectedWeekIndex = 0;
    public static int dayIndex = 0;
    public static int addingToDayIndex = 0;
    /**
     * Must be set before a row's add button is tapped, since the add dialog is built on it after
     * this activity finishes.
     */
    public static QDQPlannerActivity qdqPlannerActivity;

    private ListView listView;
    private RecyclerView daysRecyclerView;
    private NutritionDayAdapter daysAdapter;
    private QDQScheduleAdapter adapter;
    private View addEntryContainer;

    private List<Date> dates = new ArrayList<>();
    private List<RealTimeWorkout> workouts = new ArrayList<>();
    /**
     * Cleared after the first layout pass so the day strip scrolls to the selection only once per
     * instance.
     */
    private boolean NEEDS_TO_SET_SELECTED_WEEK_INDEX = true;
    /**
     * Incremented by each fetch; a fetch result is applied only if no newer fetch started after
     * it.
     */
    private int loadGeneration = 0;
    /**
     * Week offsets from today, START_WEEK inclusive and END_WEEK exclusive, giving three weeks:
     * -1, 0 and 1.
     */
    private int START_WEEK = -1;
    private int END_WEEK = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        listView = (ListView) findViewById(R.id.QDQPlannerList);
        UserInterfaceUtils.disableAutofill(listView);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_schedule, null);
        listView.addHeaderView(header);
        View footer = inflater.inflate(R.layout.footer_150, null);
        listView.addFooterView(footer);

        adapter = new QDQScheduleAdapter(this);
        daysRecyclerView = (RecyclerView) findViewById(R.id.QDQPlannerDays);
        // The day strip reports taps as a week index and a day, which go to chooseDay.
        daysAdapter = new NutritionDayAdapter(this, new ArrayList<Date>(), START_WEEK){
            @Override
            protected void showDate(Date date, int week, int day) {
                chooseDay(week, day);

            }
        };

        LinearLayoutManager daysManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        daysRecyclerView.setLayoutManager(daysManager);
        daysRecyclerView.setAdapter(daysAdapter);
        // dates must be filled before setupWeek, which reads dates.get(selectedWeekIndex).
        setupDates();
        adapter.setupWeek();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        addEntryContainer = findViewById(R.id.AddEntryContainer);

        // The week index does not change here, so chooseDay only refilters and updates the strip;
        // the first fetch comes from onResume.
        chooseDay(selectedWeekIndex, dayIndex);

        View main = findViewById(R.id.Content);
        main.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first limits myOnGlobalLayout to the first layout
                        // pass, when the strip already has a width.
                        main.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        myOnGlobalLayout();
                    }
                }
        );

    }

    protected void myOnGlobalLayout(){
        super.myOnGlobalLayout();

        if (NEEDS_TO_SET_SELECTED_WEEK_INDEX) {
            // Offset in dp: 40 per week up to and including the selected one, plus 60 per day up
            // to the middle of the selected day, minus half the strip width; e.g. week 1, day 2 on
            // a 360 dp strip gives 80 + 60 * 9.5 = 650, minus 180, a scroll of 470 dp.
            double scrollAmount = 40 * (selectedWeekIndex + 1) + 60 * (selectedWeekIndex * 7 + dayIndex + 0.5) - convertPixtoDip(daysRecyclerView.getWidth()) / 2.0;
            // Posted rather than run inline, so the scroll happens after the current layout work.
            daysRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    daysRecyclerView.smoothScrollBy(convertDiptoPix((int) scrollAmount), 0);
                }
            }, 0);
        }
        NEEDS_TO_SET_SELECTED_WEEK_INDEX = false;
    }

    private void setupDates(){
        // setup calendar
        dates = new ArrayList<>();
        for (int i = START_WEEK; i < END_WEEK; i++) {
            Date date1 = new Date();
            // The 1000L factor makes the product a long; for i = -1 it is -604,800,000 ms, one
            // week back from now, before that week's Monday is taken.
            long weekTime = i * 7 * 24 * 3600 * 1000L;
            date1.setTime(date1.getTime() + weekTime);

            Date dateMonday = UserInterfaceUtils.getMondayOfWeek(date1);

            dates.add(dateMonday);
        }
        // Hands the rebuilt dates and the current selection to the strip adapter.
        daysAdapter.setItems(dates, selectedWeekIndex, dayIndex);
    }

    private void chooseDay(int week, int day){
        int oldWeekIndex = selectedWeekIndex;
        selectedWeekIndex = week;
        dayIndex = day;

        // The cached workouts are from the previously fetched week, so after a week change the
        // list matches little or nothing until the fetch below returns.
        adapter.setupWeek();
        daysAdapter.setItems(dates, selectedWeekIndex, dayIndex);

        // A day change within the same week reuses the cached list; only a week change refetches.
        if (oldWeekIndex != selectedWeekIndex){
            loadRealtimeWorkouts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        // Dates are rebuilt on every resume so the three weeks follow the current clock, then the
        // list is refiltered and the selected week fetched again.
        setupDates();
        adapter.setupWeek();
        loadRealtimeWorkouts();
    }

    protected ImageButton getButtonToHighlight() {
        return nav3Button;
    }

    // add an entry to the dairy
    public void addEntry(View v){
        addEntryContainer.setVisibility(View.VISIBLE);
    }

    public void closeAdditionalMeal(View v){
        addEntryContainer.setVisibility(View.GONE);
    }

    public void addFromLibrary(View v){
        addAdditionaMeal(0);
    }

    public void addFromSchedule(View v){
        addAdditionaMeal(1);
    }

    public void addFromGymPlan(View v){
        addAdditionaMeal(2);
    }

    /**
     * All three add handlers end here, which hides the add-entry container; closeAdditionalMeal
     * ignores its View, so null is passed.
     */
    private void addAdditionaMeal(int type){
        closeAdditionalMeal(null);

    }

    public String[] getHelpDetails() {
        return new String[]{"Meals", "meals"};
    }

    private class QDQScheduleAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

        protected LayoutInflater inflater;
        private Context context;
        private SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy", false);
        private List<RealTimeWorkout> filteredWorkouts = new ArrayList<>();

        public QDQScheduleAdapter(Context c) {
            context = c;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps workouts whose start time falls in [week start + dayIndex days, one day later),
         * end exclusive so a workout at the next midnight belongs to the next day; e.g. dayIndex 3
         * starts 259,200,000 ms after the week's first date.
         */
        public void setupWeek(){

            // filter out the items that are not in the day
            long tsDayStart = dates.get(selectedWeekIndex).getTime() + dayIndex * 24 * 3600 * 1000L;
            long tsDayEnd = tsDayStart + 24 * 3600 * 1000L;
            filteredWorkouts.clear();
            for (RealTimeWorkout workout : workouts){
                long datePosted = workout.getDatePosted();
                if (datePosted >= tsDayStart && datePosted < tsDayEnd){
                    filteredWorkouts.add(workout);
                }
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return filteredWorkouts.size();
        }

        public Object getItem(int position) {
            return filteredWorkouts.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final RealTimeWorkout workout = filteredWorkouts.get(position);

            // Rows are recycled, so every view in the row is set on each call rather than only
            // when it is inflated.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.row_schedule, parent, false);
            }

            ObjectButton button = (ObjectButton) rowView.findViewById(R.id.RowScheduleAdd);
            // The row position rides on the button so addListener can find the workout; it is set
            // on each bind because the row may have been reused for another position.
            button.object1 = position;
            button.setOnClickListener(addListener);

            TextView title = (TextView) rowView.findViewById(R.id.RowScheduleTitle);
            TextView leftTitle = (TextView) rowView.findViewById(R.id.RowScheduleLeftTitle);
            TextView leftSubtitle = (TextView) rowView.findViewById(R.id.RowScheduleLeftSubtitle);
            title.setText("");

            TextView subTitle = (TextView) rowView.findViewById(R.id.RowScheduleSubTitle);
            title.setText(workout.getName());

            // workout.time is multiplied by 60 before formatting, and the duration is appended
            // only when time is positive; a missing trainer leaves the subtitle as "with " alone.
            String duration = UserInterfaceUtils.prettyTimeString(workout.time * 60, false, "d", "hr", "min", "s", true, false, " ");
            String trainer = workout.getTrainer() != null ? workout.getTrainer().name : "";

            String sub = "with " + trainer;
            if (workout.time > 0) {
                sub += " | " + duration;
            }

            subTitle.setText(sub);
            leftTitle.setText("starts");
            leftSubtitle.setText(UserInterfaceUtils.TIME_FORMATTER.format(new Date(workout.getDatePosted())));
            // When the planner flag is set, the local-time format replaces the time just written.
            if (QDQPlannerActivity.SHOW_LOCAL_TIME_ON_SCHEDULE) {
                leftSubtitle.setText(UserInterfaceUtils.LOCAL_TIME_FORMATTER.format(new Date(workout.getDatePosted())));
            }

            return rowView;
        }

        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        private View.OnClickListener addListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ObjectButton button = (ObjectButton) v;
                int position = (int) button.object1;

                // position indexes filteredWorkouts as it stood at the last bind.
                RealTimeWorkout workout = (RealTimeWorkout) filteredWorkouts.get(position);

                // The activity finishes before the dialog is shown, and the dialog is attached to
                // qdqPlannerActivity rather than to this one.
                ScheduleActivity.this.finish();

                AddWorkoutPopupDialog dialog = new AddWorkoutPopupDialog(qdqPlannerActivity, workout);
                QDQPlannerActivity.SHOWING_ADD_POPUP = true;
                // The transparent background and the blur-behind flag let the planner show through
                // behind the dialog.
                dialog.getWindow().setBackgroundDrawable(null);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dialog.show();
            }
        };
    }

    private void loadRealtimeWorkouts(){
        // The generation number and the week date are captured on the UI thread before the fetch
        // starts, so later chooseDay calls cannot change what this request asks for or whether its
        // answer is applied.
        final int generation = ++loadGeneration;
        final Date weekDate = dates.get(selectedWeekIndex);
        new Thread(new Runnable() {
            public void run() {
                final JSONObject results = WebService.getInstance().getWeeklyRealTimeWorkouts(ScheduleActivity.this, weekDate, 1, null, null, null);
                runOnUiThread(new Runnable(){
                    public void run() {
                        // A newer fetch has started since this one, so this result belongs to a
                        // stale request and is dropped.
                        if (generation != loadGeneration) {
                            return;
                        }
                        completeLoadRealtimeWorkout(results);
                    }
                });
            }
        }).start();
    }

    private void completeLoadRealtimeWorkout(JSONObject response){
        hideProgress();
        // A null response leaves the cache as it was; a response whose responseCode is not 1
        // replaces it with an empty list.
        if (response != null){
            List<RealTimeWorkout> newRealTimeWorkouts = new ArrayList<>();
            if (response.optInt("responseCode") == 1) {
                JSONArray realTimeWorkoutsJSON = response.optJSONArray("realtime_workouts");
                for (int i = 0; i < realTimeWorkoutsJSON.length(); i++) {
                    // Each entry is parsed on its own; one that throws is logged and skipped, and
                    // the rest are kept.
                    try {
                        JSONObject realTimeWorkoutJSON = realTimeWorkoutsJSON.getJSONObject(i);
                        RealTimeWorkout realTimeWorkout = new RealTimeWorkout(realTimeWorkoutJSON);
                        newRealTimeWorkouts.add(realTimeWorkout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The cache is replaced, not merged, then refiltered for the selected day.
            workouts = newRealTimeWorkouts;
            adapter.setupWeek();

        }
    }

}
