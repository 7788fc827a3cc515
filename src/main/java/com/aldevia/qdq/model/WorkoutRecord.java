/*
 * Holds the per-set results of one exercise as a list of set records, with a sync flag and a
 * position. The constructors pre-create empty sets that are filled in later. getBestRecord and
 * isEmpty summarise the sets, and deepCopy duplicates them one set at a time.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkoutRecord implements Serializable {
	public static final long serialVersionUID = 1L;
	private List<WorkoutSetRecord> mRecords = new ArrayList<WorkoutSetRecord>();
	private String mWorkoutId;

	public boolean synced = false;

	public int order = 0;

	public WorkoutRecord(WorkoutExercise exercise) {
		this(exercise.getSetsInt());
		this.order = exercise.index;
	}
	
	public WorkoutRecord(int size) {
		for (int i = 0; i < size; i++) {
			mRecords.add(new WorkoutSetRecord());
		}
	}
	
	/**
	 * A size that is null or does not parse as an integer leaves zero sets.
	 */
	public WorkoutRecord(String size) {
		int sizeInt = 0;
		try {
			sizeInt = Integer.parseInt(size);
		} catch (Exception e) {
			
		}
		for (int i = 0; i < sizeInt; i++) {
			mRecords.add(new WorkoutSetRecord());
		}
	}

	/**
	 * The workout id is not copied, so the copy's id is null.
	 */
	public WorkoutRecord deepCopy() {
		WorkoutRecord result = new WorkoutRecord(0);
		result.synced = this.synced;
		result.order = this.order;
		for (WorkoutSetRecord set : this.getRecords()) {
			result.getRecords().add(set.deepCopy());
		}
		return result;
	}

	public List<WorkoutSetRecord> getRecords() {
		return mRecords;
	}

	public void setRecords(List<WorkoutSetRecord> records) {
		this.mRecords = records;
	}

	public String getWorkoutId() {
		return mWorkoutId;
	}

	public void setWorkoutId(String workoutId) {
		this.mWorkoutId = workoutId;
	}

	/**
	 * Weight and reps are maximised separately, so they may come from different sets: (50, 10) and
	 * (60, 5) give weight "60.0" and reps "10.0". Time, unit, date and set number come from the
	 * first set. An empty list returns null.
	 */
	public WorkoutSetRecord getBestRecord() {
		WorkoutSetRecord bestRecord = null;
		for (WorkoutSetRecord record: this.mRecords) {
			if (bestRecord == null) {
				bestRecord = record.deepCopy();
			}
			bestRecord.setWeight("" + Math.max(bestRecord.getWeightDouble(), record.getWeightDouble()));
			bestRecord.setReps("" + Math.max(bestRecord.getRepsDouble(), record.getRepsDouble()));
		}
		return bestRecord;
	}
	
	public void resetDate() {
		Date now = new Date();
		for (WorkoutSetRecord item: getRecords()) {
			item.setDate(now);
		}
	}

	public boolean isEmpty() {
		for (WorkoutSetRecord item: getRecords()) {
			if (!item.isEmpty()) return false;
		}
		return true;
	}
	
}
