/*
 * Shows one on-demand plan: a header with its name, description and banner, a list of the selected
 * day's realtime workouts, and a horizontal strip of every day in the plan. The plan, and
 * optionally a week and day, arrive as serializable intent extras. Picking a day in the strip goes
 * through showTheDay, which stores the week and day, refills the header and workout list, and
 * re-highlights the strip. When no day was passed in, onResume fetches the full plan on a
 * background thread, rebuilds it on the UI thread and jumps to the first day not yet completed.
 */
package com.aldevia.qdq.activities.ondemandplans;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OnDemandPlanActivity extends BaseNavBarActivity {

    private OnDemandPlanAdapter dayAdapter;

    /**
     * The plan being shown and the selected week and day; day stays null until one is passed in or
     * chosen, and loadItems uses that null to decide whether to fetch.
     */
    protected OnDemandPlan onDemandPlan;
    protected WorkoutWeek week;
    protected WorkoutDay day;

    private ListView dayList;
    private TextView title, description;
    private ImageView imageView;

    private RecyclerView daysRecyclerView;
    private OnDemandPlanDaysAdapter daysAdapter;
    /**
     * Set once goToNextIncompleteDay has chosen a day, so it does not move the selection again.
     */
    boolean setIncomplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_demand_plan);

        onDemandPlan = (OnDemandPlan) this.getIntent().getSerializableExtra("onDemandPlan");
        week = (WorkoutWeek) this.getIntent().getSerializableExtra("week");
        day = (WorkoutDay) this.getIntent().getSerializableExtra("day");

        dayList = (ListView) findViewById(R.id.ProgrammesList);
        UserInterfaceUtils.disableAutofill(dayList);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_on_demand_plan, null);
        // The header becomes list position 0, which is why the click handler subtracts one to
        // reach a workout index.
        dayList.addHeaderView(header);

        View footer = inflater.inflate(R.layout.footer_150, null);
        dayList.addFooterView(footer);

        title = (TextView) findViewById(R.id.HeaderTitle);
        description = (TextView) findViewById(R.id.HeaderDescription);
        imageView = (ImageView) findViewById(R.id.HeaderImage);

        dayAdapter = new OnDemandPlanAdapter(this){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Realtime Workouts (position 0 is the header)
                int index = position - 1;
                // A header click gives index -1 and the footer gives an index equal to the workout
                // count; the range check drops both, and nothing happens before a day is set.
                if (day != null) {
                    List<RealTimeWorkout> realtimeWorkouts = day.realtimeWorkouts;
                    if (index >= 0 && index < realtimeWorkouts.size()) {

                        RealTimeWorkout realTimeWorkout = realtimeWorkouts.get(index);
                        showRealtimeWorkoutDetail(realTimeWorkout);
                    }
                }
            }
        };

        dayList.setAdapter(dayAdapter);
        dayList.setOnItemClickListener(dayAdapter);

        // Runs before the days strip exists; it touches only the header views and dayAdapter, so
        // daysAdapter is not needed yet.
        setupDay();

        daysRecyclerView = (RecyclerView) findViewById(R.id.WorkoutPlannerDays);

        // Overrides the strip's empty showDay hook so that tapping a day updates this screen.
        daysAdapter = new OnDemandPlanDaysAdapter(this, onDemandPlan, day){
            @Override
            protected void showDay(WorkoutWeek week, WorkoutDay day) {
                showTheDay(week, day);
            }
        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        daysRecyclerView.setLayoutManager(layoutManager);
        daysRecyclerView.setAdapter(daysAdapter);
    }

    /**
     * Walks the weeks and days in order and selects the first day that isComplete reports as not
     * done, then scrolls the strip to it; daysComplete counts the finished days passed on the way.
     */
    private void goToNextIncompleteDay(){
        if(!setIncomplete && onDemandPlan.weeks.size() != 0){
            WorkoutWeek week = null;
            WorkoutDay day = null;

            int daysComplete = 0;
            for(int i = 0; i < onDemandPlan.weeks.size(); i++){
                week = onDemandPlan.weeks.get(i);
                for(int j = 0; j < week.getDays().size(); j++) {
                    day = week.days.get(j);
                    if (!day.isCompleteOnDemand(this)) {
                        // Pushing i past the end stops the outer loop too, leaving week and day on
                        // the first incomplete day.
                        i = onDemandPlan.weeks.size();
                        break;
                    }

                    daysComplete++;
                }
            }

            // If every day is complete, the loops run out and the last day visited is shown.
            // daysComplete is the chosen day's flat strip index: with three-day weeks and four
            // days done it is 4, the second day of week two; with all six done it is 6, clamped to
            // the last item, 5.
            if(week != null && day != null) {
                showTheDay(week, day);
                setIncomplete = true;
                daysRecyclerView.scrollToPosition(Math.min(daysAdapter.getItemCount() - 1, daysComplete));
            }
        }
    }

    public void addToSchedule(View view){
        // Opens the add-to-schedule dialog for this plan starting from the current date, with a
        // transparent window background and the content behind it blurred.
        AddOnDemandPlanPopupDialog addOnDemandPlanPopupDialog = new AddOnDemandPlanPopupDialog(this, onDemandPlan, null, null, new Date());
        addOnDemandPlanPopupDialog.getWindow().setBackgroundDrawable(null);
        addOnDemandPlanPopupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        addOnDemandPlanPopupDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        addOnDemandPlanPopupDialog.show();
    }

    private void setupDay(){
        title.setText(onDemandPlan.name);
        description.setText(onDemandPlan.description);
        UserInterfaceUtils.safeSetImage(this, imageView, onDemandPlan.imageBanner);

        // With no day selected, the workout list keeps its previous contents, which are empty at
        // first.
        if (day != null) {
            dayAdapter.setWorkouts(day.realtimeWorkouts);
        }
    }

    protected void showTheDay(WorkoutWeek week, WorkoutDay day){
        this.week = week;
        this.day = day;
        setupDay();

        // Re-binding the strip with the new day moves the highlight, because the strip compares
        // days by reference.
        daysAdapter.setItems(onDemandPlan, day);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadItems();
        // Rows read completion state from DataManager when they are bound, so redrawing on resume
        // picks up any change to it.
        dayAdapter.notifyDataSetChanged();
    }

    private void loadItems(){
        // Fetches only while no day is selected; once a day is chosen, later resumes skip the
        // request.
        if(day != null){return;}

        showProgress("Loading...");

        // The web request runs off the UI thread. Its result, which may be null, is passed back
        // through runOnUiThread because completeLoad updates views.
        new Thread(new Runnable() {
            public void run() {
                final JSONObject results = WebService.getInstance().getOnDemandPlan(OnDemandPlanActivity.this, onDemandPlan.id);

                OnDemandPlanActivity.this.runOnUiThread(new Runnable(){
                    public void run() {
                        completeLoad(results);
                    }
                });
            }
        }).start();
    }

    private void completeLoad(JSONObject results){
        hideProgress();

        if(results != null) {
            // The plan is replaced only when the response code is 1 and carries a
            // realtime_workout_plan object; otherwise the plan from the intent stays.
            if(results.optInt("code") == 1){
                // Realtime workouts
                JSONObject realtimeWorkout = results.optJSONObject("realtime_workout_plan");
                if(realtimeWorkout != null){
                    onDemandPlan = new OnDemandPlan(realtimeWorkout);
                }
            }

            // Auto-selection happens only when nothing is chosen yet. Week 0 is set first, then
            // replaced by the day that goToNextIncompleteDay finds.
            if(week == null && day == null && onDemandPlan != null) {
                if (UserInterfaceUtils.isNotBlank(onDemandPlan.weeks)) {
                    week = onDemandPlan.weeks.get(0);

                    if (UserInterfaceUtils.isNotBlank(week.days)) {
                        goToNextIncompleteDay();
                    }
                }
            }

            dayAdapter.notifyDataSetChanged();
            // Passing the current plan object keeps the strip in step with a replaced plan.
            daysAdapter.setItems(onDemandPlan, day);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the stored intent; the extras are read in onCreate, so the plan shown does
        // not change here.
        setIntent(intent);
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav1Button;
    }

    /**
     * Lists the selected day's realtime workouts. Its own onItemClick does nothing; row clicks are
     * handled by the override created in onCreate.
     */
    public class OnDemandPlanAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        protected List<RealTimeWorkout> workouts;
        private SimpleDateFormat dateFormat;

        protected LayoutInflater inflater;

        public OnDemandPlanAdapter(Context context){
            super();
            this.workouts = new ArrayList<>();

            dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy", false);
            inflater = LayoutInflater.from(context);

        }

        public int getCount(){
            return this.workouts.size();
        }

        public Object getItem(int index){
            return this.workouts.get(index);
        }

        public void setWorkouts(List<RealTimeWorkout> workouts) {
            // Copies the list, so later appends through addWorkouts leave day.realtimeWorkouts
            // unchanged.
            this.workouts = new ArrayList<>(workouts);
            notifyDataSetChanged();
        }

        public void addWorkouts(List<RealTimeWorkout> workouts){
            this.workouts.addAll(workouts);
            notifyDataSetChanged();
        }

        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = this.inflater.inflate(R.layout.row_realtime_workouts, parent, false);
            }

            RealTimeWorkout realTimeWorkout = workouts.get(position);

            TextView theTitle = (TextView)convertView.findViewById(R.id.RowRealtimeWorkoutsTitle);
            theTitle.setText(realTimeWorkout.getName());

            TextView theSubtitle = (TextView)convertView.findViewById(R.id.RowRealtimeWorkoutsSubtitle);
            String theTimeString = UserInterfaceUtils.prettyTimeString(realTimeWorkout.time*60, false, "d", "hr", "min", "s", true, false, " ");
            // The subtitle joins the trainer, the duration when time is above zero, and the posted
            // date as dd-MM-yyyy, separated by " | ". With no trainer it starts with "with "
            // alone, and getDatePosted is taken as milliseconds for Date.
            String theTrainerString = "with " + (realTimeWorkout.getTrainer() != null ? realTimeWorkout.getTrainer().name:"");
            String theSubTitleString = theTrainerString + (realTimeWorkout.time > 0 ? " | " + theTimeString:"");
            theSubTitleString += " | " + dateFormat.format(new Date(realTimeWorkout.getDatePosted()));
            theSubtitle.setText(theSubTitleString);

            // Pulse on live now
            UserInterfaceUtils.pulse(convertView.findViewById(R.id.LiveNowTagDot));

            DataManager dataManager = DataManager.getSharedInstance(OnDemandPlanActivity.this);
            // The completed marker shows when the workout's id is in completedWorkouts. The add
            // button is always hidden, and exactly one of the live and on-demand tags shows.
            convertView.findViewById(R.id.RowRealtimeWorkoutsCompleted).setVisibility(dataManager.completedWorkouts.contains(realTimeWorkout.getId()) ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.RowRealtimeWorkoutsAdd).setVisibility(View.GONE);
            convertView.findViewById(R.id.LiveNowTag).setVisibility(realTimeWorkout.live ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.OnDemandTag).setVisibility(realTimeWorkout.live ? View.GONE : View.VISIBLE);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }
}
