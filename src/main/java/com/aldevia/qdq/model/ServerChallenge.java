/*
 * Holds one challenge parsed from a server JSON object: text, timestamps in seconds turned into
 * Dates, weeks of workouts and filter lists. Its date window starts at joinDateStart, else
 * datePosted, else now, and runs numberOfDays days. The past, current and upcoming checks and the
 * availability text all compare that window with the clock. Progress builds a per-workout id from
 * the challenge id and the workout's week and day position, then looks that id up in DataManager's
 * completed set. The Old date methods scan workout post times instead.
 */
package com.aldevia.qdq.model;

import android.content.Context;

import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetail;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerChallenge implements Serializable, HomeFeatured {

	public static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String instructions;
	public String perWeekText;
	public String timeText;
	public Date startDate;
	public Date endDate;
	public Date datePosted;
	public Date joinDateStart;
	public int numberSignedUp;
	public String imageBanner;
	public IDNameObject trainer;
	public WorkoutCategory workoutCategory;
	/**
	 * Is 56, eight weeks, only after the empty constructor; the JSON constructor overwrites it
	 * with weeks_total times 7, so a missing weeks_total gives 0.
	 */
	public int numberOfDays = 56;

	public List<WorkoutWeek> weeks = new ArrayList<WorkoutWeek>();

	public List<String> equipmentIds = new ArrayList<String>();
	public List<String> trainerIds = new ArrayList<String>();
	public List<String> intensities = new ArrayList<String>();

	public ServerChallenge(){}
	
	static SimpleDateFormat dateFormatter = UserInterfaceUtils.getSimpleDateFormat();

	public ServerChallenge(JSONObject jsonObject) {

		// Any exception stops parsing where it happened and is only printed, so the object can be
		// left partly filled.
		try {
			
			id = jsonObject.optString("id", "");
			name = jsonObject.optString("name", "");
			instructions = jsonObject.optString("description", "");
			perWeekText = jsonObject.optString("time_per_day");
			timeText = jsonObject.optString("time");
			// Timestamps are in seconds; missing ones default to now
			startDate = new Date(jsonObject.optLong("join_date_start", new Date().getTime()/1000)*1000L);
			endDate = new Date(jsonObject.optLong("join_date_end", new Date().getTime()/1000)*1000L);
			datePosted = new Date(jsonObject.optLong("date_posted", new Date().getTime()/1000)*1000L);
			
			// joinDateStart stays null unless the key exists, which lets getEarliestDate fall back
			// to datePosted; startDate always gets a value.
			if (jsonObject.has("join_date_start")){
				joinDateStart = new Date(jsonObject.optLong("join_date_start", new Date().getTime()/1000)*1000L);
			}
			numberSignedUp = jsonObject.optInt("participation_count", 0);
			// Example: weeks_total 8 gives 56 days.
			numberOfDays = jsonObject.optInt("weeks_total", 0)*7;
			if (jsonObject.optJSONObject("image_banner") != null){
				imageBanner = jsonObject.optJSONObject("image_banner").optString("@2x");
			}

			weeks = new ArrayList<WorkoutWeek>();
			JSONArray jsonArray = jsonObject.optJSONArray("weeks");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					weeks.add(new WorkoutWeek(jsonArray.optJSONObject(i), true));
				}
			}
			
			// The filter lists are cleared, not replaced; optString turns non-string entries into
			// their text.
			intensities.clear();
			jsonArray = jsonObject.optJSONArray("intensities");
			if (jsonArray != null){
				for (int i = 0; i < jsonArray.length(); i++){
					intensities.add(jsonArray.optString(i));
				}
			}
			
			trainerIds.clear();
			jsonArray = jsonObject.optJSONArray("trainer_ids");
			if (jsonArray != null){
				for (int i = 0; i < jsonArray.length(); i++){
					trainerIds.add(jsonArray.optString(i));
				}
			}
			
			equipmentIds.clear();
			jsonArray = jsonObject.optJSONArray("equipment_ids");
			if (jsonArray != null){
				for (int i = 0; i < jsonArray.length(); i++){
					equipmentIds.add(jsonArray.optString(i));
				}
			}
			
			// A nested trainer object wins; otherwise a non-blank trainer_id alone gives a trainer
			// with an empty name, and with neither, trainer stays null.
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

	/**
	 * Parsed weeks count first; only when there are none is the count derived from numberOfDays,
	 * e.g. 56 days gives 8 and 10 days gives 1 by integer division.
	 */
	public int getNumberOfWeeks(){
		if (weeks.size() > 0){
			return weeks.size();
		}
		return numberOfDays/7;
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

	// Id built from the challenge id plus the week and day index of the workout
	public String getWorkoutId(RealTimeWorkout workout) {
		// The labelled break leaves both counters at the match. Example: id "42", matched in the
		// second week's fourth day, gives "4213".
		int weekIndex = 0;
		int dayIndex = 0;
		weekLoop: for (WorkoutWeek week : weeks){
			dayIndex = 0;
			for (WorkoutDay day : week.getDays()){
				for (RealTimeWorkout w : day.realtimeWorkouts){
					// Matches by id too: a workout handed over in an intent is a copy.
					if (w == workout || (w.getId() != null && w.getId().equals(workout.getId()))){
						break weekLoop;
					}
				}
				dayIndex++;
			}
			// With no match every loop finishes, leaving weekIndex at weeks.size() and dayIndex at
			// the last week's day count.
			weekIndex++;
		}
		return id + "" + weekIndex + "" + dayIndex;
	}

	/**
	 * The window checks compare strictly, so at the exact start or end instant a challenge can be
	 * none of past, current or upcoming.
	 */
	public boolean isPastChallenge() {
		return this.getLatestDate().getTime() < System.currentTimeMillis();
	}
	public boolean isUpcomingChallenge() {
		return this.getEarliestDate().getTime() > System.currentTimeMillis();
	}
	public boolean isCurrentChallenge() {
		return this.getLatestDate().getTime() > System.currentTimeMillis() && this.getEarliestDate().getTime() < System.currentTimeMillis();
	}
	/**
	 * Same end test as isCurrentChallenge, but the start is datePosted, which must be non-null
	 * here; the JSON constructor always sets it.
	 */
	public boolean isCurrentChallengeBasedOnLastPosted() {
		return this.getLatestDate().getTime() > System.currentTimeMillis() && this.datePosted.getTime() < System.currentTimeMillis();
	}

	/**
	 * Never returns null: joinDateStart, then datePosted, then the current time.
	 */
	public Date getEarliestDate() {
		Date date = joinDateStart;
		if (date == null){
			date = datePosted;
			if (date == null){
				date = new Date();
			}
		}
		return date;
	}
	
	public Date getLatestDate() {
		// Days become milliseconds: 56 * 24 * 3600 = 4,838,400 seconds, times 1000L. With
		// numberOfDays 0 the end equals the start, so the challenge is past once it has started.
		return new Date(this.getEarliestDate().getTime() + numberOfDays * 24 * 3600 * 1000L);
	}
	
	/**
	 * Takes the earliest workout post time, replaces it with joinDateStart when that is at or
	 * before it, then falls back to datePosted.
	 */
	public Date getEarliestDateOld() {
		Date date = null;

		for (WorkoutWeek week : weeks){
			for (WorkoutDay day : week.days){
				for (RealTimeWorkout workout : day.realtimeWorkouts){
					if (date != null){
						if (date.getTime() < workout.getDatePosted()){
							continue;
						}else{
							date = new Date(workout.getDatePosted());
						}
					}else{
						date = new Date(workout.getDatePosted());
					}
				}
			}
		} 

		if (joinDateStart != null){
			if (date != null){
				if (date.getTime() >= joinDateStart.getTime()){
					date = joinDateStart;
				}
			}else{
				date = joinDateStart;
			}
		}

		if (date == null){
			date = datePosted;
		}
		return date;
	}

	/**
	 * Takes the latest workout post time, and joinDateStart wins when at or after it; with no
	 * workouts and no join date it is datePosted plus numberOfDays.
	 */
	public Date getLatestDateOld() {
		Date date = null;

		for (WorkoutWeek week : weeks){
			for (WorkoutDay day : week.days){
				for (RealTimeWorkout workout : day.realtimeWorkouts){
					if (date != null){
						if (date.getTime() > workout.getDatePosted()){
							continue;
						}else{
							date = new Date(workout.getDatePosted());
						}
					}else{
						date = new Date(workout.getDatePosted());
					}
				}
			}
		}

		if (joinDateStart != null){
			if (date != null){
				if (date.getTime() <= joinDateStart.getTime()){
					date = joinDateStart;
				}
			}else{
				date = joinDateStart;
			}
		}

		if (date == null){
			date = new Date(datePosted.getTime() + numberOfDays * 24 * 3600 * 1000L);
		}
		return date;
	}

	/**
	 * Uses the same earliest date as isAvailableNow; a future date is shown with the shared
	 * day/month/year formatter.
	 */
	public String getLeftBoxMessage() {

		Date date = getEarliestDate();
		if (date.getTime() < System.currentTimeMillis()){
			return "Available Now";
		}
		return "Available " + UserInterfaceUtils.dayMonthYearSlashesFormatter.format(date);
	}
	public boolean isAvailableNow() {
		return getEarliestDate().getTime() < System.currentTimeMillis();
	}

	/**
	 * Each id comes from getWorkoutId, which rescans every week per workout, and counts only if
	 * the same string is in DataManager.completedWorkouts.
	 */
	public int getPercentComplete(Context context) {
		int completed = 0;
		int total = 0;
		DataManager dataManager = DataManager.getSharedInstance(context);

		for (WorkoutWeek week : weeks){
			for (RealTimeWorkout workout : week.getRealTimeWorkouts()){
				String id = this.getWorkoutId(workout);
				total++;
				if (dataManager.completedWorkouts.contains(id)){
					completed++;
				}
			}
		}

		// No workouts counts as fully complete.
		if (total == 0){
			return 100;
		}

		// Truncates: 2 of 3 gives 66.
		return (int) ((completed * 100.0) / (total));
	}


	/**
	 * One row per intensity in server order, or a single catch-all row when there are none.
	 */
	public List<QDQPlannerRowDetail> getDetails() {
		List<QDQPlannerRowDetail> ret = new ArrayList<QDQPlannerRowDetail>();
		
		for (String level : this.intensities){
			ret.add(new QDQPlannerRowDetail(level));
		}

		if (ret.isEmpty()){
			ret.add(new QDQPlannerRowDetail("All Fitness Levels"));
		}

		return ret;
	}

}
