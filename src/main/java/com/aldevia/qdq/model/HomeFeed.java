/*
 * Parses the home feed response. Under "feed_data" it reads an optional current challenge and a
 * list of featured challenges, and getFeaturedChallenge hands back the first of those. The meal,
 * blog post and quote fields are not filled by this constructor.
 */
package com.aldevia.qdq.model;

import com.aldevia.qdq.model.fooddiary.Recipe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class HomeFeed implements Serializable {
	public static final long serialVersionUID = 2L;
	public Challenge currentChallenge;
	public Recipe featuredMeal;
	public EducationPost latestBlogPost;
	public List<String> welcomeQuotes = new ArrayList<String>();
	public List<ServerChallenge> featuredChallenges = new ArrayList<ServerChallenge>();

	public HomeFeed(JSONObject json) {
		// Without feed_data, currentChallenge stays null and featuredChallenges stays empty.
		JSONObject feedData = json.optJSONObject("feed_data");

		if (feedData != null) {
			JSONObject currentChallengeObject = feedData.optJSONObject("current_challenge");

			if (currentChallengeObject != null) {
				this.currentChallenge = new Challenge(currentChallengeObject);
			}

			this.featuredChallenges.clear();
			JSONArray featuredChallengesArray = feedData.optJSONArray("featured_challenges");

			if (featuredChallengesArray != null) {
				for (int i = 0; i < featuredChallengesArray.length(); i++) {
					// Entries that are not objects come back null from optJSONObject and are still
					// passed to ServerChallenge.
					JSONObject object = featuredChallengesArray.optJSONObject(i);
					ServerChallenge serverChallenge = new ServerChallenge(object);
					this.featuredChallenges.add(serverChallenge);
				}
			}
		}
	}

	/**
	 * Returns the first featured challenge, or null when the list is null or empty.
	 */
	public ServerChallenge getFeaturedChallenge() {
		if (this.featuredChallenges != null && this.featuredChallenges.size() > 0) {
			return this.featuredChallenges.get(0);
		}
		return null;
	}
}
