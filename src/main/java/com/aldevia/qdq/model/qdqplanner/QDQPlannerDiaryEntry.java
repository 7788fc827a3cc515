/*
 * A planner diary entry for one date, holding a list of day plans that the constructors fill to
 * seven. The plain constructor creates seven empty days. The JSON constructor accepts "days"
 * either as an object keyed by day number or as an array, and orderEntries sorts each day's
 * entries.
 */
package com.aldevia.qdq.model.qdqplanner;

import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QDQPlannerDiaryEntry implements Serializable {
	private static final long serialVersionUID = -4703246256753683426L;

	public String date;
	public List<QDQPlannerEntryDay> days = new ArrayList<>();

	public QDQPlannerDiaryEntry(String date) {

		super();

		this.date = date;

		this.days.add(new QDQPlannerEntryDay());
		this.days.add(new QDQPlannerEntryDay());
		this.days.add(new QDQPlannerEntryDay());
		this.days.add(new QDQPlannerEntryDay());
		this.days.add(new QDQPlannerEntryDay());
		this.days.add(new QDQPlannerEntryDay());
		this.days.add(new QDQPlannerEntryDay());
	}

	public QDQPlannerDiaryEntry(String date, JSONObject item, Map<String, RealTimeWorkout> realTimeWorkoutsMap, Map<String, WorkoutCategory> workoutsCategoriesMap) {

		super();

		this.date = date;

		JSONObject daysJson = item.optJSONObject("days");
		JSONArray daysArray = item.optJSONArray("days");
		// If "days" is neither an object nor an array, the list stays empty instead of holding
		// seven days.
		if (daysJson != null) {

			for (int i = 0; i < 7; i++) {
				this.days.add(new QDQPlannerEntryDay());
			}

			Iterator<String> keys = daysJson.keys();
			while (keys.hasNext()) {
				String dayNumber = keys.next();
				int dayNumberInt = UserInterfaceUtils.safeParseInt(dayNumber);

				if (dayNumberInt >= 0 && dayNumberInt < 7) {
					// Inserting and then removing the next index replaces the placeholder: for key
					// "2", the new day goes to index 2, and the old one shifts to 3 and is
					// removed. Keys outside 0..6 are skipped.
					days.add(dayNumberInt, new QDQPlannerEntryDay(daysJson.optJSONObject(dayNumber), realTimeWorkoutsMap, workoutsCategoriesMap));
					days.remove(dayNumberInt + 1);
				}

			}

		} else if (daysArray != null) {

			for (int i = 0; i < daysArray.length(); i++) {

				JSONObject json_day = daysArray.optJSONObject(i);
				// Array items beyond seven are ignored, and a null item becomes an empty day.
				if (i < 7) {
					days.add(new QDQPlannerEntryDay(json_day, realTimeWorkoutsMap, workoutsCategoriesMap));
				}
			}

			int length = this.days.size();
			for (int i = length; i < 7; i++) {
				this.days.add(new QDQPlannerEntryDay());
			}

		}
	}

	public List<QDQPlannerEntryDay> getDays() {
		return days;
	}

	public void setDays(List<QDQPlannerEntryDay> days) {
		this.days = days;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void orderEntries() {

		for (QDQPlannerEntryDay day : this.days) {
			day.orderEntries();
		}
	}

}
