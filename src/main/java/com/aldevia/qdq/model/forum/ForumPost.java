/*
 * Holds one forum post, built either from explicit values or from a JSON object. The JSON
 * constructor reads the text fields, the reply and pin flags, the like count and state from
 * reaction "1", timestamps given in seconds and an optional image size. Author fields are not read
 * from that JSON; callers set them afterwards, as ForumStoryList does, and getProfile copies them
 * into a new User.
 */
package com.aldevia.qdq.model.forum;

import com.aldevia.qdq.model.User;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class ForumPost implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id = null;
	public String image = null;
	public String title = null;
	public String videoUrl = "";
	public String text = null;
	public boolean pinned = false;
	
	public String categoryId = null;
	
	public int repliesCount = 0;
	public boolean acceptingReplies = true;
	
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

	public int postColour = 0xE37DCD;
	
	public int imageWidth = 0, imageHeight = 0;
	
	public ForumPost() {
	}
	
	public ForumPost(String postId, int likeCount, boolean likedByCurrentUser, String imageUrl, String postTitle, String postText, String userId, String profileUsername, String profileImageUrl) {
		this.id = postId;
		this.likes = likeCount;
		this.liked = likedByCurrentUser;
		this.image = imageUrl;
		this.title = postTitle;
		this.text = postText;
		this.authorId = userId;
		this.authorUsername = profileUsername;
		this.authorImage = profileImageUrl;
	}
	
	public ForumPost(JSONObject json) {
		try {
			this.id = json.optString("id");
			
			this.image = json.optString("image");
			this.videoUrl = json.optString("video");
			
			this.title = json.optString("title");
			this.text = json.optString("content");
			this.categoryId = json.optString("category_id");
			this.repliesCount = json.optInt("total_replies", 0);
			// A missing "accepting_replies" yields false here, unlike the field default of true
			// that the other constructors keep.
			this.acceptingReplies = json.optBoolean("accepting_replies", false);
			this.pinned = json.optBoolean("pinned", false);
			
			// Likes come only from the reaction entry keyed "1"; without it, likes stays 0 and
			// liked stays false.
			JSONObject reactions = json.optJSONObject("reactions");
			JSONObject conversations = null;
			if (reactions != null) conversations = reactions.optJSONObject("1");
			if (conversations != null) {
				this.likes = conversations.optInt("count", 0);
				this.liked = conversations.optBoolean("user_reacted", false);
			}
			
			// Timestamps arrive in seconds and are multiplied by 1000 for Date, so 1500 becomes
			// 1,500,000 ms; a missing key gives 0, which replaces the creation-time default.
			this.datePublished = new Date(json.optLong("date_published") * 1000);
			this.dateCreated = new Date(json.optLong("date_created") * 1000);
			
			// dateEdited stays null unless the key exists, which lets callers tell unedited posts
			// apart.
			if (json.has("date_edited")) {
				this.dateEdited = new Date(json.optLong("date_edited") * 1000);
			}
			
			JSONObject imageSize = json.optJSONObject("image_size");
			if (imageSize != null) {
				this.imageWidth = imageSize.optInt("width");
				this.imageHeight = imageSize.optInt("height");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new User on each call, so edits to it do not change this post.
	 */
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
