/*
 * Guides a user through the exercises and sets of a workout group: it plays each exercise's
 * looping video, can show a 3-second countdown first, runs a timer for timed exercises and takes
 * reps and weight for the current set. The exercise and group arrive either through the static
 * hand-off fields, which are read once in onResume, or through intent extras. Each move to a new
 * position calls setupExerciseDetails, which makes sure a workout record exists and binds the
 * record row, and then setupExerciseVideo, which resets the timers and starts playback. Navigation
 * changes currentExercise and currentSet on the shared WorkoutGroup, or hands off to
 * RecordSetActivity or RecordWorkoutActivity when there is rest or the group ends.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.WorkoutExercise;
import com.aldevia.qdq.model.WorkoutGroup;
import com.aldevia.qdq.model.WorkoutPhase;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.model.WorkoutSetRecord;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.TimerView;
import com.aldevia.qdq.utils.TimerViewDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.views.TextureVideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements TimerViewDelegate so that both the exercise timer and the rest timer report back
 * through timerFinished and timerUpdated below.
 */
public class WorkoutViewActivity extends BaseNavBarActivity implements TimerViewDelegate {
	private WorkoutExercise exercise;
	private WorkoutGroup exerciseGroup;
	/**
	 * When true, the record-workout row is hidden, and finishing the last set moves on to the next
	 * group instead of recording.
	 */
	private boolean warmupOrCooldown;

	private ProgressBar circularProgressBar;
	private TextView timerTextView;
	private View timerContainerView;
	private ImageView videoViewThumbnail;
	private TextureVideoView videoView;
	private ProgressBar countdownProgressBar;
	private TextView countdownTitle;
	private TextView countdownSubTitle;
	private View countdownContainer;
	private TextView countdownLabel;
	private View methodView;
	private View methodInfoButton;
	private TextView methodTextView;
	private TextView myTitleLabel;
	private TextView mySetsLabel;
	private ImageButton playButton;

	private SearchOptions options;
	private Timer timer;
	/**
	 * URL of the clip now loaded into videoView; playVideo compares it case-insensitively so the
	 * same clip is not loaded again.
	 */
	private String playingVideo;
	private TimerView timerView;
	private TimerView restTimerView;

	/**
	 * Number of 25 ms ticks elapsed in the running countdown; countdown() sets it back to 0 when
	 * the countdown ends, so the next countdown starts from zero.
	 */
	private int countdownCount = 0;
	private boolean showCountdown = false;
	/**
	 * Only used to put the first "3" on the label; the running value is computed from
	 * countdownCount.
	 */
	private int countdown = 3;
	/**
	 * Set by the prepare callback, so whichever comes last, the end of the countdown or the
	 * prepare callback, starts playback.
	 */
	private boolean videoReady = false;
	/**
	 * True only until the first onResume, so the full setup with an optional countdown runs once
	 * per instance.
	 */
	private boolean restartOnResume = true;
	/**
	 * Set before launching another screen, so that returning reloads the video and timer without a
	 * countdown.
	 */
	private boolean resetVideoOnResume = false;
	/**
	 * Taken only on the intent-extras path; with the day's completion afterwards it decides
	 * whether the workout-complete flag is sent.
	 */
	private boolean wasNotComplete = false;

	/**
	 * Static hand-off from other screens; onResume copies these and then clears the exercise and
	 * group fields.
	 */
	public static WorkoutExercise EXERCISE_TO_SET;
	public static WorkoutGroup EXERCISE_GROUP_TO_SET;
	public static boolean WARMUP_OR_COOLDOWN_TO_SET;
	/**
	 * When set, the next onResume clears it and finishes this screen without any setup.
	 */
	public static boolean FINISH_ON_RESUME;

	private View timerContainer;
	private TextView recordWorkoutTitleLabel;
	private TextView setLabel;
	private EditText reps;
	private EditText weight;
	private EditText previousReps;
	private EditText previousWeight;
	private WorkoutRecord workoutRecord;
	private WorkoutSetRecord workoutSetRecord;
	/**
	 * One watcher per EditText, so repeated setupRecordExercise calls retarget the existing
	 * watcher instead of adding another listener each time.
	 */
	private Map<EditText, MyTextWatcher> editTextToWatchers = new HashMap<>();
	private View restView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only finds and wires views here; no exercise data is bound until onResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout_view);

		this.restView = findViewById(R.id.RestView);
		this.restTimerView = (TimerView) findViewById(R.id.RestTimerView);
		this.restTimerView.justShowSeconds = false;
		this.restTimerView.setDelegate(this);
		TextView restTimerTextView = (TextView) findViewById(R.id.RestTimerTextView);
		this.restTimerView.setTimerLabel(restTimerTextView);
		ProgressBar restCircularProgressBar = (ProgressBar) findViewById(R.id.RestCircularProgressBar);
		this.restTimerView.setExtraProgressBar(restCircularProgressBar);

		this.timerContainer = findViewById(R.id.TimerContainerView);

		this.timerContainerView = findViewById(R.id.TimerViewContainer);
		this.timerView = (TimerView) findViewById(R.id.TimerView);
		this.timerView.setDelegate(this);
		this.timerTextView = (TextView) findViewById(R.id.TimerTextView);
		this.timerView.setTimerLabel(this.timerTextView);
		this.timerView.justShowSeconds = true;
		this.circularProgressBar = (ProgressBar) findViewById(R.id.CircularProgressBar);
		this.timerView.setExtraProgressBar(this.circularProgressBar);
		this.methodView = findViewById(R.id.ExerciseViewMethodView);
		this.methodInfoButton = findViewById(R.id.ExerciseViewInfoButton);
		this.methodTextView = (TextView) findViewById(R.id.ExerciseViewTextView);
		this.videoViewThumbnail = (ImageView) findViewById(R.id.VideoViewThumbnail);
		this.videoView = (TextureVideoView) findViewById(R.id.VideoView);
		this.videoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
		this.countdownProgressBar = (ProgressBar) findViewById(R.id.CountdownProgressBar);
		this.countdownTitle = (TextView) findViewById(R.id.CountdownTitle);
		this.countdownSubTitle = (TextView) findViewById(R.id.CountdownSubTitle);
		this.countdownContainer = findViewById(R.id.ExerciseViewCountdownContainer);
		this.countdownLabel = (TextView) findViewById(R.id.ExerciseViewCountdownLabel);
		this.myTitleLabel = (TextView) findViewById(R.id.ExerciseViewTitle);
		this.mySetsLabel = (TextView) findViewById(R.id.ExerciseViewSets);
		this.playButton = (ImageButton) findViewById(R.id.ExerciseViewPlayButton);

		this.recordWorkoutTitleLabel = (TextView) findViewById(R.id.RecordWorkoutRowTitleTextView);
		this.setLabel = (TextView) findViewById(R.id.RecordWorkoutRowSetTextView);
		this.reps = (EditText) findViewById(R.id.RecordWorkoutRowReps);
		this.weight = (EditText) findViewById(R.id.RecordWorkoutRowWeight);
		this.previousReps = (EditText) findViewById(R.id.RecordWorkoutRowPreviousReps);
		this.previousWeight = (EditText) findViewById(R.id.RecordWorkoutRowPreviousWeight);

		// Run the layout hook once, after the content has first been laid out
		final View activityRootView = findViewById(R.id.Content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						myOnGlobalLayout();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked first, so a screen further along can close this one by setting the flag before
		// it returns.
		if (WorkoutViewActivity.FINISH_ON_RESUME) {
			WorkoutViewActivity.FINISH_ON_RESUME = false;
			this.finish();
			return;
		}
		// The static hand-off wins over the extras; once exerciseGroup is set, later resumes take
		// the exercise from the group's currentExercise, which picks up position changes other
		// screens made on the shared group.
		if (WorkoutViewActivity.EXERCISE_TO_SET != null) {
			this.exercise = WorkoutViewActivity.EXERCISE_TO_SET;
			this.exerciseGroup = WorkoutViewActivity.EXERCISE_GROUP_TO_SET;
			this.warmupOrCooldown = WorkoutViewActivity.WARMUP_OR_COOLDOWN_TO_SET;
			WorkoutViewActivity.EXERCISE_TO_SET = null;
			WorkoutViewActivity.EXERCISE_GROUP_TO_SET = null;
		}
		this.showCountdown = this.getIntent().getBooleanExtra("showCountdown", false);
		if (this.exerciseGroup == null) {
			this.options = (SearchOptions) this.getIntent().getSerializableExtra("options");
			this.exercise = (WorkoutExercise) this.getIntent().getSerializableExtra("exercise");
			this.exerciseGroup = (WorkoutGroup) this.getIntent().getSerializableExtra("exerciseGroup");
			this.warmupOrCooldown = this.getIntent().getBooleanExtra("warmupOrCooldown", false);
			// Depends on options having come from the extras on this path.
			this.wasNotComplete = !options.day.isComplete(this.options.programme, this.options.week);
		} else {
			this.exercise = this.exerciseGroup.exercises.get(this.exerciseGroup.currentExercise);
		}

		this.setupExerciseDetails();
		// The first resume does the full setup, with a countdown if requested; later resumes
		// reload the video only when a hand-off asked for it, otherwise the video and timers are
		// left as they are.
		if (this.restartOnResume) {
			this.setupExerciseVideo(this.showCountdown);
			this.restartOnResume = false;
		} else if (this.resetVideoOnResume) {
			this.setupExerciseVideo(false);
			this.resetVideoOnResume = false;
		}
	}

	private void setupExerciseVideo(boolean showCountdown) {
		// Stops both timers and hides the rest and timer views before the new exercise is loaded.
		this.timerView.cancel();
		this.restTimerView.cancel();
		this.restView.setVisibility(View.GONE);
		this.timerContainerView.setVisibility(View.GONE);
		// With a countdown, the exercise timer starts when the countdown ends; without one, it is
		// started by playVideo or the prepare callback.
		this.playVideo(showCountdown);

		if (showCountdown) {
			// Clears the field so the request is used up by this call.
			this.showCountdown = false;
			this.countdownContainer.setVisibility(View.VISIBLE);
			// Relies on countdownCount being 0, which countdown() ensures when each countdown
			// ends.
			this.countdown = 3;
			this.countdownLabel.setText(this.countdown + "");
			scheduleCountdown();
		} else {
			this.countdownContainer.setVisibility(View.GONE);
			if (this.exercise != null && this.methodInfoButton != null) {
				this.methodInfoButton.setVisibility(!UserInterfaceUtils.isNotBlank(this.exercise.getMethod()) ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	private void setupExerciseTimer() {
		// Both containers are hidden first; only exercises with useTime() get the exercise timer
		// shown again, so rep-based exercises show no timer.
		this.timerContainer.setVisibility(View.GONE);
		this.timerContainerView.setVisibility(View.GONE);

		// Playback is starting, so the button shows the pause icon.
		this.playButton.setImageResource(R.drawable.pause);
		if (this.exercise.useTime()) {
			int time = this.exercise.getTimeInSeconds();
			this.timerView.unpause();
			this.timerView.startTimerForLength(time);
			this.timerView.playBeep = true;
			// Cleared on each start so the beep can sound once for this run.
			this.timerView.playedBeep = false;

			this.timerContainerView.setVisibility(View.VISIBLE);
			this.myOnGlobalLayout();
		}
	}

	private void setupExerciseDetails() {
		// Runs before setupRecordExercise so that a record exists for the programme before it is
		// read; this reads options.programme, so options must be non-null.
		this.saveWorkoutRecord();

		if (this.options != null && this.options.category != null) {
			this.countdownTitle.setText(this.options.category.name);
		}
		this.countdownSubTitle.setText(this.exercise.getName());
		this.myTitleLabel.setText(this.exercise.getName());
		this.mySetsLabel.setText(this.exerciseGroup.getSetsRepsString(this.exercise));

		// Warmup and cooldown sets are not recorded, so the record row is hidden.
		this.findViewById(R.id.RecordWorkoutContainer).setVisibility((this.warmupOrCooldown ? View.GONE : View.VISIBLE));
		this.methodView.setVisibility(View.GONE);
		this.methodInfoButton.setVisibility(!UserInterfaceUtils.isNotBlank(this.exercise.getMethod()) ? View.INVISIBLE : View.VISIBLE);
		this.methodTextView.setText(this.exercise.getMethod());
		this.setupPreviousRecords();


		this.setupRecordExercise();
	}

	private void setupRecordExercise() {
		// Rebuilds the record when it is missing or its set count differs from the exercise's; for
		// example, a stored 3-set record for an exercise now set at 4 is replaced by a new 4-set
		// record.
		String workoutRecordId = this.options.getWorkoutRecordId(this.exercise, true);
		this.workoutRecord = DataManager.getSharedInstance(this).getWorkoutRecord(workoutRecordId);
		if (this.workoutRecord == null || this.workoutRecord.getRecords().size() != this.exercise.getSetsInt()) {
			String positionalWorkoutRecordId = this.options.getPositionalWorkoutRecordId(this.exercise);
			this.workoutRecord = new WorkoutRecord(this.exercise.getSets());
			this.workoutRecord.order = this.exercise.index;
			DataManager.getSharedInstance(this).addWorkoutRecord(this, this.workoutRecord, workoutRecordId, positionalWorkoutRecordId, false);
		}
		// Needs currentSet to be below the record's set count, which the check above ensures for
		// the current exercise.
		this.workoutSetRecord = (WorkoutSetRecord) this.workoutRecord.getRecords().get(this.exerciseGroup.currentSet);

		this.recordWorkoutTitleLabel.setText(exercise.getName());
		// Shows a one-based set number: currentSet 0 is shown as "Set 1".
		this.setLabel.setText("Set " + (this.exerciseGroup.currentSet + 1));
		// Watchers are attached before the setText calls below, so those calls run
		// afterTextChanged and write the shown values back into workoutSetRecord, with the weight
		// converted back to kg.
		this.addAndSetWatcher(reps, true, false, false);
		this.addAndSetWatcher(weight, false, true, false);

		WorkoutSetRecord previousRecord = this.exerciseGroup.getPreviousRecord(workoutRecordId, this.exerciseGroup.currentSet);
		reps.setText(this.workoutSetRecord.getReps());
		// Weights are stored in kg and shown in lbs when the user's weight units for exercises are
		// lbs; blankForZero shows an empty field for zero.
		String weightVal = UserInterfaceUtils.convertFromKgs(this.workoutSetRecord.getWeight(), DataManager.getSharedInstance(this).weightUnitsForExercise.equals(UserInterfaceUtils.WEIGHT_UNITS_LBS), true);
		weight.setText(UserInterfaceUtils.blankForZero(weightVal));

		String previousWeightVal = (previousRecord != null ? previousRecord.getWeight() : "");
		String previousRepsVal = (previousRecord != null ? previousRecord.getReps() : "");
		String convertedPreviousWeight = UserInterfaceUtils.convertFromKgs(previousWeightVal, DataManager.getSharedInstance(this).weightUnitsForExercise.equals(UserInterfaceUtils.WEIGHT_UNITS_LBS), true);
		this.previousWeight.setText(UserInterfaceUtils.blankForZero(convertedPreviousWeight));
		// The check is on the raw stored value, so a missing previous record, an empty value or
		// "0" each show "-".
		if ("0".equals(previousWeightVal) || UserInterfaceUtils.isBlank(previousWeightVal)) {
			previousWeightVal = "-";
			this.previousWeight.setText(previousWeightVal);
		}
		this.previousReps.setText(previousRepsVal);
		if ("0".equals(previousRepsVal) || UserInterfaceUtils.isBlank(previousRepsVal)) {
			previousRepsVal = "-";
			this.previousReps.setText(previousRepsVal);
		}

		// Only the current set's fields are editable; the previous values are shown read-only.
		this.reps.setEnabled(true);
		this.weight.setEnabled(true);
		this.previousReps.setEnabled(false);
		this.previousWeight.setEnabled(false);
	}

	/**
	 * All three flags are set on each call, and afterTextChanged tests them in the order reps,
	 * weight, time, so only one field is written.
	 */
	public void addAndSetWatcher(EditText editText, boolean isReps, boolean isWeight, boolean isTime) {
		MyTextWatcher textWatcher;
		if ((textWatcher = this.editTextToWatchers.get(editText)) == null) {
			textWatcher = new MyTextWatcher();
			editText.addTextChangedListener(textWatcher);
			this.editTextToWatchers.put(editText, textWatcher);
		}
		textWatcher.setReps(isReps);
		textWatcher.setWeight(isWeight);
		textWatcher.setTime(isTime);
	}

	/**
	 * Writes to the outer workoutSetRecord at the time of each edit, so after setupRecordExercise
	 * swaps the record, edits go to the new set.
	 */
	private class MyTextWatcher implements TextWatcher {
		private boolean reps;
		private boolean weight;
		private boolean time;

		public void setReps(boolean b) {
			this.reps = b;
		}

		public void setWeight(boolean b) {
			this.weight = b;
		}

		public void setTime(boolean b) {
			this.time = b;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (this.reps) {
				workoutSetRecord.setReps(editable.toString());
			} else if (this.weight) {
				// The typed value is in display units and is converted to kg before it is stored.
				String weightVal = UserInterfaceUtils.convertToKgs(editable.toString(), DataManager.getSharedInstance(WorkoutViewActivity.this).weightUnitsForExercise.equals(UserInterfaceUtils.WEIGHT_UNITS_LBS), false);
				workoutSetRecord.setWeight(weightVal);
			} else if (this.time) {
				workoutSetRecord.setTime(editable.toString());
			}
		}
	}

	/**
	 * Walks each phase and week of the category against the day's exercises, collecting this set's
	 * record for the same exercise id, except where both the week id matches the current week and
	 * the phase id matches the programme id.
	 */
	private void setupPreviousRecords() {
		final List<WorkoutSetRecord> records = new ArrayList<>();
		if (this.options != null && this.options.programme != null && this.options.category != null) {
			for (WorkoutPhase phase : this.options.category.phases) {
				for (WorkoutWeek week : phase.weeks) {
					for (WorkoutExercise exercise : this.options.day.exercises) {
						if (exercise.getId().equals(this.exercise.getId()) && (!week.id.equals(this.options.week.id) || !phase.id.equals(this.options.programme.id))) {
							String workoutRecordId = SearchOptions.getStaticWorkoutRecordId(phase, week, this.options.day, exercise, true);
							WorkoutRecord workoutRecord = DataManager.getSharedInstance(this).getWorkoutRecord(workoutRecordId);
							// The size check keeps the currentSet index inside records that have
							// fewer sets.
							if (workoutRecord != null && workoutRecord.getRecords().size() > this.exerciseGroup.currentSet) {
								WorkoutSetRecord workoutSetRecord = (WorkoutSetRecord) workoutRecord.getRecords().get(this.exerciseGroup.currentSet);
								// Entries with both reps and weight blank are skipped.
								if (UserInterfaceUtils.isNotBlank(workoutSetRecord.getReps()) || UserInterfaceUtils.isNotBlank(workoutSetRecord.getWeight())) {
									records.add(workoutSetRecord);
								}
							}
						}
					}
				}
			}
		}
		// Arguments are compared in reverse, so the newest date comes first.
		Collections.sort(records, new Comparator<WorkoutSetRecord>() {
			@Override
			public int compare(WorkoutSetRecord workoutRecord, WorkoutSetRecord workoutRecord2) {
				return workoutRecord2.getDate().compareTo(workoutRecord.getDate());
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler; it opens the method panel, and hideMethod
	 * closes it.
	 */
	public void showMethod(View view) {
		this.methodView.setVisibility(View.VISIBLE);
	}

	public void hideMethod(View view) {
		this.methodView.setVisibility(View.GONE);
	}

	private void scheduleCountdown() {
		this.timer = new Timer();
		// Ticks every 25 ms on the timer's background thread; each tick is posted to the UI thread
		// because countdown() changes views.
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				WorkoutViewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WorkoutViewActivity.this.countdown();
					}
				});
			}
		}, 25, 25);
	}

	private void countdown() {
		this.countdownCount++;
		// Worked example: tick 40 gives 3.0 - 1.0 = 2.0 seconds left, progress 33 and label 2;
		// tick 81 gives 0.975, label 1; about tick 120 reaches zero after about 3 seconds.
		double countdown = 3.0 - (this.countdownCount * 0.025);
		this.countdownProgressBar.setProgress((int) Math.min(100, Math.max(0, ((this.countdownCount * 0.025) / 3.0 * 100))));

		// The label is floored at 1, so it never shows 0 before the overlay is hidden.
		this.countdownLabel.setText("" + (int) Math.max(1, Math.ceil(countdown)));
		if (countdown <= 0.0) {
			this.countdownCount = 0;
			this.timer.cancel();

			// Hiding the overlay first also lets a later prepare callback start playback, because
			// that callback checks whether the overlay is visible.
			this.countdownContainer.setVisibility(View.GONE);
			this.setupExerciseTimer();
			this.methodInfoButton.setVisibility(!UserInterfaceUtils.isNotBlank(this.exercise.getMethod()) ? View.INVISIBLE : View.VISIBLE);
			// If the video is not prepared yet, the prepare callback starts it instead.
			if (this.videoReady) {
				this.videoViewThumbnail.setVisibility(View.INVISIBLE);
				this.videoView.play();
			}
		}
	}

	public void playVideo(boolean showVideo) {
		// The same clip is already loaded, so nothing is reloaded; when a countdown is showing,
		// its end starts the timer.
		if (this.exercise.getVideoUrl() != null && this.exercise.getVideoUrl().equalsIgnoreCase(this.playingVideo)) {
			// The prepare callback will not fire again, so the exercise timer is started here.
			if (!showVideo && this.videoReady) {
				this.setupExerciseTimer();
			}
			return;
		}
		this.videoViewThumbnail.setVisibility(View.VISIBLE);
		UserInterfaceUtils.safeSetImage(MyApplication.THIS, this.videoViewThumbnail, this.exercise.getImageUrl());
		this.playingVideo = this.exercise.getVideoUrl();
		// Cleared until the new clip's prepare callback runs.
		this.videoReady = false;
		this.videoView.setDataSource(this.exercise.getVideoUrl());
		this.videoView.setLooping(true);
		// Without a countdown, the thumbnail is hidden at once whenever there is a video URL.
		if (!showVideo && UserInterfaceUtils.isNotBlank(this.exercise.getVideoUrl())) {
			this.videoViewThumbnail.setVisibility(View.INVISIBLE);
		}
		this.videoView.setListener(new TextureVideoView.MediaPlayerListener() {
			@Override
			public void onVideoEnd() {
			}

			@Override
			public void onVideoPrepared() {
				WorkoutViewActivity.this.videoReady = true;
				try {
					WorkoutViewActivity.this.videoView.requestFocus();
					// While the countdown overlay is visible, countdown() starts the timer and
					// playback when it ends; errors are only printed.
					if (WorkoutViewActivity.this.countdownContainer.getVisibility() != View.VISIBLE) {
						WorkoutViewActivity.this.setupExerciseTimer();
						WorkoutViewActivity.this.videoViewThumbnail.setVisibility(View.INVISIBLE);
						WorkoutViewActivity.this.videoView.play();
					}
				} catch (Exception e) {
					System.out.printf("Error playing video %s\n", e);
				}
			}
		});
	}

	@Override
	public void onPause() {
		// Nothing here pauses the video or the timers.
		super.onPause();
	}

	public void pausePlayVideo(View view) {
		// Toggles playback by the video's state and swaps the icon to match.
		if (this.videoView.getmState() == TextureVideoView.State.PLAY) {
			this.videoView.pause();
			this.playButton.setImageResource(R.drawable.play);
		} else {
			this.videoView.play();
			this.playButton.setImageResource(R.drawable.pause);
		}
		// The timer is toggled on its own state, a pausedAt of 0 or more counting as paused, and
		// only when the exercise timer is shown.
		if (this.timerContainerView.getVisibility() == View.VISIBLE) {
			if (this.timerView.pausedAt >= 0) {
				this.timerView.unpause();
			} else {
				this.timerView.pause();
			}
		}
	}

	public void resetTimer(View view) {
		this.timerView.resetTimer();
	}

	/**
	 * Steps back one exercise; from the group's first exercise it goes to the last exercise of the
	 * previous set, for example with 3 exercises from set 1 exercise 0 to set 0 exercise 2, and at
	 * set 0 exercise 0 it does nothing.
	 */
	public void previousExercise(View v) {
		if (this.exerciseGroup.currentExercise > 0) {
			this.exerciseGroup.currentExercise -= 1;
			this.exercise = this.exerciseGroup.exercises.get(this.exerciseGroup.currentExercise);
		} else if (this.exerciseGroup.currentSet > 0) {
			this.exerciseGroup.currentSet -= 1;
			this.exerciseGroup.currentExercise = this.exerciseGroup.exercises.size() - 1;
			this.exercise = this.exerciseGroup.exercises.get(this.exerciseGroup.currentExercise);
		} else {
			return;
		}
		setupExerciseDetails();
		this.setupExerciseVideo(false);
	}

	@Override
	protected ImageButton getButtonToHighlight() {
		return fromAllExercises ? nav5Button : nav1Button;
	}

	@Override
	public void timerFinished(TimerView timerView) {
		// Timer events are ignored while the screen is not visible.
		if (!isVisible) {
			return;
		}
		// Only the end of the rest timer moves the workout on; the end of the exercise timer does
		// nothing here.
		if (timerView == this.restTimerView) {
			WorkoutViewActivity.this.completeExercise(null);
		}
	}

	public void completeExercise(View v) {
		if ("dropset_group".equalsIgnoreCase(this.exerciseGroup.exercises.get(0).groupType)) {
			int currentSet = this.exerciseGroup.currentSet;
		}
		// True when the current exercise is the group's last, as its index is at least size - 1.
		boolean lastButOne = this.exerciseGroup.currentExercise >= this.exerciseGroup.exercises.size() - 1;
		if (lastButOne) {
			if (this.restView.getVisibility() != View.VISIBLE) {
				int rest = this.exercise.getRestInt();
			}

			// Set up for next set
			int sets = this.exercise.getSetsInt();
			// For example, with 3 sets, currentSet 1 gives another set and currentSet 2 does not;
			// 0 sets never gives another set.
			boolean hasAnotherSet = sets > 0 && this.exerciseGroup.currentSet < sets - 1;
			if (hasAnotherSet) {
				int rest = this.exercise.getRestInt();
				// With rest, RecordSetActivity gets the shared group through its static fields and
				// the video is reloaded on return; without rest, the screen moves in place to
				// exercise 0 of the next set.
				if (rest > 0) {
					this.resetVideoOnResume = true;
					Intent intent = new Intent(this, RecordSetActivity.class);
					RecordSetActivity.exerciseGroup = this.exerciseGroup;
					RecordSetActivity.warmupOrCooldown = this.warmupOrCooldown;
					intent.putExtra("options", this.options);
					this.startActivity(intent);
				} else {
					this.exerciseGroup.currentExercise = 0;
					this.exerciseGroup.currentSet++;
					this.exercise = this.exerciseGroup.exercises.get(this.exerciseGroup.currentExercise);
					setupExerciseDetails();
					this.setupExerciseVideo(false);
				}
			} else {
				this.goToRecordWorkout();
			}

		} else {
			if (this.restView.getVisibility() != View.VISIBLE) {
				int rest = this.exercise.getRestInt();
			}

			// Not the last exercise: moves to the next exercise within the same set.
			this.exerciseGroup.currentExercise += 1;
			this.exercise = this.exerciseGroup.exercises.get(this.exerciseGroup.currentExercise);
			setupExerciseDetails();
			this.setupExerciseVideo(false);
		}
	}

	private void goToRecordWorkout() {
		// Warmup and cooldown groups are not recorded; the screen moves to the next group, or
		// finishes if there is none.
		if (this.warmupOrCooldown) {
			if (!this.goToNextGroup()) {
				this.finish();
			}
			return;
		}
		// Makes sure every exercise in the group has a record with its current set count before
		// handing off.
		for (WorkoutExercise exercise : this.exerciseGroup.exercises) {
			WorkoutRecord workoutRecord = DataManager.getSharedInstance(this).getWorkoutRecord(this.options.getWorkoutRecordId(exercise, true));
			if (workoutRecord == null || workoutRecord.getRecords().size() != exercise.getSetsInt()) {
				workoutRecord = new WorkoutRecord(exercise);
				DataManager.getSharedInstance(this).addWorkoutRecord(this, workoutRecord, this.options.getWorkoutRecordId(exercise, true), this.options.getPositionalWorkoutRecordId(exercise), false);
			}
		}

		// True when the day is complete now but was not when the screen opened from extras, or
		// when the testing flag is set.
		boolean showWorkoutComplete = (this.options.day.isComplete(this.options.programme, this.options.week) && this.wasNotComplete) || UserInterfaceUtils.TESTING_ALWAYS_SHOW_WORKOUT_COMPLETE;
		// With rest, the group goes to RecordSetActivity through static fields; without rest, it
		// goes to RecordWorkoutActivity as serialized extras.
		if (this.exercise.getRestInt() > 0) {
			this.resetVideoOnResume = true;
			Intent intent = new Intent(this, RecordSetActivity.class);
			RecordSetActivity.exerciseGroup = this.exerciseGroup;
			RecordSetActivity.warmupOrCooldown = this.warmupOrCooldown;
			intent.putExtra("options", this.options);
			intent.putExtra("showWorkoutComplete", showWorkoutComplete);
			this.startActivity(intent);
		} else {
			this.resetVideoOnResume = true;
			Intent intent = new Intent(this, RecordWorkoutActivity.class);
			intent.putExtra("exercise", this.exercise);
			intent.putExtra("exerciseGroup", this.exerciseGroup);
			intent.putExtra("options", this.options);
			intent.putExtra("showWorkoutComplete", showWorkoutComplete);
			this.startActivity(intent);
		}

		// This screen stays in the back stack only when another group follows.
		if (this.exerciseGroup.getNextGroup() == null) {
			this.finish();
		}
	}

	/**
	 * Returns false, changing nothing, when there is no next group or it has no exercises;
	 * otherwise it shows that group's first exercise.
	 */
	public boolean goToNextGroup() {
		WorkoutGroup workoutGroup = this.exerciseGroup.getNextGroup();
		if (workoutGroup != null && workoutGroup.exercises != null && workoutGroup.exercises.size() > 0) {
			WorkoutExercise exercise = workoutGroup.exercises.get(0);
			this.exerciseGroup = workoutGroup;
			this.exercise = exercise;

			this.warmupOrCooldown = false;
			// Warmup or cooldown mode is decided from the first exercise's groupType containing
			// either marker.
			if (this.exercise.groupType != null && (this.exercise.groupType.contains("warmupset_group") || this.exercise.groupType.contains("cooldownset_group"))) {
				this.warmupOrCooldown = true;
			}

			this.setupExerciseDetails();
			this.setupExerciseVideo(false);
			return true;
		}
		return false;
	}

	private void saveWorkoutRecord() {
		// Only programme workouts get a record here; a record is created when missing or when its
		// set count differs.
		if (this.options.programme != null) {
			WorkoutRecord workoutRecord = DataManager.getSharedInstance(WorkoutViewActivity.this).getWorkoutRecord(this.options.getWorkoutRecordId(this.exercise, true));
			if (workoutRecord == null || workoutRecord.getRecords().size() != this.exercise.getSetsInt()) {
				String workoutId = this.options.getWorkoutRecordId(this.exercise, true);
				String positionalWorkoutId = this.options.getPositionalWorkoutRecordId(this.exercise);
				workoutRecord = new WorkoutRecord(this.exercise.getSets());
				workoutRecord.order = this.exercise.index;
				DataManager.getSharedInstance(WorkoutViewActivity.this).addWorkoutRecord(WorkoutViewActivity.this, workoutRecord, workoutId, positionalWorkoutId, false);
				String key = this.options.getCombinedId();
				// The achievement key is tracked only when a record is created here, not on each
				// visit.
				AchievementManager.getSharedInstance(WorkoutViewActivity.this).trackKey(key);
			}
		}
	}

	@Override
	protected void myOnGlobalLayout() {
	}

	@Override
	public void timerUpdated(TimerView timerView) {

	}
}
