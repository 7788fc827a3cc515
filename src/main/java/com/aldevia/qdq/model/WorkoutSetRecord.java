/*
 * Stores one set's reps, weight, time and unit as strings, with an entry date and a set number. A
 * record is built empty or from a compact JSON object. The numeric views parse the strings
 * leniently, and two static helpers merge the sets of two workout records into a single-set
 * personal best.
 */
package com.aldevia.qdq.model;

import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * 
 * Model class to store the statistics from a workout
 * 
 */
public class WorkoutSetRecord implements Serializable {
	public static final long serialVersionUID = 1L;
	private String reps;
	private String weight;
	private String time;
	private String unit;
	/**
	 * Defaults to the moment of construction; the JSON constructor replaces it only when a
	 * timestamp is present.
	 */
	private Date date = new Date(); // Date of entry
	private int set = 1;

	public WorkoutSetRecord() {
		
	}
	
	public String getReps() {
		return reps;
	}

	public void setReps(String reps) {
		this.reps = reps;
	}

	public String getWeight() {
		return weight;
	}
	
	/**
	 * A null, empty or non-numeric weight reads as 0.0, so such sets never win a maximum.
	 */
	public double getWeightDouble() {
		try {
			return Double.parseDouble(weight);
		} catch (Exception e) {
			return 0.0;
		}
	}
	
	public double getRepsDouble() {
		try {
			return Double.parseDouble(reps);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public WorkoutSetRecord(JSONObject jsonObject) {
		// "i" is in seconds: 1.5 becomes 1500 ms. When it is absent, the construction time stays.
		// Missing string keys become "" rather than null.
		double timestamp = jsonObject.optDouble("i", -1);
		if (timestamp != -1) {
			setDate(new Date((long) (timestamp * 1000)));
		}
		setWeight(jsonObject.optString("w", ""));
		setReps(jsonObject.optString("r", ""));
		setTime(jsonObject.optString("t", ""));
		setUnit(jsonObject.optString("u", ""));
	}
	
	public WorkoutSetRecord deepCopy() {
		WorkoutSetRecord result = new WorkoutSetRecord();
		result.reps = this.reps;
		result.weight = this.weight;
		result.time = this.time;
		result.unit = this.unit;
		// The same Date object is shared with the copy, not cloned.
		result.date = this.date;
		result.set = this.set;
		return result;
	}
	
	public int getSet() {
		return set;
	}
	
	public void setSet(int set) {
		this.set = set;
	}

	/**
	 * Takes the highest reps and the highest weight independently across both records and skips a
	 * null record. When both are null the result is weight "0.0" and reps "0.0".
	 */
	public static WorkoutRecord getPersonalBestWorkoutRecordOld(
			WorkoutRecord one, WorkoutRecord two) {
		double maxReps = 0;
		double maxWeight = 0;
		if (one != null) {
			for (WorkoutSetRecord item: one.getRecords()) {
				maxReps = Math.max(item.getRepsDouble(), maxReps);
				maxWeight = Math.max(item.getWeightDouble(), maxWeight);
			}
		}
		if (two != null) {
			for (WorkoutSetRecord item: two.getRecords()) {
				maxReps = Math.max(item.getRepsDouble(), maxReps);
				maxWeight = Math.max(item.getWeightDouble(), maxWeight);
			}
		}
		WorkoutRecord result = new WorkoutRecord(1);
		result.getRecords().get(0).setWeight("" + maxWeight);
		result.getRecords().get(0).setReps("" + maxReps);
		return result;
	}
	
	/**
	 * For sets (50, 10), (60, 5) and (60, 8), the first pass settles the weight at 60. The second
	 * pass admits only sets weighing at least 60, so reps comes out as 8 and the result reads
	 * "60.0" and "8.0".
	 */
	public static WorkoutRecord getPersonalBestWorkoutRecord(
			WorkoutRecord one, WorkoutRecord two) {
		double maxWeight = 0;
		double maxReps = 0;
		// First pass finds the top weight, second pass takes the most reps at that weight
		for (int iter = 0; iter < 2; iter++) {
			if (one != null) {
				for (WorkoutSetRecord item: one.getRecords()) {
					if (item.getWeightDouble() >= maxWeight) {
						maxWeight = Math.max(item.getWeightDouble(), maxWeight);
						if (iter == 1) {
							maxReps = Math.max(item.getRepsDouble(), maxReps);
						}
					}
				}
			}
			if (two != null) {
				for (WorkoutSetRecord item: two.getRecords()) {
					if (item.getWeightDouble() >= maxWeight) {
						maxWeight = Math.max(item.getWeightDouble(), maxWeight);
						if (iter == 1) {
							maxReps = Math.max(item.getRepsDouble(), maxReps);
						}
					}
				}
			}
		}
		WorkoutRecord result = new WorkoutRecord(1);
		result.getRecords().get(0).setWeight("" + maxWeight);
		result.getRecords().get(0).setReps("" + maxReps);
		return result;
	}

	/**
	 * The unit is ignored, so a set that holds only a unit counts as empty.
	 */
	public boolean isEmpty() {
		return (UserInterfaceUtils.isBlank(reps) &&
		UserInterfaceUtils.isBlank(weight) &&
		UserInterfaceUtils.isBlank(time));
	}
	
	
}
