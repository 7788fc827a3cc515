/*
 * Generic id and name pair with an optional image. It is built from values or from the JSON keys
 * "id", "name" and "image", and as a featured item it shows its name as title and its image.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class IDNameObject implements Serializable, HomeFeatured {
	public static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String image;

	public IDNameObject(String id, String name) {
		this.id = id;
		this.name = name;
		// Sets image to an empty string rather than null, so getHomeFeaturedImage returns "" for
		// objects built this way.
		this.image = "";
	}

	/**
	 * Keys missing from the JSON become empty strings through optString.
	 */
	public IDNameObject(JSONObject json) {
		try {
			this.name = json.optString("name");
			this.id = json.optString("id");
			this.image = json.optString("image");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public IDNameObject(String id, String name, String image) {
		this.id = id;
		this.name = name;
		this.image = image;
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
		return image;
	}

	public String getHomeFeaturedSubtitle() {
		return "";
	}
}
