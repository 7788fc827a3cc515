/*
 * Steps through the exercises of a workout group one at a time, recording a set of results for
 * each and then moving to the next group. Every onResume reads the group and options from the
 * intent, and setupExercise shows the exercise at exerciseIndex with its stored record or a fresh
 * one. done saves the current record and moves to the next exercise. After the last exercise,
 * goToCompleted posts records for sync and either shows a completion popup or calls nextStep.
 * nextStep hands the next group to WorkoutViewActivity through its static fields and finishes.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.adapters.RecordWorkoutAdapter;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.WorkoutExercise;
import com.aldevia.qdq.model.WorkoutGroup;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

public class RecordWorkoutActivity extends BaseActivity {
    private RecordWorkoutAdapter recordWorkoutAdapter;
    private ListView recordWorkoutList;
    private WorkoutExercise exercise;
    private WorkoutGroup exerciseGroup;
    private SearchOptions options;
    private Button lbsButton;
    private Button kgButton;
    private TextView subTitle;

    /**
     * Position in exerciseGroup.exercises; it is not reset on resume, so returning to this screen
     * keeps the current exercise, and only onNewIntent sets it back to 0.
     */
    int exerciseIndex = 0;
    private boolean showWorkoutComplete = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_workout);

        recordWorkoutList = (ListView) findViewById(R.id.RecordWorkoutList);
        recordWorkoutList.setItemsCanFocus(true);

        recordWorkoutAdapter = new RecordWorkoutAdapter(this);
        recordWorkoutList.setAdapter(recordWorkoutAdapter);
        recordWorkoutList.setOnItemClickListener(recordWorkoutAdapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View topView = inflater.inflate(R.layout.header_record_workout, null);
        recordWorkoutList.addHeaderView(topView);

        View footerView = inflater.inflate(R.layout.footer_150, null);
        recordWorkoutList.addFooterView(footerView);

        subTitle = (TextView) findViewById(R.id.HeaderTitle);
        lbsButton = (Button) findViewById(R.id.btnLbs);
        kgButton = (Button) findViewById(R.id.btnKg);
        setupUnitsToggle();

        // Read once here, unlike exercise, exerciseGroup and options, which are read again on
        // every resume.
        showWorkoutComplete = getIntent().getBooleanExtra(
                "showWorkoutComplete", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so an intent replaced in onNewIntent takes effect; setupExercise
        // then replaces exercise with the one at exerciseIndex.
        exercise = (WorkoutExercise) getIntent().getSerializableExtra("exercise");
        exerciseGroup = (WorkoutGroup) getIntent().getSerializableExtra(
                "exerciseGroup");
        options = (SearchOptions) getIntent().getSerializableExtra("options");

        setupExercise();

        if (options != null) {
            if (options.category != null) {
                options.category.getId();
            }

            if (options.programme != null) {
                options.programme.getId();
            }
        }
    }

    private void setupExercise() {
        // The index stays in range because done advances it only while it is below size - 1.
        exercise = exerciseGroup.exercises.get(exerciseIndex);

        String recordId = options.getWorkoutRecordId(exercise, true);
        WorkoutRecord record = DataManager.getSharedInstance(this)
                .getWorkoutRecord(recordId);
        WorkoutRecord pbRecord = DataManager.getSharedInstance(this).personalBestForExerciseRecords
                .get(exercise.getId());

        if (pbRecord != null) {
            pbRecord.getBestRecord();
        }

        // A stored record is used only when its set count equals the exercise's sets; otherwise a
        // new record for the exercise goes to the adapter.
        if (record == null
                || record.getRecords().size() != exercise.getSetsInt()) {
            record = new WorkoutRecord(exercise);
            recordWorkoutAdapter.setWorkoutRecord(record, exerciseGroup,
                    exercise, options);
        } else {
            recordWorkoutAdapter.setWorkoutRecord(record, exerciseGroup,
                    exercise, options);
        }

        subTitle.setText(exercise.getName());
    }

    /**
     * Fills in missing or mismatched records for every exercise in the group, not only those after
     * exerciseIndex, then goes straight to completion.
     */
    public void skip(View view) {
        for (WorkoutExercise exercise : exerciseGroup.exercises) {
            WorkoutRecord record = DataManager.getSharedInstance(this)
                    .getWorkoutRecord(options.getWorkoutRecordId(exercise, true));

            if (record == null
                    || record.getRecords().size() != exercise.getSetsInt()) {
                record = new WorkoutRecord(exercise);

                DataManager.getSharedInstance(this).addWorkoutRecord(
                        this,
                        record,
                        options.getWorkoutRecordId(exercise, true),
                        options.getPositionalWorkoutRecordId(exercise),
                        false);
            }
        }

        goToCompleted();
    }

    public void done(View view) {
        // Saves the adapter's record under the id of the exercise chosen by setupExercise.
        WorkoutRecord record = recordWorkoutAdapter.getWorkoutRecord();
        record.synced = false;
        record.resetDate();
        DataManager.getSharedInstance(this).addWorkoutRecord(this,
                record,
                options.getWorkoutRecordId(exercise, true),
                options.getPositionalWorkoutRecordId(exercise),
                false);

        // With 3 exercises, indexes 0 and 1 advance to the next exercise, and index 2 finishes the
        // group.
        if (exerciseIndex >= exerciseGroup.exercises.size() - 1) {
            goToCompleted();
        } else {
            exerciseIndex++;

            setupExercise();
        }
    }

    public void selectUnits(View view) {
        DataManager.getSharedInstance(this).weightUnitsForExercise = view == lbsButton ? UserInterfaceUtils.WEIGHT_UNITS_LBS
                : UserInterfaceUtils.WEIGHT_UNITS_KG;

        setupUnitsToggle();

        recordWorkoutAdapter.notifyDataSetChanged();
    }

    /**
     * The selected unit's button gets the white background and the other gets the blue one.
     */
    private void setupUnitsToggle() {
        lbsButton.setBackgroundResource(DataManager.getSharedInstance(this).weightUnitsForExercise
                .equals(UserInterfaceUtils.WEIGHT_UNITS_LBS) ? R.drawable.rounded_5_white
                : R.drawable.rounded_5_blue);
        kgButton.setBackgroundResource(DataManager.getSharedInstance(this).weightUnitsForExercise
                .equals(UserInterfaceUtils.WEIGHT_UNITS_KG) ? R.drawable.rounded_5_white
                : R.drawable.rounded_5_blue);
    }

    private void goToCompleted() {
        // Posts records before the popup or the next step, so both paths start a sync.
        DataSyncManager.getSharedInstance(this).postWorkoutRecords(this, null);
        if (showWorkoutComplete) {
            // Shown as a dialog over this activity with a transparent background and blur behind;
            // this activity is not finished here.
            WorkoutCompletePopup2Activity builder = new WorkoutCompletePopup2Activity(this, options);
            builder.getWindow().setBackgroundDrawable(null);
            builder.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            builder.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            builder.show();
        } else {
            nextStep();
        }
    }

    /**
     * Passes the next group to WorkoutViewActivity through its static fields and finishes; when
     * there is no next group it only finishes.
     */
    public void nextStep() {
        WorkoutGroup group = exerciseGroup.getNextGroup();

        if (group != null) {
            WorkoutExercise firstExercise = group.exercises.get(0);

            WorkoutViewActivity.EXERCISE_GROUP_TO_SET = group;
            WorkoutViewActivity.EXERCISE_TO_SET = firstExercise;
            // true only when groupType is not null and contains either the warm-up or the
            // cool-down group name.
            WorkoutViewActivity.WARMUP_OR_COOLDOWN_TO_SET = ((firstExercise.groupType != null) && (firstExercise.groupType
                    .contains("warmupset_group")
                    || firstExercise.groupType.contains("cooldownset_group")));

            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        this.setIntent(intent);
        // Restarts at the first exercise, since onResume will read the new intent's group.
        exerciseIndex = 0;
    }
}
