/*
 * Models a workout program parsed from a server JSON object: text, goal, equipment and difficulty
 * lists, rest days, a trainer, and either a flat exercise list or phases made of weeks and days.
 * Completion checks use the exercise list when it is non-empty and phases otherwise. Percent
 * complete walks phases, weeks and days, swapping in weeks that DataManager has cached under a
 * combined id. It also feeds home feature listings and planner detail rows.
 */
package com.aldevia.qdq.model;

import android.content.Context;

import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetail;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutCategory implements Serializable, HomeFeatured {

	public static final long serialVersionUID = 1L;  

	public String id;
	public String name;
	public String imageBanner;
	public String instructions;
	public String tagline;
	public String perWeekText;
	public String timeText;
	public boolean showInUpcoming;
	public int activeDaysPerWeek;
	public List<Integer> restDays = new ArrayList<Integer>();

	public IDNameObject trainer;
	/**
	 * Never set from JSON; stays 0 until setLocalImage is called.
	 */
	public int localImage;

	public List<WorkoutPhase> phases = new ArrayList<WorkoutPhase>();
	public List<WorkoutExercise> exercises = new ArrayList<WorkoutExercise>();
	public List<String> goalIds = new ArrayList<String>();
	public List<String> difficultyLevels = new ArrayList<String>();
	public List<String> equipmentIds = new ArrayList<String>();
	public List<IDNameObject> workoutLocations = new ArrayList<IDNameObject>();
	public boolean requiresGymEquipment;
	public WorkoutCategory(){}

	public WorkoutCategory(JSONObject jsonObject) {

		// Any exception stops parsing where it happened and is only printed, leaving later fields
		// at their defaults.
		try {
			name = jsonObject.optString("name");
			instructions = jsonObject.optString("description");
			tagline = jsonObject.optString("tagline");
			id = jsonObject.optString("id");
			// image_banner is read as an object. Without it imageBanner stays null.
			JSONObject jsonBanner = jsonObject.optJSONObject("image_banner");
			imageBanner = jsonBanner != null ? jsonBanner.optString("@2x") : null;
			perWeekText = jsonObject.optString("time_per_day");
			timeText = jsonObject.optString("time");
			goalIds = new ArrayList<String>();
			JSONArray jsonArray = jsonObject.optJSONArray("goal_ids");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					goalIds.add(jsonArray.optString(i));
				}
			}
			// Read before the phases loop, so each phase gets the parsed value rather than the
			// default false.
			requiresGymEquipment = jsonObject.optBoolean("requires_gym_equipment");
			phases = new ArrayList<WorkoutPhase>();
			jsonArray = jsonObject.optJSONArray("phases");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// Phases receive the goalIds and requiresGymEquipment parsed above.
					phases.add(new WorkoutPhase(id, goalIds, requiresGymEquipment, jsonArray.optJSONObject(i)));
				}
			}
			exercises = new ArrayList<WorkoutExercise>();
			jsonArray = jsonObject.optJSONArray("exercises_partial");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					exercises.add(new WorkoutExercise(jsonArray.optJSONObject(i)));
				}
			}
			
			equipmentIds = new ArrayList<String>();
			jsonArray = jsonObject.optJSONArray("equipment_ids");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					equipmentIds.add(jsonArray.optString(i));
				}
			}
			
			difficultyLevels = new ArrayList<String>();
			// difficulty_levels is an object; its values, not its keys, are capitalized and kept,
			// in key iteration order.
			JSONObject jsonLevels = jsonObject.optJSONObject("difficulty_levels");
			if (jsonLevels != null) {
				Iterator<String> iterator = jsonLevels.keys();
				while (iterator.hasNext()) {
					String next = iterator.next();
					difficultyLevels.add(UserInterfaceUtils.capitalizeString(jsonLevels.optString(next)));
				}
			}
			
			showInUpcoming = jsonObject.optBoolean("show_in_upcoming", false);
			activeDaysPerWeek = jsonObject.optInt("active_days_per_week", 0);
			
			restDays = new ArrayList<Integer>();
			JSONArray jsonDayArray = jsonObject.optJSONArray("rest_day_map");
			if (jsonDayArray != null) {
				for (int i = 0; i < jsonDayArray.length(); i++) {
					// Missing or non-numeric entries become 0.
					restDays.add(jsonDayArray.optInt(i, 0));
				}
			}
			
			// Same trainer rule as the challenge parser: nested object first, then a non-blank
			// trainer_id with an empty name.
			if (jsonObject.optJSONObject("trainer") != null){
				String trainerID = jsonObject.optJSONObject("trainer").optString("id");
				String trainerName = jsonObject.optJSONObject("trainer").optString("name");
				trainer = new IDNameObject(trainerID, trainerName);
			}else if (UserInterfaceUtils.isNotBlank(jsonObject.optString("trainer_id", ""))){
				trainer = new IDNameObject(jsonObject.optString("trainer_id"), "");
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

	public List<WorkoutPhase> getPhases() {
		return phases;
	}

	public void setPhases(List<WorkoutPhase> phases) {
		this.phases = phases;
	}

	public int getLocalImage() {
		return localImage;
	}

	public void setLocalImage(int localImage) {
		this.localImage = localImage;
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

	public void setExercises(List<WorkoutExercise> exercises) {
		this.exercises = exercises;
	}


	public List<String> getGoalIds() {
		return goalIds;
	}

	/**
	 * Starts true, so with no exercises and null or empty phases the category counts as complete.
	 * A non-empty exercise list decides alone; once complete is false, && skips the remaining
	 * isComplete calls.
	 */
	public boolean isComplete(Context context) {

		boolean complete = true;

		if (exercises != null && exercises.isEmpty() == false){
			for (WorkoutExercise exercise : exercises){
				complete = complete && exercise.isComplete(null, null, null);
			}
		}else if (phases != null){
			for (WorkoutPhase phase : phases){
				complete = complete && phase.isComplete(context);
			}
		}
		return complete;

	}

	/**
	 * Midway means at least half done, half rounded down: 5 exercises gives 5/2 = 2, so 2 done
	 * counts. Empty exercises with an empty phase list also count, since 0 < 0 is false; only null
	 * phases give false.
	 */
	public boolean isMidway(Context context) {

		boolean mostly = true;
		int completed = 0;

		if (exercises != null && exercises.isEmpty() == false){
			for (WorkoutExercise exercise : exercises){
				if (exercise.isComplete(null, null, null)){
					completed++;
				}
			}

			if (completed < exercises.size()/2){
				mostly = false;
			}
		}else if (phases != null){
			for (WorkoutPhase phase : phases){
				if (phase.isComplete(context)){
					completed++;
				}
			}
			
			if (completed < phases.size()/2){
				mostly = false;
			}
		}else{
			mostly = false;
		}

		return mostly;
	}
	
	/**
	 * Counts every exercise in every phase, week and day; phases must be non-null here.
	 */
	public int getPercentComplete(Context context) {
		int completed = 0;
		int total = 0;

		DataManager dataManager = DataManager.getSharedInstance(context);
		for (WorkoutPhase phase : phases){
			for (WorkoutWeek week : phase.weeks){

				String combinedId = SearchOptions.getStaticCombinedId(phase, week, null);
				// A week cached in DataManager under the combined id replaces the phase's own
				// week, so progress reflects the cached days.
				WorkoutWeek cachedWeek = dataManager.cachedWeeks.get(combinedId);

				if (cachedWeek != null){
					week = cachedWeek;
				}

				for (WorkoutDay day : week.days){

					if (day != null){
						int index = 0;
						for (WorkoutExercise exercise : day.exercises){
							// Each exercise's index is set to its position in its day before
							// isComplete runs.
							exercise.index = index++;
							total++;
							if (exercise.isComplete(phase, week, day)){
								completed++;
							}
						}
					}

				}
			}
		}

		// No exercises counts as 100 percent; otherwise truncated, e.g. 1 of 3 gives 33.
		if (total == 0){
			return 100;
		}

		return (int) ((completed * 100.0) / (total));
	}

	public boolean isRequiresGymEquipment() {
		return requiresGymEquipment;
	}

	public void setRequiresGymEquipment(boolean requiresGymEquipment) {
		this.requiresGymEquipment = requiresGymEquipment;
	}

	/**
	 * Matches a case-insensitive substring of each location's name, not its id; locationID must be
	 * non-null. Example: "gym" matches "Home Gym".
	 */
	public boolean hasLocation(String locationID) {
		for (IDNameObject location : workoutLocations){
			if (location.name != null && location.name.toLowerCase().contains(locationID.toLowerCase())){
				return true;
			}
		}
		return false;
	}

	@Override
	public String getHomeFeaturedImage() {
		return imageBanner;
	}

	@Override
	public String getHomeFeaturedTitle() {
		return name;
	}

	@Override
	public String getHomeFeaturedSubtitle() {
		return "";
	}

	/**
	 * One row per difficulty level; unlike the challenge version there is no fallback row, so the
	 * list is empty when there are no levels.
	 */
	public List<QDQPlannerRowDetail> getDetails() {
		List<QDQPlannerRowDetail> ret = new ArrayList<QDQPlannerRowDetail>();
		
		for (String level : difficultyLevels){
			ret.add(new QDQPlannerRowDetail(level));
		}
		
		return ret;
	}

}
