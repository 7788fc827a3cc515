/*
 * Groups stories by author from a JSON payload with a "users" array and a "stories" object keyed
 * by user id. userIds keeps the order of the users array and drives every flat walk:
 * getAllStories, getStoryByIndex and getFirstStoryIndexFor number stories consecutively across
 * users in that order. Stories whose user id is not in that array are stored but never reached by
 * those walks.
 */
package com.aldevia.qdq.model.forum;

import android.content.Context;

import com.aldevia.qdq.utils.DataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumStoryList {

	public Map<String, JSONObject> users = new HashMap<>();
	public List<String> userIds = new ArrayList<>();
	public Map<String, List<ForumStory>> userIdToStories = new HashMap<>();

	public ForumStoryList() {
	}

	public ForumStoryList(JSONObject json) {

		JSONArray usersJsonArray = json.optJSONArray("users");
		if (usersJsonArray != null) {
			for (int i = 0; i < usersJsonArray.length(); i++) {
				JSONObject storyUserJson = usersJsonArray.optJSONObject(i);
				if (storyUserJson != null) {
					// A duplicated id overwrites the profile but is appended to userIds twice, so
					// its stories are walked twice.
					users.put(storyUserJson.optString("id"), storyUserJson);
					userIds.add(storyUserJson.optString("id"));
				}
			}
		}

		JSONObject userIdToStoriesJson = json.optJSONObject("stories");
		if (userIdToStoriesJson != null) {
			Iterator<String> keys = userIdToStoriesJson.keys();
			while (keys.hasNext()) {
				String userId = keys.next();
				JSONArray json_storiesArray = userIdToStoriesJson.optJSONArray(userId);
				if (json_storiesArray != null) {
					for (int i = 0; i < json_storiesArray.length(); i++) {

						List<ForumStory> threadStories = getStoriesForUserId(userId);

						JSONObject postJson = json_storiesArray.optJSONObject(i);
						ForumStory story = new ForumStory(postJson);

						// Author fields are copied from the matching user profile; member_since is
						// given in seconds.
						JSONObject profile = users.get(userId);
						if (profile != null) {
							story.authorImage = profile.optString("profile_picture");
							story.authorUsername = profile.optString("display_name");
							story.authorId = profile.optString("id");

							story.authorFollowing = profile.optBoolean("following", false);

							if (profile.has("member_since")) {
								story.authorMemberSince = new Date(profile.optLong("member_since") * 1000);
							}
						}

						threadStories.add(story);

						// Needed because getStoriesForUserId returns a fresh, unstored list the
						// first time a user is seen.
						userIdToStories.put(userId, threadStories);

					}
				}
			}
		}

	}

	/**
	 * Counts stories in userIds order; if A has 2 stories and B has 3, index 3 is B's second
	 * story. An out-of-range or negative index returns null.
	 */
	public ForumStory getStoryByIndex(int index) {

		int storyIndex = 0;
		for (String userId : userIds) {
			List<ForumStory> stories = getStoriesForUserId(userId);
			for (ForumStory story : stories) {
				if (storyIndex == index) {
					return story;
				}
				storyIndex++;
			}
		}

		return null;
	}

	/**
	 * Returns true when the user has no stories.
	 */
	public boolean haveReadAllStoriesFromUserId(Context context, String userId) {

		List<ForumStory> stories = getStoriesForUserId(userId);
		for (ForumStory story : stories) {
			if (!DataManager.getSharedInstance(context).isRead(story)) {
				return false;
			}
		}

		return true;
	}

	public List<ForumStory> getStoriesForUserId(String userId) {
		List<ForumStory> stories = userIdToStories.get(userId);
		if (stories == null) {
			stories = new ArrayList<>();
		}
		return stories;
	}

	public List<ForumStory> getAllStories() {
		List<ForumStory> all = new ArrayList<>();

		for (String userId : userIds) {
			List<ForumStory> stories = getStoriesForUserId(userId);
			for (ForumStory story : stories) {
				all.add(story);
			}
		}

		return all;
	}

	/**
	 * Returns the flat index of the user's first story or, with onlyUnread, of their first unread
	 * story. If all their stories are read, it retries without onlyUnread, so the second call ends
	 * the recursion. Returns -1 for a null or unknown user.
	 */
	public int getFirstStoryIndexFor(Context context, String withUserId, boolean onlyUnread) {

		int storyIndex = 0;
		for (String userId : userIds) {

			if (withUserId != null && withUserId.equals(userId) && !onlyUnread) {
				return storyIndex;
			}

			List<ForumStory> stories = getStoriesForUserId(userId);
			for (ForumStory story : stories) {
				if (withUserId != null && withUserId.equals(userId)) {
					if (!DataManager.getSharedInstance(context).isRead(story)) {
						return storyIndex;
					}
				}
				storyIndex++;
			}
		}

		if (onlyUnread) {
			// no unread stories for this user, fall back to their first story
			return getFirstStoryIndexFor(context, withUserId, false);
		}

		return -1; // user not found
	}

	/**
	 * Appends the other list's users and stories. The story objects are shared, not copied;
	 * existing profiles are kept, and duplicate stories are not removed.
	 */
	public void merge(ForumStoryList storyList) {

		for (String userId : storyList.userIds) {
			if (!userIds.contains(userId)) {
				userIds.add(userId);
				users.put(userId, storyList.users.get(userId));
			}

			List<ForumStory> newList = getStoriesForUserId(userId);
			List<ForumStory> storiesFrom = storyList.getStoriesForUserId(userId);
			for (ForumStory story : storiesFrom) {
				newList.add(story);
			}

			userIdToStories.put(userId, newList);
		}
	}

}
