/*
 * Gathers the exercises a workout screen steps through together: an ungrouped exercise alone, or
 * every exercise sharing its group number and group type. Each group keeps the full ordered
 * exercise list so getNextGroup can build the following group from it. Set and rest counts come
 * from the first member, and setupPreviousRecords snapshots stored records from DataManager so
 * getPreviousRecord can show earlier results per set.
 */
package com.aldevia.qdq.model;

import android.content.Context;

import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutGroup implements Serializable {

    public static final long serialVersionUID = 1L;

    public List<WorkoutExercise> allExercises = new ArrayList<>();
    public List<WorkoutExercise> exercises = new ArrayList<>();

    public Map<String, WorkoutRecord> previousWorkoutRecords = new HashMap<>();

    public boolean isSuperset = false;
    public boolean isCircuit = false;
    public boolean isPyramid = false;
    public boolean isStretch = false;
    public boolean isDropset = false;

    /**
     * Zero-based; getSetsRepsString displays it plus one.
     */
    public int currentSet = 0;
    public int currentExercise = 0;

    /**
     * Type flags are set only for superset, circuit and pyramid groups. Members keep their order
     * from allExercises, and the passed exercise is among them.
     */
    public WorkoutGroup(WorkoutExercise exercise, List<WorkoutExercise> allExercises) {
        this.allExercises = new ArrayList<>();

        this.allExercises.addAll(allExercises);

        if (UserInterfaceUtils.isNotBlank(exercise.group)) {
            isSuperset = "superset_group".equals(exercise.groupType);
            isCircuit = "circuit_group".equals(exercise.groupType);
            isPyramid = "pyramidset_group".equals(exercise.groupType);

            for (WorkoutExercise workoutExercise : allExercises) {
                if (UserInterfaceUtils.compare(exercise.group, workoutExercise.group) && UserInterfaceUtils.compare(exercise.groupType, workoutExercise.groupType)) {
                    this.exercises.add(workoutExercise);
                }
            }
        } else {
            this.exercises.add(exercise);
        }

    }

    public void setupPreviousRecords(Context mContext, SearchOptions searchOptions) {

        previousWorkoutRecords = new HashMap<>();

        for (WorkoutExercise exercise : exercises) {
            String currentId = searchOptions.getWorkoutRecordId(exercise, true);
            WorkoutRecord existingRecord = DataManager.getSharedInstance(mContext).getWorkoutRecords().get(currentId);

            if (existingRecord != null) {
                // Keeps what each stored record's deepCopy returns, keyed by the same record id
                // getPreviousRecord is given.
                previousWorkoutRecords.put(currentId, existingRecord.deepCopy());
            }
        }
    }

    /**
     * Null when no record was kept under id or it holds index or fewer sets.
     */
    public WorkoutSetRecord getPreviousRecord(String id, int index) {
        WorkoutRecord workoutRecord = previousWorkoutRecords.get(id);
        if (workoutRecord != null && workoutRecord.getRecords().size() > index) {
            return workoutRecord.getRecords().get(index);
        }
        return null;
    }

    /**
     * Parsed from the first member's sets; an empty group or non-numeric text gives 0 after
     * logging, and rest below works the same way.
     */
    public int sets() {
        try {
            return Integer.parseInt(exercises.get(0).getSets());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int rest() {
        try {
            return Integer.parseInt(exercises.get(0).getRest());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * With currentSet 1 and a positive set count this gives "Set 2, " followed by the exercise's
     * own line; with 0 sets the prefix is dropped.
     */
    public String getSetsRepsString(WorkoutExercise exercise) {

        if (sets() > 0) {
            return "Set " + (currentSet + 1) + ", " + exercise.getSetsRepsString();
        } else {
            return exercise.getSetsRepsString();
        }
    }

    /**
     * Builds the group of the element after this group's last member, so for A, then B and C in
     * group 1, then D, the group of B and C leads to D. Returns null at the end of the list or
     * when equals finds no match for the last member.
     */
    public WorkoutGroup getNextGroup() {
        if (exercises != null && exercises.size() > 0) {
            WorkoutExercise lastExercise = exercises.get(exercises.size() - 1);

            if (lastExercise != allExercises.get(allExercises.size() - 1)) {
                int index = allExercises.indexOf(lastExercise);
                if (index >= 0) {
                    WorkoutExercise nextExercise = allExercises.get(index + 1);
                    return new WorkoutGroup(nextExercise, allExercises);
                }
            }
        }

        return null;
    }
}
