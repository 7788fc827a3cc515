/*
 * Represents one exercise entry parsed from JSON, with media links, prescription strings (sets,
 * reps, rest, time), equipment ids, swap alternatives and optional group membership. The
 * constructor recurses for swap exercises and records which group key, if any, the exercise
 * belongs to. The prescription strings stay as text and are converted on demand: the int getters
 * parse them with 0 as the fallback, and getSetsRepsString assembles the display line. Identity is
 * the id, group and list index together, and completion is read from the shared DataManager
 * through the application instance.
 */
package com.aldevia.qdq.model;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutExercise implements Serializable {

    public static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String category;
    private String title;
    private String videoUrl;
    private String videoHlsUrl;
    private String videoThumbnail;
    private String imageBanner;
    private String imageUrl;
    private String method;
    private String sets;
    private String reps;
    private String rest;
    private String time;
    private List<String> equipmentIds = new ArrayList<>();
    public List<WorkoutExercise> swapExercises = new ArrayList<>();
    /**
     * Position within the owning day's list, set by WorkoutDay; part of equals and hashCode and
     * compared against a record's order in isComplete.
     */
    public int index = 0;
    public String helpVideoTitle, helpVideoVideoUrl;

    /**
     * Group number as text, with groupType naming the key it came from; both stay null for an
     * ungrouped exercise.
     */
    public String group;
    public String groupType;

    /**
     * JSON keys tried in order by the constructor; each carries a non-negative group number when
     * the exercise belongs to that kind of group.
     */
    public String[] groupTypes = {
            "superset_group",
            "circuit_group",
            "pyramidset_group",
            "stretch_group",
            "dropset_group",
            "alternative_group",
            "triset_group",
            "warmupset_group",
            "cooldownset_group",
            "cardioset_group",
            "activationset_group",
            "giantset_group",
            "alternate_superset_group",
            "ascending_pyramid_group",
            "descending_pyramid_group",
            "matrix_group",
            "abs_circuit_group",
            "alternate_triset_group",
            "abs_finisher_circuit_group",
            "hiit_circuit_group"
    };

    public WorkoutExercise() {

    }

    public WorkoutExercise(JSONObject json) {
        try {

            name = json.optString("name");
            id = json.optString("id");
            videoUrl = json.optString("video_mp4_url");
            videoHlsUrl = json.optString("video_hls_url");
            videoThumbnail = json.optString("image_video_thumbnail");

            if (json.optJSONObject("image_banner") != null) {
                imageBanner = json.optJSONObject("image_banner").optString("@2x");
            }
            if (json.optJSONObject("image_video_thumbnail") != null) {
                imageUrl = json.optJSONObject("image_video_thumbnail").optString("@2x");
            }

            method = json.optString("method");
            sets = json.optString("sets");
            reps = json.optString("reps");
            rest = json.optString("rest");
            time = json.optString("time");

            // There is no break, so if several keys carry numbers the last one in groupTypes wins;
            // an absent key yields -1 from optInt and is skipped. For example superset_group 2
            // gives groupType "superset_group" and group "2".
            for (String groupTypeTemp : groupTypes) {
                int num = json.optInt(groupTypeTemp, -1);
                if (num >= 0) {
                    groupType = groupTypeTemp;
                    group = num + "";
                }
            }

            equipmentIds.clear();

            JSONArray equipmentIdsJSON = json.optJSONArray("equipment_ids");

            if (equipmentIdsJSON != null) {
                for (int i = 0; i < equipmentIdsJSON.length(); i++) {
                    equipmentIds.add(equipmentIdsJSON.optString(i));
                }
            }

            swapExercises.clear();

            JSONArray swapExercisesJSON = json.optJSONArray("swap_exercises");
            if (swapExercisesJSON != null) {
                for (int i = 0; i < swapExercisesJSON.length(); i++) {
                    WorkoutExercise swapExercise = new WorkoutExercise(swapExercisesJSON.optJSONObject(i));
                    swapExercises.add(swapExercise);
                }
            }

            JSONObject helpVideoJSON = json.optJSONObject("help_video");

            if (helpVideoJSON != null) {
                helpVideoVideoUrl = helpVideoJSON.optString("mp4_url");
                helpVideoTitle = helpVideoJSON.optString("title");
            }

            // When UserInterfaceUtils.TESTING_DROPSET_FORCE_5 is on, a dropset exercise prescribed
            // as exactly "3" sets is changed to "5"; any other value is left as parsed.
            if (UserInterfaceUtils.TESTING_DROPSET_FORCE_5) {
                if ("dropset_group".equalsIgnoreCase(groupType) && "3".equals(sets)) {
                    sets = "5";
                }
            }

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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoHlsUrl() {
        return videoHlsUrl;
    }

    public void setVideoHlsUrl(String videoHlsUrl) {
        this.videoHlsUrl = videoHlsUrl;
    }

    public String getImageBanner() {
        return imageBanner;
    }

    public void setImageBanner(String imageBanner) {
        this.imageBanner = imageBanner;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getSets() {
        return sets;
    }

    public void setSets(String sets) {
        this.sets = sets;
    }

    public String getReps() {
        return reps;
    }

    public void setReps(String reps) {
        this.reps = reps;
    }

    public String getRest() {
        return rest;
    }

    /**
     * Returns 0, after logging, when rest is null or not a plain integer; getSetsInt below follows
     * the same rule for sets.
     */
    public int getRestInt() {

        try {
            return Integer.parseInt(rest);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getSetsInt() {

        try {
            return Integer.parseInt(sets);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Scales by 60 if the text contains "m", else by 3600 if it contains "h", then keeps only
     * digits and dots before parsing. For example "2m" gives 2 × 60 = 120 and "45s" gives 45. Text
     * still holding a dot, such as "1.5m", fails to parse and, like null, yields 0.
     */
    public int getTimeInSeconds() {

        try {
            int multiplier = 1;

            if (time.contains("m")) {
                multiplier = 60;
            } else if (time.contains("h")) {
                multiplier = 60 * 60;
            }

            int secondsNumber = Integer.parseInt(time.replace("s", "").replace("m", "").replace("h", "").replaceAll("[^\\d.]", ""));
            secondsNumber = secondsNumber * multiplier;
            return secondsNumber;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setRest(String rest) {
        this.rest = rest;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public void setVideoThumbnail(String videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }

    public String getSetsRepsString() {
        return getSetsRepsString(false);
    }

    public List<String> getEquipmentIds() {
        return equipmentIds;
    }

    public void setEquipmentIds(List<String> equipmentIds) {
        this.equipmentIds = equipmentIds;
    }

    /**
     * Joins the non-blank parts with " | " in the order sets, reps, rest (only with includeRest)
     * and time (only when useTime holds). For example sets "3", reps "10 per side" and blank time
     * give "Sets: 3 | 10 reps per side".
     */
    public String getSetsRepsString(boolean includeRest) {

        String setsRepsString = "";

        if (!UserInterfaceUtils.isBlank(sets)) {
            setsRepsString = "Sets: " + sets;
        }

        // The suffix ends in a space, so inserting it before "per side" or "per leg" leaves a
        // double space, which this collapses: "10 per side" becomes "10 reps per side".
        String repsString = getAdjustedRepsString("reps ").replace("  ", " ");

        if (!UserInterfaceUtils.isBlank(repsString)) {
            if (UserInterfaceUtils.isNotBlank(setsRepsString)) {
                setsRepsString += " | ";
            }
            setsRepsString += repsString;
        }

        if (!UserInterfaceUtils.isBlank(rest) && includeRest) {
            if (UserInterfaceUtils.isNotBlank(setsRepsString)) {
                setsRepsString += " | ";
            }
            setsRepsString += "Rest: " + rest;
        }

        if (useTime()) {
            if (UserInterfaceUtils.isNotBlank(setsRepsString)) {
                setsRepsString += " | ";
            }
            setsRepsString += "Time: " + time;
        }

        return setsRepsString;
    }

    /**
     * Any "reps" or "Reps" word is removed from the stored reps field itself, so later getReps
     * calls return the trimmed text. The suffix goes before a "per side" or "per leg" phrase, is
     * left off when reps mention "possible", "AMRAP" or "amrap", and is otherwise appended after a
     * space; blank reps give an empty string.
     */
    public String getAdjustedRepsString(String suffix) {

        if (UserInterfaceUtils.isNotBlank(reps)) {

            if (reps.contains("reps")) {
                reps = reps.replace("reps", "").trim();
            }

            if (reps.contains("Reps")) {
                reps = reps.replace("Reps", "").trim();
            }

            if (reps.contains("per side")) {
                return reps.replaceFirst("per side", suffix + " per side");
            } else if (reps.contains("per leg")) {
                return reps.replaceFirst("per leg", suffix + " per leg");
            } else if (reps.contains("possible")) {
                return reps;
            } else if (reps.contains("AMRAP")) {
                return reps;
            } else if (reps.contains("amrap")) {
                return reps;
            } else {
                return reps + " " + suffix;
            }
        } else {
            return "";
        }
    }

    /**
     * Complete when the positional record id is in DataManager's completedWorkoutPositions, or
     * when a record stored under the workout record id has an order equal to this exercise's
     * index; phase, week and day feed both ids, and WorkoutPhase passes null week and day.
     */
    public boolean isComplete(WorkoutPhase phase, WorkoutWeek week, WorkoutDay day) {
        String workoutRecordId = SearchOptions.getStaticWorkoutRecordId(phase, week, day, this, true);
        String positionalWorkoutRecordId = SearchOptions.getStaticPositionalWorkoutRecordId(phase, week, day, this);
        WorkoutRecord workoutRecord = DataManager.getSharedInstance(MyApplication.THIS).getWorkoutRecords().get(workoutRecordId);
        return DataManager.getSharedInstance(MyApplication.THIS).completedWorkoutPositions.contains(positionalWorkoutRecordId) || (workoutRecord != null && workoutRecord.order == index);
    }

    /**
     * Time is shown only for a timed exercise: time must be non-blank, reps must be blank and the
     * parsed duration must exceed one second, so "1s" or unparsable text still returns false.
     */
    public boolean useTime() {

        if (UserInterfaceUtils.isBlank(time)) {
            return false;
        }
        if (UserInterfaceUtils.isNotBlank(reps)) {
            return false;
        } else {
            return getTimeInSeconds() > 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkoutExercise that = (WorkoutExercise) o;
        // Equal only when id, group and position all match, so the same exercise at two positions
        // stays distinct; List.indexOf in WorkoutGroup relies on this.
        return Objects.equals(id, that.id) && Objects.equals(group, that.group) && index == that.index;
    }

    @Override
    public int hashCode() {
        // Hashes the concatenation of the three fields equals compares, so equal objects always
        // hash alike.
        return Objects.hash(id + group + index);
    }
}
