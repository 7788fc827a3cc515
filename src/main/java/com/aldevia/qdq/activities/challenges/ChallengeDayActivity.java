/*
 * Shows one challenge: a header with its name, instructions, banner, week count and trainer, a
 * horizontal week picker, a list of the chosen week's workouts, and the equipment it needs.
 * onCreate builds the screen from the challenge passed in the intent, wires the list and week
 * adapters, and starts a background fetch of the full challenge. completeLoadItems then swaps in
 * the server copy, refreshes the header and equipment, and jumps to the first week with an
 * unfinished workout. Completed workouts and the current challenge live in DataManager, so the
 * list dimming and the join button text are recomputed from it on resume and after join or leave.
 * The join/leave post and the load run on worker threads and hand their results back through
 * runOnUiThread.
 */
package com.aldevia.qdq.activities.challenges;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.fitness.EquipmentAdapter;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetailAdapter;
import com.aldevia.qdq.model.Equipment;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.DataSyncManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChallengeDayActivity extends BaseNavBarActivity implements DataSyncManagerDelegate {

    // The challenge and the week currently shown
    protected ServerChallenge challenge;
    protected WorkoutWeek week;

    private RecyclerView detailsRecyclerView;
    private TextView title, text, perWeekText, timeText, leftText, rightText, weeksText, trainerName;
    private ImageView imageView, trainerImage;
    private ListView dayList;
    private ChallengeDayAdapter challengeAdapter;
    private ChallengeDayWeeksAdapter weeksAdapter;
    private Button joinButton;

    private EquipmentAdapter equipmentAdapter;
    private RecyclerView equipmentRecyclerView;
    private RecyclerView weeksRecyclerView;
    private View equipmentTitle;

    boolean setIncomplete = false;

    /******** ACTIVITY METHODS AND HELP ********/

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_challenge_day);

        // Get our intent data
        this.challenge = (ServerChallenge) this.getIntent().getSerializableExtra("challenge");
        // This starting week is replaced once goToNextIncompleteDay picks a week, both at the end
        // of onCreate and again after the server load.
        this.week = (WorkoutWeek) this.getIntent().getSerializableExtra("week");
        int selectedDayIndex = this.getIntent().getIntExtra("selectedDayIndex", 0);
        int selectedWeekIndex = this.getIntent().getIntExtra("selectedWeekIndex", 0);
        WorkoutDay day = (WorkoutDay) this.getIntent().getSerializableExtra("day");

        // Set up our list
        this.dayList = (ListView) findViewById(R.id.ProgrammesList);
        UserInterfaceUtils.disableAutofill(this.dayList);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The header takes list position 0, so every workout row sits one position later than its
        // index in the adapter's rows; onItemClick below relies on this.
        View headerView = inflater.inflate(R.layout.header_challenge_day, null);
        this.dayList.addHeaderView(headerView);

        View footerView = inflater.inflate(R.layout.footer_challenge_day, null);
        this.dayList.addFooterView(footerView);

       this.equipmentTitle = this.findViewById(R.id.EquipmentListTitle);

        // Find our views
        this.title = (TextView) findViewById(R.id.HeaderTitle);
        this.text = (TextView) findViewById(R.id.HeaderText);
        this.imageView = (ImageView) findViewById(R.id.HeaderImage);
        this.perWeekText = (TextView) findViewById(R.id.WorkoutDayPerWeekText);
        this.timeText = (TextView) findViewById(R.id.WorkoutDayTimeText);
        this.trainerName = (TextView) findViewById(R.id.LibraryCategoryTrainerName);
        this.trainerImage = (ImageView) findViewById(R.id.LibraryCategoryTrainerImage);
        this.leftText = (TextView) findViewById(R.id.ShortcutLeftText);
        this.rightText = (TextView) findViewById(R.id.ShortcutRightText);
        this.weeksText = (TextView) findViewById(R.id.LibraryCategoryWeeks);
        this.joinButton = (Button) findViewById(R.id.ChallengeDayJoinButton);

        this.detailsRecyclerView = (RecyclerView) findViewById(R.id.LibraryCategoryRecyclerView);

        // Details
        if (this.detailsRecyclerView != null) {
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
            flexboxLayoutManager.setFlexDirection(FlexDirection.COLUMN);
            flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
            this.detailsRecyclerView.setLayoutManager(flexboxLayoutManager);
            QDQPlannerRowDetailAdapter qdqPlannerRowDetailAdapter = new QDQPlannerRowDetailAdapter(this, this.challenge.getDetails());
            qdqPlannerRowDetailAdapter.setHasStableIds(true);
            this.detailsRecyclerView.setAdapter(qdqPlannerRowDetailAdapter);
            this.detailsRecyclerView.setHasFixedSize(true);
            this.detailsRecyclerView.setEnabled(false);
        }

        // Show the day data
        this.setupDay();

        // Create our adapter
        this.challengeAdapter = new ChallengeDayAdapter(this) {
            // ListView positions count the header, so one is subtracted to get the row index. For
            // example, tapping the first workout gives position 1, which becomes index 0. Taps on
            // a row's inner button arrive here too, already shifted by one by the adapter, so both
            // routes use the same offset.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                int offset = 1;
                position -= offset;

                // A negative index means the header was tapped, and an index past the rows means
                // the footer was tapped; both are ignored.
                if (position < 0 || position >= this.rows.size()) return;

                ChallengeDayRow row = this.rows.get(position);
                RealTimeWorkout workout = row.realTimeWorkout;

                Intent i = new Intent(ChallengeDayActivity.this, ChallengeDetailActivity.class);
                i.putExtra("challenge", ChallengeDayActivity.this.challenge);
                i.putExtra("workout", workout);
                i.putExtra("day", row.day);
                ChallengeDayActivity.this.startActivity(i);
            }
        };
        this.dayList.setAdapter(this.challengeAdapter);
        this.dayList.setOnItemClickListener(this.challengeAdapter);

        // Equipment
        this.equipmentRecyclerView = (RecyclerView) findViewById(R.id.KimFrenchEquipment);
        this.equipmentAdapter = new EquipmentAdapter(this, new ArrayList<Equipment>());
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.equipmentRecyclerView.setLayoutManager(llm);
        this.equipmentRecyclerView.setAdapter(this.equipmentAdapter);

        // Load our items
        this.loadItems();

        // Set up our weeks
        this.weeksRecyclerView = (RecyclerView) findViewById(R.id.WorkoutPlannerDays);

        // Tapping a week in the picker reaches showWeek, which hands it to showTheWeek so the
        // header, the list and the picker selection change together.
        this.weeksAdapter = new ChallengeDayWeeksAdapter(this, this.challenge.weeks) {
            protected void showWeek(WorkoutWeek week) {
                ChallengeDayActivity.this.showTheWeek(week);
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        weeksRecyclerView.setLayoutManager(layoutManager);
        weeksRecyclerView.setAdapter(this.weeksAdapter);

        this.goToNextIncompleteDay();
    }

    // Shows and scrolls to the first week with an incomplete workout, or the last week if all are complete.
    private void goToNextIncompleteDay() {

        // Find the next incomplete week
        WorkoutWeek nextIncompleteWeek = this.challenge == null || !UserInterfaceUtils.isNotBlank(this.challenge.weeks) ? null : this.challenge.weeks.get(this.challenge.weeks.size() - 1);
        // The last week is the fallback; the loop replaces it with the first week that has any
        // workout whose id is missing from completedWorkouts. For example, if week 1 is all done
        // and week 2 has one open workout, week 2 is chosen; if every week is done, the last week
        // stays. A week with no workouts counts as complete.
        if (this.challenge != null && UserInterfaceUtils.isNotBlank(this.challenge.weeks)) {
            for (WorkoutWeek w : this.challenge.weeks) {

                boolean isWeekCompleted = true;

                // Go through all of the workouts in the week to see if any has not been completed yet.
                for (RealTimeWorkout rtw : w.getRealTimeWorkouts()) {
                    // The same challenge-derived id is what the adapter checks to dim rows, so
                    // week selection and row dimming agree.
                    String workoutId = this.challenge.getWorkoutId(rtw);
                    if (!DataManager.getSharedInstance(this).completedWorkouts.contains(workoutId)) {
                        isWeekCompleted = false;
                    }
                }

                // Break if this week isn't complete.
                if (!isWeekCompleted) {
                    nextIncompleteWeek = w;
                    break;
                }
            }
        }

        // If incomplete week was found...
        if (nextIncompleteWeek != null) {

            // Find the index of the week...
            int index = this.challenge.weeks.indexOf(nextIncompleteWeek);

            // Then show the week.
            this.week = nextIncompleteWeek;
            // showTheWeek already refreshes the header and rebuilds the workout rows for this
            // week.
            this.showTheWeek(nextIncompleteWeek);

            this.setIncomplete = true;
            this.setupDay();

            // SCROLL to next incomplete week by using the index
            this.weeksRecyclerView.scrollToPosition(Math.min(weeksAdapter.getItemCount() - 1, index));
        }
    }

    public void joinChallenge(View view) {

        // This is computed once on the UI thread and handed to both the post and the completion,
        // so the local state flips the same way the request asked for: true means leave, false
        // means join.
        boolean isCurrent = this.challenge.id != null && DataManager.getSharedInstance(this).currentChallenge != null && this.challenge.id.equals(DataManager.getSharedInstance(this).currentChallenge.id);
        this.showProgress("Posting...");
        new Thread(new Runnable() {
            public void run() {
                final JSONObject response = WebService.getInstance().postJoinRemoveChallenge(ChallengeDayActivity.this.challenge, null, isCurrent, ChallengeDayActivity.this);
                ChallengeDayActivity.this.runOnUiThread(new Runnable() { public void run() {
                    ChallengeDayActivity.this.completePostJoinRemoveChallenge(response, isCurrent);
                }});
            }
        }).start();
    }

    /**
     * A null response means no reply and shows a connection message. Code 1 flips the stored
     * current challenge and relabels the button. Any other code, including a missing one, which
     * optInt reads as 0, shows a retry message and changes nothing.
     */
    private void completePostJoinRemoveChallenge(JSONObject response, boolean isCurrent) {
        this.hideProgress();
        if (response == null) {
            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
        } else {
            if (response.optInt("code") == 1) {

                if (isCurrent) {
                    DataManager.getSharedInstance(this).setCurrentChallenge(this, null);
                } else {
                    DataManager.getSharedInstance(this).setCurrentChallenge(this, this.challenge);
                }

                this.setupJoinButton();

            } else {
                UserInterfaceUtils.showToastMessage(this, "Error, please try again.");
            }
        }
    }

    public void showShare(View view) {
        // Only the challenge is passed to the base class share method; every other argument is
        // null or false.
        this.showShare(null, this.challenge, null, null, null, null, false);
    }

    /***** DAY METHODS ****/
    private void setupDay() {
        // Does nothing until a challenge exists. It is called again after every week change and
        // after the server load, so every field is overwritten each time.
        if (this.challenge != null) {

            this.title.setText(this.challenge.name);
            this.text.setText(this.challenge.instructions);
            UserInterfaceUtils.safeSetImage(this, this.imageView, this.challenge.imageBanner);
            this.weeksText.setText(this.challenge.getNumberOfWeeks() + " WEEKS");
            this.perWeekText.setText(this.challenge.perWeekText);
            this.timeText.setText(this.challenge.timeText);

            this.leftText.setText(this.challenge.getLeftBoxMessage());
            this.leftText.setVisibility(View.VISIBLE);
            // Concatenating with an empty string turns the sign-up count into text.
            this.rightText.setText("" + this.challenge.numberSignedUp);
            this.rightText.setVisibility(View.VISIBLE);

            // Clear the trainer until it is found
            this.trainerImage.setImageBitmap(null);
            this.trainerName.setText("");

            // The trainer is resolved by id from DataManager; if it is not found, the image and
            // name stay blank.
            Trainer trainer = DataManager.getSharedInstance(this).getTrainer(this.challenge.trainer);

            if (trainer != null) {
                UserInterfaceUtils.safeSetImage(this, this.trainerImage, trainer.imageUrl);
                this.trainerName.setText(trainer.name);
            }
        }
    }

    // Shows the given week to the user.
    protected void showTheWeek(WorkoutWeek week) {

        // The week is stored first so the rest of the screen reads the new selection. Rows pair
        // each workout with the day at the same index, and the picker is told which week to
        // highlight.
        this.week = week;

        this.setupDay();

        this.challengeAdapter.setRealTimeWorkouts(week.getRealTimeWorkouts(), week.getDaysList(), this.challenge);
        this.weeksAdapter.setItems(this.challenge.weeks, week);

    }

    /**
     * Missing equipment ids count as an empty list. The list and its title are hidden together
     * whenever no equipment matches.
     */
    private void setupEquipment() {

        List<String> equipmentIds = this.challenge.equipmentIds != null ? this.challenge.equipmentIds : new ArrayList<String>();
        List<Equipment> equipment = DataManager.getSharedInstance(this).getEquipmentByIds(equipmentIds);
        this.equipmentAdapter.setItems(equipment);
        this.equipmentRecyclerView.setVisibility(this.equipmentAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        this.equipmentTitle.setVisibility(this.equipmentAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override protected void onResume() {
        super.onResume();
        // Redrawing re-reads completedWorkouts, so a workout finished on the detail screen shows
        // as done on return; the join button text is likewise re-read from the current challenge.
        this.challengeAdapter.notifyDataSetChanged();
        this.setupJoinButton();

        // Watch history is posted and then fetched with this activity as the delegate, so synced
        // is called back to refresh the rows.
        DataSyncManager.getSharedInstance(this).postVideoWatchHistory(this, null);
        DataSyncManager.getSharedInstance(this).getVideoWatchHistory(this, this);
    }

    private void setupJoinButton() {

        boolean isCurrent = this.challenge.id != null && DataManager.getSharedInstance(this).currentChallenge != null && this.challenge.id.equals(DataManager.getSharedInstance(this).currentChallenge.id);

        this.joinButton.setText(isCurrent ? "LEAVE CHALLENGE" : "JOIN CHALLENGE");
    }

    public void synced() {
        // The delegate callback may arrive off the UI thread, so the adapter refresh is posted to
        // it.
        this.runOnUiThread(new Runnable() { public void run() {
            ChallengeDayActivity.this.challengeAdapter.notifyDataSetChanged();
        }});
    }

    private void loadItems() {
        // The progress indicator stays up until completeLoadItems hides it, whatever the outcome.
        this.showProgress("Loading...");
        new Thread(new Runnable() {
            public void run() {
                final JSONObject results = WebService.getInstance().getServerChallenge(ChallengeDayActivity.this, ChallengeDayActivity.this.challenge.id);
                ChallengeDayActivity.this.runOnUiThread(new Runnable() { public void run() {
                    ChallengeDayActivity.this.completeLoadItems(results);
                }});
            }
        }).start();
    }

    private void completeLoadItems(JSONObject results) {
        this.hideProgress();
        // Only code 1 counts as success; a missing code reads as -1. On failure the intent's
        // challenge stays on screen and no message is shown.
        if (results != null && results.optInt("code", -1) == 1) {

            // The field is replaced with a new object built from the reply, so anything that reads
            // challenge from here on sees the server data.
            this.challenge = new ServerChallenge(results.optJSONObject("challenge"));
            this.setupDay();
            // This runs only when there is at least one week. Week 0 is only a starting selection;
            // goToNextIncompleteDay below replaces it.
            if (UserInterfaceUtils.isNotBlank(this.challenge.weeks)) {
                this.weeksAdapter.setItems(this.challenge.weeks, this.challenge.weeks.get(0));
            }

            this.setupEquipment();
            // This runs again with the fresh weeks, now that completed workouts can be matched
            // against them.
            this.goToNextIncompleteDay();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored intent is replaced, so later getIntent calls return it; the fields read
        // in onCreate keep their values.
        this.setIntent(intent);
    }

    protected ImageButton getButtonToHighlight() {
        // The first navigation bar button is marked as the active tab on this screen.
        return this.nav1Button;
    }

    public String[] getHelpDetails() {
        // Help title and key shown for this screen.
        return new String[] { "Exercise Phases List", "exercise_phases_list" };
    }

}
