/*
 * Builds a training week from JSON into lists of days and partial exercises. It then answers
 * questions about the week: completion for a phase, the index of a day, and its real-time workouts
 * flattened into one list. filter can drop days that need gym equipment, and deepCopy round-trips
 * the whole week through StorageUtils. Day lists may hold null entries, which every loop except
 * getDayIndex skips.
 */
package com.aldevia.qdq.model;

import android.content.Context;

import com.aldevia.qdq.utils.StorageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Model class of workout week
 * 
 */
public class WorkoutWeek implements Serializable{
	public static final long serialVersionUID = 1L;
	public String name;
	public String id;
	public String imageBanner;
	public boolean requiresGymEquipment;
	public List<WorkoutExercise> exercises = new ArrayList<WorkoutExercise>();
	public List<WorkoutDay> days = new ArrayList<WorkoutDay>();
	
	/**
	 * Absent keys give the org.json defaults: "" for name and id, false for the gym flag. Any
	 * exception is printed and keeps whatever was parsed up to that point.
	 */
	public WorkoutWeek(JSONObject jsonObject, boolean hasExerciseDetails) {
		try {
			name = jsonObject.optString("name");
			id = jsonObject.optString("id");
			JSONObject imageBanner = jsonObject.optJSONObject("image_banner");
			if (imageBanner != null) {
				// Only the "@2x" variant of the banner is kept.
				this.imageBanner = imageBanner.optString("@2x");
			}
			days = new ArrayList<WorkoutDay>();
			JSONArray daysArray = jsonObject.optJSONArray("days");
			if (daysArray != null) {
				for (int i = 0; i < daysArray.length(); i++) {
					this.days.add(new WorkoutDay(daysArray.optJSONObject(i), hasExerciseDetails));
				}
			}
			exercises = new ArrayList<WorkoutExercise>();
			JSONArray exercisesArray = jsonObject.optJSONArray("exercises_partial");
			if (exercisesArray != null) {
				for (int i = 0; i < exercisesArray.length(); i++) {
					this.exercises.add(new WorkoutExercise(exercisesArray.optJSONObject(i)));
				}
			}
			requiresGymEquipment = jsonObject.optBoolean("requires_gym_equipment");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<WorkoutDay> getDays() {
		return days;
	}

	public void setDays(List<WorkoutDay> days) {
		this.days = days;
	}

	public String getImageBanner() {
		return imageBanner;
	}

	public void setImageBanner(String imageBanner) {
		this.imageBanner = imageBanner;
	}
	
	public List<WorkoutExercise> getExercises() {
		return exercises;
	}
	
	/**
	 * When exercises are present they alone decide the result, and days are ignored. Otherwise
	 * every non-null day must be complete. Once one item fails, the short-circuit skips the
	 * isComplete call on every later item. No exercises and no days yields true.
	 */
	public boolean isComplete(WorkoutPhase workoutPhase) {
		if (exercises != null && !exercises.isEmpty()) {
			boolean result = true;
			for (WorkoutExercise item : exercises) {
				if (!result || !item.isComplete(workoutPhase, this, null)) result = false;
			}
			return result;
		}
		if (days != null) {
			boolean result = true;
			for (WorkoutDay item : days) {
				if (item != null) {
					if (!result || !item.isComplete(workoutPhase, this)) result = false;
				}
			}
			return result;
		}
		return true;
	}

	public boolean isRequiresGymEquipment() {
		return requiresGymEquipment;
	}

	public void setRequiresGymEquipment(boolean requiresGymEquipment) {
		this.requiresGymEquipment = requiresGymEquipment;
	}

	/**
	 * With false this does nothing. With true it keeps only the non-null days that do not need gym
	 * equipment.
	 */
	public void filter(boolean isSetOneWorkoutPerDay) {
		if (isSetOneWorkoutPerDay) {
			List<WorkoutDay> filteredDays = new ArrayList<WorkoutDay>();
			for (WorkoutDay day : days) {
				if (day != null) {
					if (!day.isRequiresGymEquipment()) {
						filteredDays.add(day);
					}
				}
			}
			days = filteredDays;
		}
	}

	/**
	 * Uses one fixed storage key, so every call overwrites the same stored entry.
	 */
	public WorkoutWeek deepCopy(Context context) {
		StorageUtils.storeObject(context, this, "tempWorkoutWeek");
		return (WorkoutWeek)StorageUtils.retrieveObject(context, "tempWorkoutWeek");
	}

	/**
	 * Matches days by id. An unknown day returns 0, the same as the first day.
	 */
	public int getDayIndex(WorkoutDay workoutDay) {
		if (days != null) {
			int index = 0;
			for (WorkoutDay day : days) {
				if (day.id.equals(workoutDay.id)) {
					return index;
				}
				index++;
			}
		}
		return 0;
	}
	
	public List<RealTimeWorkout> getRealTimeWorkouts() {
		List<RealTimeWorkout> workouts = new ArrayList<RealTimeWorkout>();
		for (WorkoutDay day: days) {
			if (day != null) {
				workouts.addAll(day.realtimeWorkouts);
			}
		}
		return workouts;
	}

	/**
	 * Repeats each day once per real-time workout so that positions line up with
	 * getRealTimeWorkouts: day A with two workouts and day B with one give [A, A, B].
	 */
	public List<WorkoutDay> getDaysList() {
		List<WorkoutDay> workouts = new ArrayList<WorkoutDay>();
		for (WorkoutDay day: days) {
			if (day != null) {
				for (int i = 0; i < day.realtimeWorkouts.size(); i++) {
					workouts.add(day);
				}
			}
		}
		return workouts;
	}
}
