/*
 * Parses a plan subscription from JSON. It reads the plan and workout category ids, the start date
 * and time, and the rest-day map.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class PlanSubscription implements Serializable {
	public static final long serialVersionUID = 1L;
	public String workoutCategoryId;
	public String onDemandPlanId;
	/**
	 * Start date and time are kept as the raw JSON strings and are not parsed.
	 */
	public String startDate;
	public String startTime;
	public List<Integer> restDays = new ArrayList<Integer>();

	public PlanSubscription() { }

	public PlanSubscription(JSONObject json) {
		try {
			// The plan id is read from the realtime_workout_plan_id key.
			this.onDemandPlanId = json.optString("realtime_workout_plan_id");
			this.workoutCategoryId = json.optString("exercise_category_id");
			this.startDate = json.optString("start_date");
			this.startTime = json.optString("start_time");

			this.restDays = new ArrayList<Integer>();
			JSONArray restDayArray = json.optJSONArray("rest_day_map");

			if (restDayArray != null) {
				for (int i = 0; i < restDayArray.length(); i++) {
					// A missing array leaves the list empty; entries that cannot be read as ints
					// become 0.
					restDays.add(restDayArray.optInt(i, 0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
