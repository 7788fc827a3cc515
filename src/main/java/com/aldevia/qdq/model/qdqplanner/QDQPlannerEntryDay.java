/*
 * One day of planner entries, parsed from JSON with timed entries from three sources: on-demand
 * plan subscriptions, exercise-category subscriptions and the day's own "timed_entries". Each
 * source maps hour:minute keys to arrays of ids. addEntry resolves each id against the supplied
 * workout or category map and records the minute of day and the subscription id it came from.
 * After parsing, entries are sorted by their adjusted minute of day.
 */
package com.aldevia.qdq.model.qdqplanner;

import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QDQPlannerEntryDay implements Serializable {
	private static final long serialVersionUID = 3878903852171560123L;

	public List<QDQPlannerEntryItem> entries = new ArrayList<>();
	public boolean synced = true;

	public QDQPlannerEntryDay() {

		super();
	}

	public QDQPlannerEntryDay(JSONObject item, Map<String, RealTimeWorkout> realTimeWorkoutsMap, Map<String, WorkoutCategory> workoutsCategoriesMap) {

		super();

		// A null day object yields an empty day, which the diary entry relies on for missing array
		// items.
		if (item == null) {
			return;
		}

		// save relevant data
		JSONObject subscriptionsJson = item.optJSONObject("subscriptions");
		if (subscriptionsJson != null) {

			JSONObject onDemandJson = subscriptionsJson.optJSONObject("realtime_workout_plans");
			if (onDemandJson != null) {

				Iterator<String> keys = onDemandJson.keys();

				while (keys.hasNext()) {

					// The key is the subscription id, and it is stored on each entry as the
					// on-demand plan id.
					String subscriptionId = keys.next();
					JSONObject planJson = onDemandJson.optJSONObject(subscriptionId);

					if (planJson != null) {

						JSONObject timedEntries = planJson.optJSONObject("timed_entries");
						if (timedEntries != null) {

							Iterator<String> keys2 = timedEntries.keys();

							while (keys2.hasNext()) {

								String key = keys2.next();
								JSONArray array = timedEntries.optJSONArray(key);
								// Keys have the form hour:minute and are split at the colon; a key
								// without a colon has no parts[1], and that access throws out of
								// the constructor.
								String[] parts = key.split(":");

								int hour = UserInterfaceUtils.safeParseInt(parts[0], 0);
								int minute = UserInterfaceUtils.safeParseInt(parts[1], 0);

								if (array != null) {
									for (int i = 0; i < array.length(); i++) {
										addEntry(array, i, hour, minute, realTimeWorkoutsMap, workoutsCategoriesMap, subscriptionId, null);
									}
								}
							}
						}
					}
				}

			}

			JSONObject gymJson = subscriptionsJson.optJSONObject("exercise_categories");
			if (gymJson != null) {

				Iterator<String> keys = gymJson.keys();

				while (keys.hasNext()) {

					// Here the key is stored as the gym plan id instead.
					String subscriptionId = keys.next();
					JSONObject planJson = gymJson.optJSONObject(subscriptionId);

					if (planJson != null) {

						JSONObject timedEntries = planJson.optJSONObject("timed_entries");
						if (timedEntries != null) {

							Iterator<String> keys2 = timedEntries.keys();

							while (keys2.hasNext()) {

								String key = keys2.next();
								JSONArray array = timedEntries.optJSONArray(key);
								String[] parts = key.split(":");

								int hour = UserInterfaceUtils.safeParseInt(parts[0], 0);
								int minute = UserInterfaceUtils.safeParseInt(parts[1], 0);

								if (array != null) {
									for (int i = 0; i < array.length(); i++) {
										addEntry(array, i, hour, minute, realTimeWorkoutsMap, workoutsCategoriesMap, null, subscriptionId);
									}
								}
							}
						}
					}
				}

			}
		}

		// These entries are not tied to any subscription, so both subscription ids stay null.
		JSONObject entries = item.optJSONObject("timed_entries");
		if (entries != null) {

			Iterator<String> keys = entries.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray array = entries.optJSONArray(key);

				String[] parts = key.split(":");

				int hour = UserInterfaceUtils.safeParseInt(parts[0], 0);
				int minute = UserInterfaceUtils.safeParseInt(parts[1], 0);

				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						addEntry(array, i, hour, minute, realTimeWorkoutsMap, workoutsCategoriesMap, null, null);
					}
				}
			}
		}

		// Sorting happens once, after all three sources are merged, because entries are appended
		// in map-iteration order.
		orderEntries();
	}

	/**
	 * A string element such as "12-x" does not parse as an int, so id is -1 and the part before
	 * the first "-" selects a category. A positive numeric element selects a real-time workout by
	 * its string form. Elements that match neither map are dropped, and so are other non-positive
	 * ids.
	 */
	private void addEntry(JSONArray array, int i, int hour, int minute, Map<String, RealTimeWorkout> realTimeWorkoutsMap, Map<String, WorkoutCategory> workoutsCategoriesMap, String onDemandSubscriptionId, String exerciseSubscriptionId) {

		int id = array.optInt(i, -1);
		String model_id = array.optString(i);

		if (id == -1 && model_id != null) {

			String[] model_id_parts = model_id.split("-");

			WorkoutCategory category = workoutsCategoriesMap.get(model_id_parts[0]);
			if (category != null) {

				QDQPlannerEntryItem entryItem = new QDQPlannerEntryItem();
				entryItem.category = category;
				entryItem.searchModelId = model_id;

				// For hour 7 and minute 30, minuteOfDay is 7*60+30 = 450.
				entryItem.minuteOfDay = (hour * 60) + minute;

				entryItem.subscriptionOnDemandPlanId = onDemandSubscriptionId;
				entryItem.subscriptionGymPlanId = exerciseSubscriptionId;

				entries.add(entryItem);
			}

		} else if (id > 0) {

			RealTimeWorkout realTimeWorkout = realTimeWorkoutsMap.get("" + id);

			if (realTimeWorkout != null) {
				QDQPlannerEntryItem entryItem = new QDQPlannerEntryItem();
				entryItem.realTimeWorkout = realTimeWorkout;
				entryItem.minuteOfDay = (hour * 60) + minute;
				// Only workouts resolved by numeric id are marked as library items.
				entryItem.isFromLibrary = true;

				entryItem.subscriptionOnDemandPlanId = onDemandSubscriptionId;
				entryItem.subscriptionGymPlanId = exerciseSubscriptionId;

				entries.add(entryItem);
			}
		}
	}

	public List<QDQPlannerEntryItem> getEntries() {
		return entries;
	}

	public void setEntries(List<QDQPlannerEntryItem> entries) {
		this.entries = entries;
	}

	/**
	 * Sorts ascending by getMinuteOfDayAdjusted and places null items before the others.
	 */
	public void orderEntries() {
		entries.sort(new Comparator<QDQPlannerEntryItem>() {

			@Override
			public int compare(QDQPlannerEntryItem o1, QDQPlannerEntryItem o2) {
				if (o1 == null) return -1;
				if (o2 == null) return 1;

				return o1.getMinuteOfDayAdjusted() - o2.getMinuteOfDayAdjusted();
			}
		});
	}

}
