/*
 * Records one set of a workout group: it shows the set's rows for each exercise in the group and
 * runs a rest timer. The group comes from the static field exerciseGroup, which must be assigned
 * before the activity starts because onCreate reads it through setupExercise. onCreate builds the
 * list, wires the timer and reads options and showWorkoutComplete from the intent, then
 * setupExercise loads stored or fresh records and starts the timer. done and skip save records and
 * then call goToCompleted. On the last set goToCompleted opens RecordWorkoutActivity; on any other
 * set it moves the shared group to the next set.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.adapters.RecordSetAdapter;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.WorkoutExercise;
import com.aldevia.qdq.model.WorkoutGroup;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.TimerView;
import com.aldevia.qdq.utils.TimerViewDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordSetActivity extends BaseActivity implements
        TimerViewDelegate {
    private RecordSetAdapter recordSetAdapter;
    private ListView recordWorkoutList;
    /**
     * Static and shared with the caller, so the currentSet and currentExercise changes made in
     * goToCompleted are seen by whatever holds this same object.
     */
    public static WorkoutGroup exerciseGroup;
    private TimerView restTimerView;
    private Button pausePlayButton;
    private SearchOptions options;
    /**
     * Static flag checked on every onResume; true hides the record list but keeps the rest of the
     * layout.
     */
    public static boolean warmupOrCooldown;
    private boolean showWorkoutComplete = false;
    private Button lbsButton;
    private Button kgButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_set);

        recordWorkoutList = (ListView) findViewById(R.id.RecordWorkoutList);
        // Lets focusable views inside rows take focus instead of the whole row being selected.
        recordWorkoutList.setItemsCanFocus(true);

        recordSetAdapter = new RecordSetAdapter(this);
        recordWorkoutList.setAdapter(recordSetAdapter);
        // The adapter both supplies the rows and handles clicks; the header added below counts in
        // the click positions it receives.
        recordWorkoutList.setOnItemClickListener(recordSetAdapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View topView = inflater.inflate(R.layout.header_record_set, null);
        recordWorkoutList.addHeaderView(topView);

        View footerView = inflater.inflate(R.layout.footer_300, null);
        recordWorkoutList.addFooterView(footerView);

        lbsButton = (Button) findViewById(R.id.btnLbs);
        kgButton = (Button) findViewById(R.id.btnKg);
        setupUnitsToggle();

        pausePlayButton = (Button) findViewById(R.id.RecordSetPausePlay);

        restTimerView = (TimerView) findViewById(R.id.RestTimerView);
        restTimerView.justShowSeconds = true;
        // Both delegate callbacks are empty here, so the timer ending changes nothing in this
        // screen.
        restTimerView.setDelegate(this);

        TextView restTimerTextView = (TextView) findViewById(R.id.RestTimerTextView);
        restTimerView.setTimerLabel(restTimerTextView);
        restTimerView.setExtraProgressBar((ProgressBar) findViewById(R.id.RestCircularProgressBar));

        // options must be present, because setupExercise, skip and done use it without a null
        // check.
        options = (SearchOptions) getIntent().getSerializableExtra("options");
        showWorkoutComplete = getIntent().getBooleanExtra(
                "showWorkoutComplete", false);

        // Runs last because it needs options and the timer view set up above.
        setupExercise();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applied on each resume, so a change to the static flag while paused shows up on
        // return.
        if (warmupOrCooldown) {
            recordWorkoutList.setVisibility(View.INVISIBLE);
        } else {
            recordWorkoutList.setVisibility(View.VISIBLE);
        }
    }

    private void setupExercise() {
        List<WorkoutRecord> workoutRecords = new ArrayList<WorkoutRecord>();

        // Builds one record per exercise, in exercise order; done relies on this order to pair the
        // record at index ii with exercise ii.
        for (WorkoutExercise exercise : exerciseGroup.exercises) {
            String recordId = options.getWorkoutRecordId(exercise, true);
            WorkoutRecord record = DataManager.getSharedInstance(this)
                    .getWorkoutRecord(recordId);

            // A stored record is reused only when its set count matches the exercise; for example
            // a stored record with 3 sets for a 4-set exercise is replaced by a new one.
            if (record == null
                    || record.getRecords().size() != exercise.getSetsInt()) {
                record = new WorkoutRecord(exercise);
            }

            workoutRecords.add(record);
        }

        // From the third set of a drop set, the first record is appended sets() - 3 more times.
        // All copies are the same object, so an edit to one appears in every row. For example,
        // sets() = 5 adds 2 copies; 3 or fewer adds none.
        if ("dropset_group".equals(exerciseGroup.exercises.get(0).groupType) && exerciseGroup.currentSet > 1) {
            for (int ii = 0; ii < exerciseGroup.sets() - 3; ii++) {
                workoutRecords.add(workoutRecords.get(0));
            }
        }

        recordSetAdapter.setWorkoutRecords(workoutRecords, exerciseGroup,
                options);

        // The rest length is taken from the group's last exercise.
        WorkoutExercise lastExercise = exerciseGroup.exercises
                .get(exerciseGroup.exercises.size() - 1);

        // Both circuit types get fixed lengths of 90 and 60; any other type uses that exercise's
        // own rest value.
        if ("abs_circuit_group".equals(lastExercise.groupType) ||
                "hiit_circuit_group".equals(lastExercise.groupType)) {
            restTimerView.startTimerForLength(90);
        } else if ("circuit_group".equals(lastExercise.groupType)) {
            restTimerView.startTimerForLength(60);
        } else {
            restTimerView.startTimerForLength(lastExercise.getRestInt());
        }
    }

    public void onPause() {
        super.onPause();
    }

    private void setupUnitsToggle() {
    }

    public void pausePlay(View view) {
        // A pausedAt of zero or more is treated as paused, so this resumes; a negative value means
        // running, so this pauses. The button text names the next action.
        if (restTimerView.pausedAt >= 0) {
            restTimerView.unpause();
            pausePlayButton.setText("Pause");
        } else {
            restTimerView.pause();
            pausePlayButton.setText("Play");
        }
    }

    /**
     * Writes a fresh record only for exercises without a usable stored one, so complete stored
     * records are left as they are.
     */
    public void skip(View view) {
        for (WorkoutExercise exercise : exerciseGroup.exercises) {
            WorkoutRecord record = DataManager.getSharedInstance(this)
                    .getWorkoutRecord(options.getWorkoutRecordId(exercise, true));

            if (record == null
                    || record.getRecords().size() != exercise.getSetsInt()) {
                record = new WorkoutRecord(exercise);

                DataManager.getSharedInstance(this).addWorkoutRecord(this,
                        record, options.getWorkoutRecordId(exercise, true),
                        options.getPositionalWorkoutRecordId(exercise), false);
            }
        }

        goToCompleted();
    }

    /**
     * The loop stops at the exercise count, so drop-set duplicate rows added in setupExercise are
     * not saved again; for example, one exercise with sets() = 5 shows 3 rows but saves only the
     * first.
     */
    public void done(View view) {
        int ii = 0;

        for (WorkoutRecord record : recordSetAdapter.workoutRecords) {
            if (ii >= exerciseGroup.exercises.size()) {
                break;
            }
            // Each record is marked unsynced and its date is reset before it is written under the
            // exercise's id.
            record.synced = false;
            record.resetDate();
            DataManager.getSharedInstance(this).addWorkoutRecord(this, record,
                    options.getWorkoutRecordId(exerciseGroup.exercises.get(ii), true),
                    options.getPositionalWorkoutRecordId(exerciseGroup.exercises.get(ii)),
                    false);

            ii++;
        }

        goToCompleted();
    }

    /**
     * The unit is stored in DataManager, so it also applies in RecordWorkoutActivity.
     */
    public void selectUnits(View view) {
        DataManager.getSharedInstance(this).weightUnitsForExercise = view == lbsButton ? UserInterfaceUtils.WEIGHT_UNITS_LBS
                : UserInterfaceUtils.WEIGHT_UNITS_KG;

        setupUnitsToggle();

        // Redraws the rows so weights appear in the new unit.
        recordSetAdapter.notifyDataSetChanged();
    }

    private void goToCompleted() {
        // currentSet is counted from zero. With sets() = 3, the calls take it from 0 to 1, then
        // from 1 to 2, and at 2 the next call opens RecordWorkoutActivity. In both branches this
        // activity then finishes.
        if (exerciseGroup.currentSet == exerciseGroup.sets() - 1) {
            Intent intent = new Intent(this, RecordWorkoutActivity.class);
            intent.putExtra("exercise", exerciseGroup.exercises.get(0));
            intent.putExtra("exerciseGroup", exerciseGroup);
            intent.putExtra("options", options);
            intent.putExtra("showWorkoutComplete", showWorkoutComplete);
            startActivity(intent);
        } else {
            exerciseGroup.currentSet++;
            exerciseGroup.currentExercise = 0;
        }

        finish();
    }

    @Override
    public void timerFinished(TimerView timerView) {
    }

    @Override
    public void timerUpdated(TimerView timerView) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only replaces the stored intent; options and showWorkoutComplete were read in onCreate
        // and are not read again.
        this.setIntent(intent);
    }
}
