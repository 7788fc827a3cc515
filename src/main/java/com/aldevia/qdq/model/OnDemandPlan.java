/*
 * Parses a workout plan from JSON: name, description, tagline, id, active days per week, banner
 * image, the rest-day map, its weeks and an optional trainer. Each week object becomes a
 * WorkoutWeek. As a featured item it shows its name as title and its banner as image.
 */
package com.aldevia.qdq.model;

import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class OnDemandPlan implements Serializable, HomeFeatured {
	public static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String description;
	public String tagline;
	public String imageBanner;
	public int activeDaysPerWeek;
	public List<Integer> restDays = new ArrayList<Integer>();

	public List<WorkoutWeek> weeks = new ArrayList<WorkoutWeek>();
	public IDNameObject trainer;

	public OnDemandPlan() { }

	public OnDemandPlan(JSONObject json) {
		try {
			this.name = json.optString("name");
			this.description = json.optString("description");
			this.tagline = json.optString("tagline");
			this.id = json.optString("id");
			this.activeDaysPerWeek = json.optInt("active_days_per_week", 0);
			// The banner is null when there is no image_banner object; otherwise it is that
			// object's "@2x" string.
			this.imageBanner = json.optJSONObject("image_banner") != null ? json.optJSONObject("image_banner").optString("@2x") : null;

			// Fresh lists replace the field initialisers, so parsing always starts from empty
			// lists.
			this.restDays = new ArrayList<Integer>();
			JSONArray restDayArray = json.optJSONArray("rest_day_map");

			if (restDayArray != null) {
				for (int i = 0; i < restDayArray.length(); i++) {
					// Entries that cannot be read as ints are stored as 0.
					restDays.add(restDayArray.optInt(i, 0));
				}
			}
			this.weeks = new ArrayList<WorkoutWeek>();
			JSONArray weeksArray = json.optJSONArray("weeks");

			if (weeksArray != null) {
				for (int i = 0; i < weeksArray.length(); i++) {
					JSONObject object = weeksArray.optJSONObject(i);
					WorkoutWeek week = new WorkoutWeek(object, false);
					weeks.add(week);
				}
			}

			// A trainer object takes precedence. Failing that, a non-blank trainer_id gives a
			// trainer with an empty name; otherwise trainer stays null.
			if (json.optJSONObject("trainer") != null) {
				String id = json.optJSONObject("trainer").optString("id");
				String name = json.optJSONObject("trainer").optString("name");
				this.trainer = new IDNameObject(id, name);
			} else if (UserInterfaceUtils.isNotBlank(json.optString("trainer_id", ""))) {
				this.trainer = new IDNameObject(json.optString("trainer_id"), "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getHomeFeaturedTitle() {
		return name;
	}

	public String getHomeFeaturedImage() {
		return imageBanner;
	}

	public String getHomeFeaturedSubtitle() {
		return "";
	}
}
