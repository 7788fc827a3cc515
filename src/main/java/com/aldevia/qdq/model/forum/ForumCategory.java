/*
 * Builds a serializable forum category from one JSON object, keeping its id, name, post count and
 * the "@2x" thumbnail and banner URLs. Any exception while parsing is printed and leaves the later
 * fields at their defaults.
 */
package com.aldevia.qdq.model.forum;

import java.io.Serializable;

import org.json.JSONObject;

public class ForumCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id = null;
	public String name = null;
	public String image = null;
	public String banner = null;
	public int postCount = 0;
	
	public ForumCategory() {
	}
	
	public ForumCategory(JSONObject json) {
		try {
			this.id = json.optString("id");
			this.name = json.optString("name");
			this.postCount = json.optInt("post_count", 0);
			
			JSONObject thumbnail = json.optJSONObject("image").optJSONObject("thumbnail");
			// A missing thumbnail leaves image null, but the banner is still read.
			if (thumbnail != null) {
				this.image = thumbnail.optString("@2x");
			}
			this.banner = json.optJSONObject("image").optJSONObject("banner").optString("@2x");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
