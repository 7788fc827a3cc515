/*
 * Workout category with id, name, image URL and a date-disabled flag. It is built from values or
 * from JSON and acts as a home featured item titled by its name.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class RealtimeWorkoutCategory implements Serializable, HomeFeatured {
	public static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String imageUrl;
	public boolean dateDisabled = false;

	/**
	 * Leaves imageUrl null and dateDisabled false.
	 */
	public RealtimeWorkoutCategory(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public RealtimeWorkoutCategory(JSONObject object) {
		try {
			this.name = object.optString("name");
			this.id = object.optString("id");
			// The image is read from the "image" object's "@2x" string, not from image_banner as
			// in the other models here.
			if (object.optJSONObject("image") != null) {
				this.imageUrl = object.optJSONObject("image").optString("@2x");
			}
			// date_enabled defaults to true, so a missing key leaves dateDisabled false.
			this.dateDisabled = !object.optBoolean("date_enabled", true);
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

	public String getHomeFeaturedTitle() {
		return name;
	}

	public String getHomeFeaturedImage() {
		return imageUrl;
	}

	public String getHomeFeaturedSubtitle() {
		return "";
	}
}
