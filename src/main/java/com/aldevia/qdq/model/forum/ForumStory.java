/*
 * A ForumPost that also reads story overlay text and styling from "overlay_settings" after the
 * base JSON parse.
 */
package com.aldevia.qdq.model.forum;

import org.json.JSONObject;

public class ForumStory extends ForumPost {
	private static final long serialVersionUID = 1L;

	public String textColor = "";
	public String textPosition = "";
	public String textSize = "";

	public ForumStory(JSONObject json) {
		super(json);
		try {
			JSONObject overlaySettings = json.optJSONObject("overlay_settings");
			if (overlaySettings != null) {
				// When overlay settings exist, their text replaces the post's "content" text;
				// without them, text stays as parsed and the three style fields stay empty
				// strings.
				this.text = overlaySettings.optString("text_content");
				this.textColor = overlaySettings.optString("text_color");
				this.textPosition = overlaySettings.optString("text_vertical_position");
				this.textSize = overlaySettings.optString("text_size");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
