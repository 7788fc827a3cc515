/*
 * Builds a challenge from JSON. It reads title, image, description and related forum post id as
 * strings, and start and end dates as ints.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class Challenge implements Serializable {
	public static final long serialVersionUID = 1L;
	public String title;
	public String image;
	public String descriptionText;
	public String relatedForumPostId;
	public int startDate;
	public int endDate;

	public Challenge(JSONObject json) {
		try {
			// Missing keys do not throw here: the int dates fall back to 0 and the string fields
			// become empty strings.
			this.startDate = json.optInt("start_date", 0);
			this.endDate = json.optInt("end_date", 0);
			this.title = json.optString("title");
			this.image = json.optString("image");
			this.descriptionText = json.optString("description");
			this.relatedForumPostId = json.optString("related_forum_post_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
