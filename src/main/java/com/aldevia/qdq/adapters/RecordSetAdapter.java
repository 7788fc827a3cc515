package com.aldevia.qdq.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.WorkoutExercise;
import com.aldevia.qdq.model.WorkoutGroup;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.model.WorkoutSetRecord;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one row per WorkoutRecord. Row n pairs group.exercises[n] with workoutRecords[n] and shows
 * only the set at group.currentSet. Values typed into a row are written straight back into that
 * set record.
 */
public class RecordSetAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener{

	public List<WorkoutRecord> workoutRecords = new ArrayList<WorkoutRecord>();	// a list of the workout records


    protected LayoutInflater inflater;	// inflates layouts
	private WorkoutSetRecord personalBest;
	protected WorkoutGroup group;		// the workout we have
	protected SearchOptions options;

	/**
	 * Keeps one watcher per EditText instance. Rows are recycled, so each EditText keeps its
	 * watcher and the watcher is retargeted on every bind. Adding a second listener would leave
	 * the old row's watcher still writing.
	 */
	private Map<EditText, MyTextWatcher> editTextToWatchers = new HashMap<EditText, MyTextWatcher>();

	private Context context;

	public RecordSetAdapter(Context context) {
	    inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return workoutRecords.size();
	}

	/*
	 * Get the exercise record at the given position
	 */
	@Override
	public Object getItem(int position) {
		return workoutRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/*
	 * Replace the WorkoutRecords we hae with the given ones
	 */
	public void setWorkoutRecords(List<WorkoutRecord> workoutRecords, WorkoutGroup group, SearchOptions options) {
		this.workoutRecords = workoutRecords;
		this.group = group;
		this.options = options;
		this.notifyDataSetChanged();
    }


	/*
	 * Get a view for the given row.
	 * 
	 * We lookup the exercise for the row and show:
	 * 		the exercise name and current set
	 * 		the reps and weight for this set
	 * 		the previous reps and weight
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View record = convertView;
		
		// inflate the row layout if we don't have a view
		if(null == record){
	        record = inflater.inflate(R.layout.row_record_workout, parent, false);
		}
		
		// The drop-set rows past group.exercises are copies of the first record, so they take the
		// first exercise. Every record must have a set at index currentSet.
		WorkoutExercise exercise = this.group.exercises.get(position < this.group.exercises.size() ? position : 0);
		WorkoutRecord workoutRecord = workoutRecords.get(position);
		WorkoutSetRecord workoutSetRecord = (WorkoutSetRecord) workoutRecord.getRecords().get(this.group.currentSet);

		String workoutRecordId = this.options.getWorkoutRecordId(exercise, true);
		WorkoutSetRecord previousRecord = this.group.getPreviousRecord(workoutRecordId, this.group.currentSet);
		String previousWeight = "";
		String previousReps = "";
		if ( previousRecord != null ) {
			previousWeight = previousRecord.getWeight();
			previousReps = previousRecord.getReps();
		}


		TextView titleText = (TextView)record.findViewById(R.id.RecordWorkoutRowTitleTextView);	// name
		TextView setText = (TextView)record.findViewById(R.id.RecordWorkoutRowSetTextView);	// sets

		EditText repsText = (EditText)record.findViewById(R.id.RecordWorkoutRowReps);	// reps;
		EditText weightText = (EditText)record.findViewById(R.id.RecordWorkoutRowWeight);	// weight
		EditText previousRepsText = (EditText)record.findViewById(R.id.RecordWorkoutRowPreviousReps);	// reps;
		EditText previousWeightText = (EditText)record.findViewById(R.id.RecordWorkoutRowPreviousWeight);	// weight

		// set the text and tags
		titleText.setText(exercise.getName());
		// currentSet is zero-based, so 0 shows as "Set 1".
		setText.setText( "Set " + (this.group.currentSet+1) );

		// Retarget the watchers before the setText calls below. setText fires afterTextChanged, so
		// on a recycled view the previous row's record would otherwise be overwritten with this
		// row's values.
		addAndSetWatcher(position, repsText, true, false, false, this.group.currentSet );
		addAndSetWatcher(position, weightText, false, true, false, this.group.currentSet);

		repsText.setText(workoutSetRecord.getReps());
		// Weights are stored in kg and shown in lbs when that unit is chosen. The watcher is live
		// here, so this setText also writes the displayed value, converted back to kg, into the
		// record.
		weightText.setText(UserInterfaceUtils.blankForZero(UserInterfaceUtils.convertFromKgs(workoutSetRecord.getWeight(), DataManager.getSharedInstance(context).weightUnitsForExercise.equals( UserInterfaceUtils.WEIGHT_UNITS_LBS ), true)));
		previousWeightText.setText(UserInterfaceUtils.blankForZero(UserInterfaceUtils.convertFromKgs(previousWeight, DataManager.getSharedInstance(context).weightUnitsForExercise.equals( UserInterfaceUtils.WEIGHT_UNITS_LBS ), true)));
		// A zero or blank previous value shows as "-". This includes having no previous record.
		if ( "0".equals( previousWeight) || UserInterfaceUtils.isBlank( previousWeight ) )
			previousWeightText.setText("-");
		previousRepsText.setText(previousReps);
		if ( "0".equals( previousReps) || UserInterfaceUtils.isBlank( previousReps ) )
			previousRepsText.setText("-");

		repsText.setEnabled( true );
		weightText.setEnabled( true );
		// The previous fields are read only and have no watcher, so their text never reaches a
		// record.
		previousRepsText.setEnabled( false );
		previousWeightText.setEnabled( false );

		return record;
	}

	/*
	 * Add a text watcher (if required) and set the appropriate values
	 */
	public void addAndSetWatcher(int position, EditText editText, boolean reps, boolean weight, boolean time, int currentSet) {
		MyTextWatcher watcher = editTextToWatchers.get( editText );
		if ( watcher == null  ) {
			watcher = 	new MyTextWatcher();
			editText.addTextChangedListener(watcher);
			editTextToWatchers.put( editText, watcher );
		}

		watcher.setPosition( position );
		watcher.setReps( reps );
		watcher.setWeight( weight );
		watcher.setTime(time);
		watcher.setSet( currentSet );
	}

	/*
	 * Respond to a click on a detail button
	 */
	@Override
	public void onClick(View v) {
		Integer position = (Integer) v.getTag();
	}

	/*
	 * Respond to selection of a row
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long row) {
	}


	/**
	 * Writes edits into the set record at its position and set. All fields are reset on every
	 * bind.
	 */
	private class MyTextWatcher implements TextWatcher {

		private int position;
		private boolean reps;
		private boolean weight;
		private boolean time;
		private int set;

		public void setSet( int set ) {
			this.set = set;
		}

		public void setPosition( int position ) {
			this.position = position;
		}

		public void setReps( boolean reps ) {
			this.reps = reps;
		}

		public void setWeight( boolean weight ) {
			this.weight = weight;
		}

		public void setTime(boolean time) {
			this.time = time;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// After setWorkoutRecords the watcher may still hold a position from a longer list.
			// Edits at such a position are dropped.
			if ( position >= workoutRecords.size())
				return;

			WorkoutSetRecord record = (WorkoutSetRecord) workoutRecords.get(position).getRecords().get(set);
			if ( reps ) {
				record.setReps( s.toString() );
			} else if ( weight ) {
				// Typed weight is converted back to kg before it is stored.
				record.setWeight( UserInterfaceUtils.convertToKgs( s.toString(), DataManager.getSharedInstance(context).weightUnitsForExercise.equals( UserInterfaceUtils.WEIGHT_UNITS_LBS ), false ) );
			} else if ( time ) {
				record.setTime( s.toString() );
			}
		}
	}

	
}
