/*
 * Models one workout day built from a server JSON object: its exercises, real-time workouts,
 * default warmup and cooldown cardio, trainer and display details. The JSON constructor fills the
 * lists and fields and tolerates absent keys, but an exception stops parsing and leaves only the
 * earlier fields set. Completion is not stored: isComplete asks each exercise against the shared
 * DataManager records for a given phase and week, while isCompleteOnDemand checks real-time
 * workout ids against the completed set. deepCopy needs the whole object graph to be Serializable.
 */
package com.aldevia.qdq.model;

import android.content.Context;

import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetail;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.StorageUtils;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutDay implements Serializable {

    public static final long serialVersionUID = 1L;
    public String name;
    public String id;
    public List<WorkoutExercise> exercises = new ArrayList<>();
    public List<RealTimeWorkout> realtimeWorkouts = new ArrayList<>();
    public IDNameObject trainer;
    public String imageBanner;
    public boolean requiresGymEquipment;
    public String additionalRecordSuffix;

    /**
     * Nested exercise lists; the JSON constructor does not fill these, only the two default cardio
     * exercises below.
     */
    public List<List<WorkoutExercise>> warmupExercises = new ArrayList<>();
    public List<List<WorkoutExercise>> cooldownExercises = new ArrayList<>();
    public WorkoutExercise warmupCardio;
    public WorkoutExercise cooldownCardio;
    public int time;
    public String intensity;
    public String instructions;

    public WorkoutDay() {

    }

    /**
     * With singleRealtime set, the day JSON itself becomes the one real-time workout instead of
     * the realtime_workouts array.
     */
    public WorkoutDay(JSONObject json, boolean singleRealtime) {
        try {
            name = json.optString("name");
            intensity = json.optString("intensity");
            instructions = json.optString("description");
            id = json.optString("id");
            time = json.optInt("time", 0);

            JSONObject imageBannerJSON = json.optJSONObject("image_banner");
            if (imageBannerJSON != null) {
                imageBanner = imageBannerJSON.optString("@2x");
            }

            exercises = new ArrayList<>();
            JSONArray exercisesJSON = json.optJSONArray("exercises_partial");

            if (exercisesJSON != null) {
                for (int i = 0; i < exercisesJSON.length(); i++) {
                    WorkoutExercise exercise = new WorkoutExercise(exercisesJSON.optJSONObject(i));
                    // Position in the exercises_partial array; WorkoutExercise equality, hashing
                    // and completion checks all compare this index, so it must match the list
                    // order.
                    exercise.index = i;
                    exercises.add(exercise);
                }
            }

            requiresGymEquipment = json.optBoolean("requires_gym_equipment");

            JSONObject defaultWarmupJSON = json.optJSONObject("default_warmup_exercise");
            JSONObject defaultCooldownJSON = json.optJSONObject("default_cooldown_exercise");

            if (defaultWarmupJSON != null) {
                warmupCardio = new WorkoutExercise(defaultWarmupJSON);
            }
            if (defaultCooldownJSON != null) {
                cooldownCardio = new WorkoutExercise(defaultCooldownJSON);
            }

            realtimeWorkouts = new ArrayList<>();
            JSONArray realtimeworkoutsJSON = json.optJSONArray("realtime_workouts");

            if (realtimeworkoutsJSON != null) {
                for (int i = 0; i < realtimeworkoutsJSON.length(); i++) {
                    RealTimeWorkout realTimeWorkout = new RealTimeWorkout(realtimeworkoutsJSON.optJSONObject(i));
                    realtimeWorkouts.add(realTimeWorkout);
                }
            }

            // Discards whatever came from realtime_workouts, so the list holds exactly one entry
            // built from the day's own JSON.
            if (singleRealtime) {
                realtimeWorkouts.clear();
                realtimeWorkouts.add(new RealTimeWorkout(json));
            }

            // A nested trainer object wins; otherwise a non-blank trainer_id gives a trainer with
            // an empty name, and with neither the trainer stays null.
            if (json.optJSONObject("trainer") != null) {
                String trainerID = json.optJSONObject("trainer").optString("id");
                String trainerName = json.optJSONObject("trainer").optString("name");
                trainer = new IDNameObject(trainerID, trainerName);
            } else if (UserInterfaceUtils.isNotBlank(json.optString("trainer_id", ""))) {
                trainer = new IDNameObject(json.optString("trainer_id"), "");
            }
        } catch (Exception e) {
            // Any failure is only logged, so a bad entry leaves the day partly parsed rather than
            // failing the caller.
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

    public List<WorkoutExercise> getExercises() {
        return exercises;
    }

    public void setExercises(List<WorkoutExercise> exercises) {
        this.exercises = exercises;
    }

    public String getImageBanner() {
        return imageBanner;
    }

    public void setImageBanner(String imageBanner) {
        this.imageBanner = imageBanner;
    }

    /**
     * True only when every real-time workout id is in DataManager's completedWorkouts; an empty
     * list counts as complete. Once one id is missing the flag stays false for the rest of the
     * loop.
     */
    public boolean isCompleteOnDemand(Context context) {

        boolean complete = true;
        for (RealTimeWorkout realTimeWorkout : realtimeWorkouts) {
            if (complete == false || !DataManager.getSharedInstance(context).completedWorkouts.contains(realTimeWorkout.getId())) {
                complete = false;
            }
        }
        return complete;
    }

    /**
     * True when every exercise reports complete for this phase and week; a null or empty exercise
     * list counts as complete.
     */
    public boolean isComplete(WorkoutPhase phase, WorkoutWeek week) {
        boolean complete = true;
        if (exercises != null) {
            for (WorkoutExercise exercise : exercises) {
                if (complete == false || !exercise.isComplete(phase, week, this)) {
                    complete = false;
                }
            }
        }
        return complete;
    }

    public boolean isRequiresGymEquipment() {
        return requiresGymEquipment;
    }

    public void setRequiresGymEquipment(boolean requiresGymEquipment) {
        this.requiresGymEquipment = requiresGymEquipment;
    }

    /**
     * Copies by writing this day through StorageUtils under the fixed key "tempWorkoutDay" and
     * reading it back, so every field reachable from it must be Serializable, and each call
     * overwrites what the previous call stored there.
     */
    public WorkoutDay deepCopy(Context context) {
        StorageUtils.storeObject(context, this, "tempWorkoutDay");
        return (WorkoutDay) StorageUtils.retrieveObject(context, "tempWorkoutDay");
    }

    /**
     * Planner rows get a single detail: the intensity, or "All Fitness Levels" when it is blank.
     */
    public List<QDQPlannerRowDetail> getDetails() {
        List<QDQPlannerRowDetail> details = new ArrayList<>();

        String intensityText = intensity;
        if (UserInterfaceUtils.isBlank(intensityText)) {
            intensityText = "All Fitness Levels";
        }

        details.add(new QDQPlannerRowDetail(intensityText));
        return details;
    }
}
