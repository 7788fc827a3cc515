/*
 * Trainer profile, either built from an id and name or parsed from a server JSON object, and shown
 * in home feature listings by its banner image and name with a blank subtitle.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trainer implements Serializable, HomeFeatured {

	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String subtitle;
	public String imageUrl;
	public String bio;
	public String instagram;
	public String scheduleImage;
	public boolean all;
	public List<String> realtimeWorkoutCategories = new ArrayList<String>();

	/**
	 * Leaves every other field null and the category list at its empty default.
	 */
	public Trainer(String trainerID, String trainerName) {
		id = trainerID;
		name = trainerName;
	}

	public Trainer(JSONObject jsonObject) {
		// A failure midway is only printed; fields set before it keep their values.
		try {
			name = jsonObject.optString("name");
			subtitle = jsonObject.optString("subtitle");
			id = jsonObject.optString("id");
			// Nested objects are optional; when absent, imageUrl and instagram stay null.
			if (jsonObject.optJSONObject("image_banner") != null){
				imageUrl = jsonObject.optJSONObject("image_banner").optString("@2x");
			}
			bio = jsonObject.optString("bio");
			if (jsonObject.optJSONObject("social_profiles") != null){
				instagram = jsonObject.optJSONObject("social_profiles").optString("instagram");
			}
			all = jsonObject.optBoolean("all");
			
			JSONArray jsonArray = jsonObject.optJSONArray("realtime_workout_categories");
			// The list is replaced only when the array is present; otherwise it keeps its empty
			// default.
			if (jsonArray != null){
				realtimeWorkoutCategories = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++){
					realtimeWorkoutCategories.add(jsonArray.optString(i));
				}
			}
			
			scheduleImage = jsonObject.optString("schedule_image");
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getHomeFeaturedImage() {
		return imageUrl;
	}

	@Override
	public String getHomeFeaturedTitle() {
		return name;
	}

	@Override
	public String getHomeFeaturedSubtitle() {
		return "";
	}

}
