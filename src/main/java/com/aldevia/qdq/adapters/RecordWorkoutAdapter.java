/*
 * Shows one workout record as a list with one row per set of a single exercise and lets the user
 * edit each set's reps and weight in place. setWorkoutRecord has to run before rows are drawn,
 * since getView reads the group, exercise and options it stores. Each reps or weight EditText gets
 * one reusable text watcher, kept in a map keyed by the EditText, which writes edits straight back
 * into the WorkoutSetRecord at that row's position. Weights are shown in the user's units, taken
 * from the shared DataManager setting, and converted back to kilograms when stored. The previous
 * values for the same set come from the group and are shown read-only.
 */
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

import java.util.HashMap;
import java.util.Map;

public class RecordWorkoutAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener{

	protected WorkoutRecord workoutRecord = new WorkoutRecord(0);	// the workout record with one entry per set


    protected LayoutInflater inflater;	// inflates layouts

	protected WorkoutGroup group;		// the workout we have
	private WorkoutExercise exercise; // the exercise we have
	private SearchOptions options;

	/**
	 * One watcher per EditText, so a recycled row view reuses its watcher instead of piling up a
	 * new listener each time getView runs.
	 */
	private Map<EditText, MyTextWatcher> editTextToWatchers = new HashMap<EditText, MyTextWatcher>();

	private Context context;

	public RecordWorkoutAdapter(Context context) {
	    inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// Row count equals the number of set records, so a row position also serves as the set
		// index.
		return workoutRecord.getRecords().size();
	}

	/*
	 * Get the exercise record at the given position
	 */
	@Override
	public Object getItem(int position) {
		return workoutRecord.getRecords().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/*
	 * Replace the WorkoutRecords we hae with the given ones
	 */
	public void setWorkoutRecord(WorkoutRecord workoutRecord, WorkoutGroup group, WorkoutExercise exercise, SearchOptions options) {
		this.workoutRecord = workoutRecord;
		this.group = group;
		this.exercise = exercise;
		this.options = options;
		// Makes the list redraw, which calls getView again for the visible rows.
		this.notifyDataSetChanged();
    }

	public WorkoutRecord getWorkoutRecord() {
		return workoutRecord;
	}


	/*
	 * Get a view for the given row.
	 * 
	 * Each row is one set of the exercise and shows:
	 * 		the exercise name and set number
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
		
		TextView titleText = (TextView)record.findViewById(R.id.RecordWorkoutRowTitleTextView);	// name
		TextView setText = (TextView)record.findViewById(R.id.RecordWorkoutRowSetTextView);	// sets

		EditText repsText = (EditText)record.findViewById(R.id.RecordWorkoutRowReps);	// reps
		EditText weightText = (EditText)record.findViewById(R.id.RecordWorkoutRowWeight);	// weight

		EditText previousRepsText = (EditText)record.findViewById(R.id.RecordWorkoutRowPreviousReps);	// reps;
		EditText previousWeightText = (EditText)record.findViewById(R.id.RecordWorkoutRowPreviousWeight);	// weight

		// set the text and tags
		titleText.setText(exercise.getName());
		// Positions start at zero and the label starts at one, e.g. position 2 shows "Set 3".
		setText.setText( "Set " + (position+1) );

		// Watchers are pointed at this row before the texts below are set. Those setText calls
		// fire afterTextChanged, so the shown values go back into this row's own set record. With
		// the order reversed, a recycled view's watcher would write this row's values into the
		// record of the row it showed before.
		addAndSetWatcher(position, repsText, true, false, false);
		addAndSetWatcher(position, weightText, false, true, false);

		WorkoutSetRecord workoutRecord = (WorkoutSetRecord) this.workoutRecord.getRecords().get(position);

		String workoutRecordId = this.options.getWorkoutRecordId(exercise, true);
		// Previous values are looked up by the same set index as this row.
		WorkoutSetRecord previousRecord = this.group.getPreviousRecord(workoutRecordId, position);
		String previousWeight = "";
		String previousReps = "";
		if ( previousRecord != null ) {
			previousWeight = previousRecord.getWeight();
			previousReps = previousRecord.getReps();
		}

		repsText.setText(workoutRecord.getReps());
		// The stored kilogram value is converted for display when the units setting is pounds, and
		// a zero result is shown blank.
		weightText.setText(UserInterfaceUtils.blankForZero(UserInterfaceUtils.convertFromKgs(workoutRecord.getWeight(), DataManager.getSharedInstance(context).weightUnitsForExercise.equals( UserInterfaceUtils.WEIGHT_UNITS_LBS ), true)));
		previousWeightText.setText(UserInterfaceUtils.blankForZero(UserInterfaceUtils.convertFromKgs(previousWeight, DataManager.getSharedInstance(context).weightUnitsForExercise.equals( UserInterfaceUtils.WEIGHT_UNITS_LBS ), true)));
		// Blank, missing or "0" previous values show as "-". This test is on the stored string,
		// before any unit conversion.
		if ( "0".equals( previousWeight) || UserInterfaceUtils.isBlank( previousWeight ) )
			previousWeightText.setText("-");
		previousRepsText.setText(previousReps);
		if ( "0".equals( previousReps) || UserInterfaceUtils.isBlank( previousReps ) )
			previousRepsText.setText("-");

		// Only this set's own fields are editable. The previous values are display only.
		repsText.setEnabled( true );
		weightText.setEnabled( true );
		previousRepsText.setEnabled( false );
		previousWeightText.setEnabled( false );

		return record;
	}

	/*
	 * Add a text watcher (if required) and set the appropriate values
	 */
	public void addAndSetWatcher(int position, EditText editText, boolean reps, boolean weight, boolean time) {
		// Reuses the watcher already attached to this EditText, if there is one.
		MyTextWatcher watcher = editTextToWatchers.get( editText );
		if ( watcher == null ) {
			watcher = 	new MyTextWatcher();
			editText.addTextChangedListener(watcher);
			editTextToWatchers.put( editText, watcher );
		}

		watcher.setPosition( position );
		watcher.setReps( reps );
		watcher.setWeight( weight );
		watcher.setTime(time);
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


	private class MyTextWatcher implements TextWatcher {

		private int position;
		private boolean reps;
		private boolean weight;
		private boolean time;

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
			// A watcher can still hold a position from an earlier, longer record after
			// setWorkoutRecord swaps in a shorter one. Edits at such a position are ignored rather
			// than indexing past the end.
			if ( position >= workoutRecord.getRecords().size() )
				return;

			WorkoutSetRecord record = (WorkoutSetRecord) workoutRecord.getRecords().get(position);
			// The flags come from addAndSetWatcher, which in this adapter sets only reps or
			// weight, so the time branch is never reached from these calls.
			if ( reps ) {
				record.setReps( s.toString() );
			} else if ( weight ) {
				// Typed text is converted back to kilograms using the same units setting that was
				// used for display.
				record.setWeight( UserInterfaceUtils.convertToKgs( s.toString(), DataManager.getSharedInstance(context).weightUnitsForExercise.equals( UserInterfaceUtils.WEIGHT_UNITS_LBS ), false ) );
			} else if ( time ) {
				record.setTime( s.toString() );
			}
		}
	}

	
}
