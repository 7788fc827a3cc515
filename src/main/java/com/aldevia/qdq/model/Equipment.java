/*
 * Equipment item with id, title and image URL, built either from plain values or from JSON whose
 * "name" key fills title.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class Equipment implements Serializable {
	public static final long serialVersionUID = 1L;
	public String id;
	public String title;
	public String imageUrl;

	public Equipment(String id, String title, String imageUrl) {
		this.id = id;
		this.title = title;
		this.imageUrl = imageUrl;
	}

	public Equipment(JSONObject object) {
		try {
			this.id = object.optString("id");
			this.title = object.optString("name");
			// imageUrl stays null unless an image_banner object exists, in which case its "@2x"
			// string is taken.
			if (object.optJSONObject("image_banner") != null) {
				this.imageUrl = object.optJSONObject("image_banner").optString("@2x");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
