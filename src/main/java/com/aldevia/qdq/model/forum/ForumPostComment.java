/*
 * Holds one comment on a forum post, built from explicit values or from JSON. The JSON path reads
 * the id, the "content" text, the like count and state from reaction "1" and timestamps in
 * seconds. Author fields are left for the caller to fill, and getProfile copies them into a new
 * User.
 */
package com.aldevia.qdq.model.forum;

import com.aldevia.qdq.model.User;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class ForumPostComment implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id = null;
	public String text = null;
	
	public int likes = 0;
	public boolean liked = false;
	
	public Date datePublished = new Date();
	public Date dateCreated = new Date();
	public Date dateEdited = null;
	
	public String authorId = null;
	public String authorImage = null;
	public String authorUsername = null;
	
	public boolean authorFollowing = false;
	public Date authorMemberSince = null;
	
	public ForumPostComment() {
	}
	
	public ForumPostComment(String commentId, int likeCount, boolean likedByCurrentUser, String commentText, String userId, String profileUsername, String profileImageUrl) {
		this.id = commentId;
		this.likes = likeCount;
		this.liked = likedByCurrentUser;
		this.text = commentText;
		this.authorId = userId;
		this.authorUsername = profileUsername;
		this.authorImage = profileImageUrl;
	}
	
	public ForumPostComment(JSONObject json) {
		try {
			this.id = json.optString("id");
			this.text = json.optString("content");
			
			JSONObject reactions = json.optJSONObject("reactions");
			JSONObject conversations = null;
			// Only reaction "1" counts as likes; when it is absent, likes stays 0 and liked stays
			// false.
			if (reactions != null) conversations = reactions.optJSONObject("1");
			if (conversations != null) {
				this.likes = conversations.optInt("count", 0);
				this.liked = conversations.optBoolean("user_reacted", false);
			}
			
			// Seconds are scaled to milliseconds; a missing key gives 0, so the date becomes the
			// epoch rather than the current time.
			this.datePublished = new Date(json.optLong("date_published") * 1000);
			this.dateCreated = new Date(json.optLong("date_created") * 1000);
			
			if (json.has("date_edited")) {
				this.dateEdited = new Date(json.optLong("date_edited") * 1000);
			}
			
		} catch (Exception e) {
			// A parse failure is printed, and the comment keeps whatever fields were set before
			// it.
			e.printStackTrace();
		}
	}
	
	public User getProfile() {
		User profile = new User();
		profile.setId(this.authorId);
		profile.forumDisplayName = this.authorUsername;
		profile.forumProfilePicture = this.authorImage;
		
		profile.memberSince = this.authorMemberSince;
		profile.forumFollowing = this.authorFollowing;
		
		return profile;
	}
	
}
