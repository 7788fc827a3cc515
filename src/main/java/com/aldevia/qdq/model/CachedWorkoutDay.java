/*
 * Bundles a workout day, its key, its main, warm-up and cool-down exercise lists and two cardio
 * flags into one serializable cached object.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class CachedWorkoutDay implements Serializable {
	public static final long serialVersionUID = 1L;
	public boolean cardioWarmup;
	public boolean cardioCooldown;
	public String key;
	public WorkoutDay day;
	public List<WorkoutExercise> items;
	public List<WorkoutExercise> warmupExercises;
	public List<WorkoutExercise> cooldownExercises;


	/**
	 * Every reference is stored as passed, so the lists are shared with the caller rather than
	 * copied.
	 */
	public CachedWorkoutDay(String key, WorkoutDay day, List<WorkoutExercise> items, List<WorkoutExercise> warmupExercises, List<WorkoutExercise> cooldownExercises, boolean cardioWarmup, boolean cardioCooldown) {
		this.key = key;
		this.day = day;
		this.items = items;

		this.warmupExercises = warmupExercises;
		this.cooldownExercises = cooldownExercises;

		this.cardioWarmup = cardioWarmup;
		this.cardioCooldown = cardioCooldown;
	}
}
