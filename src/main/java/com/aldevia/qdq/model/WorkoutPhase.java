/*
 * Holds a training phase parsed from JSON: its weeks, an optional direct exercise list and a
 * banner, plus category and goal ids supplied by the caller. Completion is derived on demand,
 * either from the phase's own exercises or from its weeks, preferring week objects cached in
 * DataManager. filter narrows the weeks by gym equipment, and getWeekIndex locates a week by id.
 */
package com.aldevia.qdq.model;

import android.content.Context;

import com.aldevia.qdq.utils.DataManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutPhase implements Serializable {

    public static final long serialVersionUID = 1L;

    public String id;
    public String categoryId;
    public String name;
    public List<WorkoutWeek> weeks = new ArrayList<>();
    public List<String> goalIds = new ArrayList<>();
    public List<WorkoutExercise> exercises = new ArrayList<>();
    public String imageBanner;
    public boolean requiresGymEquipment;

    public WorkoutPhase(String categoryId, List<String> goalIds, boolean requiresGymEquipment, JSONObject json) {
        this.categoryId = categoryId;
        this.requiresGymEquipment = requiresGymEquipment;
        this.goalIds = goalIds;

        try {
            name = json.optString("name");
            id = json.optString("id");
            JSONObject bannerJSON = json.optJSONObject("image_banner");
            imageBanner = bannerJSON != null ? bannerJSON.optString("@2x") : null;

            weeks = new ArrayList<>();

            JSONArray weeksJSON = json.optJSONArray("weeks");

            if (weeksJSON != null) {
                for (int i = 0; i < weeksJSON.length(); i++) {
                    weeks.add(new WorkoutWeek(weeksJSON.optJSONObject(i), false));
                }
            }

            exercises = new ArrayList<>();

            JSONArray exercisesJSON = json.optJSONArray("exercises_partial");

            if (exercisesJSON != null) {
                for (int i = 0; i < exercisesJSON.length(); i++) {
                    // Index is not set here, so every phase-level exercise keeps index 0, which
                    // isComplete compares against a stored record's order.
                    exercises.add(new WorkoutExercise(exercisesJSON.optJSONObject(i)));
                }
            }

            List<WorkoutPhase> workouts = new ArrayList<>();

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

    public List<WorkoutWeek> getWeeks() {
        return weeks;
    }

    public void setWeeks(List<WorkoutWeek> weeks) {
        this.weeks = weeks;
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
     * A phase with its own exercises is judged only by them, with null week and day; otherwise
     * every week must be complete. A phase with neither exercises nor weeks counts as complete.
     */
    public boolean isComplete(Context mContext) {
        boolean complete = true;
        if (exercises != null && !exercises.isEmpty()) {
            for (WorkoutExercise exercise : exercises) {
                if (complete == false || !exercise.isComplete(this, null, null)) {
                    complete = false;
                }
            }
            return complete;
        }
        if (weeks != null) {
            for (WorkoutWeek week : weeks) {
                // A cached week stored under the combined phase and week id stands in for the
                // parsed one during this check only; the weeks list itself is unchanged.
                WorkoutWeek cache = DataManager.getSharedInstance(mContext).cachedWeeks.get(SearchOptions.getStaticCombinedId(this, week, null));
                if (cache != null) week = cache;
                if (complete == false || !week.isComplete(this)) {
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
     * Each week filters itself first; with the flag on, weeks that still require gym equipment are
     * then dropped by swapping in a new list.
     */
    public void filter(boolean useGymEquipmentFilter) {
        for (WorkoutWeek week : weeks) {
            week.filter(useGymEquipmentFilter);
        }
        if (useGymEquipmentFilter) {
            List<WorkoutWeek> filteredWeeks = new ArrayList<>();
            for (WorkoutWeek week : weeks) {
                if (!week.isRequiresGymEquipment()) {
                    filteredWeeks.add(week);
                }
            }
            weeks = filteredWeeks;
        }
    }

    /**
     * Matches by id rather than identity; a week that isn't found returns 0, the same as the first
     * week.
     */
    public int getWeekIndex(WorkoutWeek week) {
        if (weeks != null) {
            int count = 0;
            for (WorkoutWeek w : weeks) {
                if (w.id.equals(week.id)) {
                    return count;
                }
                count++;
            }
        }
        return 0;
    }

}
