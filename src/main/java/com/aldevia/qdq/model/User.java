/*
 * Holds one user's profile and converts it to and from JSON. The JSON constructor reads every
 * field with opt* defaults, so missing keys give empty strings, zero, false or -1 rather than
 * errors. toJSON writes back every field except the subscription and test fields, and the copy
 * constructor restores those by hand. The energy and macro getters read DataManager's overrides
 * first and compute from the profile only when an override is negative.
 */
package com.aldevia.qdq.model;

import android.content.Context;

import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The signed-in user (or a forum author), built from the server's "loginData" / "user_data"
 * object. toJSON gives the fields the app sends back; the subscription and test-user fields are
 * the server's and are never sent. "dob" is "yyyy-MM-dd", "member_since" is in seconds, height
 * is in cm and weight in kg.
 */
@SuppressWarnings("serial")
public class User implements Serializable {
	public static final long serialVersionUID = 1L;

	public String id;
	public String email;
	private String password;
	private String firstName = "";
	private String lastName = "";
	private String gender;
	/**
	 * Null when "dob" is missing or fails to parse; toJSON then leaves "dob" out, and getTotalKcal
	 * uses an age of zero.
	 */
	private Date dobToUse;
	private double heightDouble;
	private double weightDouble;
	public String workoutLocation;
	private String fitnessActivity;
	private String fitnessGoal;
	public boolean dietFish, dietNuts, dietMeat, dietFruit, dietDairy, dietGluten, dietEgg;
	/**
	 * Stays -1 unless it is set or the JSON carries "newsletter_signed_up".
	 */
	private int newsletterSignedUp = -1;
	public String subscriptionStatus;
	private String subscriptionSource;
	public String forumDisplayName;
	public String forumProfilePicture;
	public Date memberSince;
	public boolean forumFollowing;
	public String appUUID;
	public boolean appTestUser;
	/**
	 * Starts empty so the constructor and the copy constructor can fill it without a null check.
	 */
	public List<String> testEndpoints = new ArrayList<>();

	public User() {
	}

	public User(JSONObject json) {
		id = json.optString("id");
		email = json.optString("email");
		password = json.optString("password");
		firstName = json.optString("first_name");
		lastName = json.optString("last_name");
		gender = json.optString("gender");
		dobToUse = UserInterfaceUtils.safeParseDate(UserInterfaceUtils.getSimpleDateFormat(), json.optString("dob"), null);
		heightDouble = json.optDouble("height", 0);
		weightDouble = json.optDouble("weight", 0);
		workoutLocation = json.optString("workout_location");
		fitnessActivity = json.optString("fitness_activity");
		fitnessGoal = json.optString("fitness_goal");
		dietFish = json.optBoolean("diet_fish");
		dietNuts = json.optBoolean("diet_nuts");
		dietMeat = json.optBoolean("diet_meat");
		dietFruit = json.optBoolean("diet_fruit");
		dietDairy = json.optBoolean("diet_dairy");
		dietGluten = json.optBoolean("diet_gluten");
		dietEgg = json.optBoolean("diet_egg");
		newsletterSignedUp = json.optInt("newsletter_signed_up", -1);
		subscriptionStatus = json.optString("subscription_status");
		subscriptionSource = json.optString("subscription_source");
		forumDisplayName = json.optString("forum_display_name");
		forumProfilePicture = json.optString("forum_profile_picture");
		// The has() guard keeps memberSince null when the key is missing, instead of the epoch
		// that optLong's zero would give; the server sends seconds, so 1000 becomes 1,000,000 ms.
		if (json.has("member_since")) {
			memberSince = new Date(json.optLong("member_since") * 1000L);
		}
		appUUID = json.optString("app_uuid");
		appTestUser = json.optBoolean("app_test_user");
		JSONArray endpoints = json.optJSONArray("test_endpoints");
		// The null check in the loop condition skips the loop when "test_endpoints" is absent or
		// is not an array.
		for (int i = 0; endpoints != null && i < endpoints.length(); i++) {
			testEndpoints.add(endpoints.optString(i));
		}
	}

	/**
	 * Copies by going through toJSON and back, so the sent fields are re-parsed. The fields toJSON
	 * leaves out come back blank and are copied afterwards, with the endpoint list duplicated so
	 * the two users don't share one list.
	 */
	public User(User user) {
		this(user.toJSON());
		subscriptionStatus = user.subscriptionStatus;
		subscriptionSource = user.subscriptionSource;
		appTestUser = user.appTestUser;
		testEndpoints = new ArrayList<>(user.testEndpoints);
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("email", email);
			json.put("password", password);
			json.put("first_name", firstName);
			json.put("last_name", lastName);
			json.put("gender", gender);
			// Only a known date is written; a null date leaves "dob" absent, and the constructor
			// reads that back as null.
			if (dobToUse != null) {
				json.put("dob", UserInterfaceUtils.getSimpleDateFormat().format(dobToUse));
			}
			json.put("height", heightDouble);
			json.put("weight", weightDouble);
			json.put("workout_location", workoutLocation);
			json.put("fitness_activity", fitnessActivity);
			json.put("fitness_goal", fitnessGoal);
			json.put("diet_fish", dietFish);
			json.put("diet_nuts", dietNuts);
			json.put("diet_meat", dietMeat);
			json.put("diet_fruit", dietFruit);
			json.put("diet_dairy", dietDairy);
			json.put("diet_gluten", dietGluten);
			json.put("diet_egg", dietEgg);
			json.put("newsletter_signed_up", newsletterSignedUp);
			json.put("forum_display_name", forumDisplayName);
			json.put("forum_profile_picture", forumProfilePicture);
			// Divides by 1000 to match the seconds the constructor expects; any milliseconds are
			// dropped.
			if (memberSince != null) {
				json.put("member_since", memberSince.getTime() / 1000L);
			}
			json.put("app_uuid", appUUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Daily energy target: DataManager's overridden value, else the Mifflin-St Jeor rate for the
	 * profile times the activity level, lowered by a fifth to lose weight and raised by a tenth to
	 * gain.
	 */
	public int getTotalKcal(Context context) {
		// Any value of zero or above is returned as it is, zero included; only a negative value
		// means no override.
		int overridden = DataManager.getSharedInstance(context).overriddenCalories;
		if (overridden >= 0) {
			return overridden;
		}
		int age = 0;
		if (dobToUse != null) {
			Calendar dob = Calendar.getInstance();
			dob.setTime(dobToUse);
			Calendar now = Calendar.getInstance();
			age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
			// Subtracts one when this year's birthday hasn't come yet. For example, someone born
			// in June gets a year difference one too large while it is still March.
			if (now.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
				age--;
			}
		}
		// Example: 70 kg, 175 cm, age 30, male gives 700 + 1093.75 - 150 + 5 = 1648.75. Any gender
		// other than "male", null included, takes -161.
		double kcal = 10 * weightDouble + 6.25 * heightDouble - 5 * age + ("male".equals(gender) ? 5 : -161);
		// An unknown or null activity falls back to 1.2, so 1648.75 × 1.2 = 1978.5.
		kcal *= "active".equals(fitnessActivity) ? 1.55 : ("lightly_active".equals(fitnessActivity) ? 1.375 : 1.2);
		// With "lose_weight", 1978.5 × 0.8 = 1582.8, which rounds to 1583; any other goal leaves
		// the value unchanged.
		kcal *= "lose_weight".equals(fitnessGoal) ? 0.8 : ("muscle_weight_gain".equals(fitnessGoal) ? 1.1 : 1);
		return (int) Math.round(kcal);
	}

	/**
	 * Macro targets in grams, unless overridden: 30% of the energy from fat (9 kcal/g), 40% from
	 * carbs and 30% from protein (4 kcal/g).
	 */
	public double getTotalFat(Context context) {
		double overridden = DataManager.getSharedInstance(context).overriddenFat;
		// At 2000 kcal this gives 2000 × 0.3 / 9 ≈ 66.7 g.
		return overridden >= 0 ? overridden : getTotalKcal(context) * 0.3 / 9;
	}

	public double getTotalCarbs(Context context) {
		double overridden = DataManager.getSharedInstance(context).overriddenCarbs;
		// At 2000 kcal this gives 2000 × 0.4 / 4 = 200 g.
		return overridden >= 0 ? overridden : getTotalKcal(context) * 0.4 / 4;
	}

	public double getTotalProtein(Context context) {
		// At 2000 kcal this gives 150 g. Each macro checks only its own override, so overriding
		// just the calories still rescales all three macros.
		double overridden = DataManager.getSharedInstance(context).overriddenProtein;
		return overridden >= 0 ? overridden : getTotalKcal(context) * 0.3 / 4;
	}

	public boolean isSubscribedToStripe() {
		// True only for the exact source "stripe"; null or any other text gives false.
		return "stripe".equals(subscriptionSource);
	}

	public boolean isForumRegistered() {
		// A user counts as registered for the forum once the display name is not blank.
		return UserInterfaceUtils.isNotBlank(forumDisplayName);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Null when no date of birth is known; AchievementManager's birthday check returns false in
	 * that case.
	 */
	public Date getDobToUse() {
		return dobToUse;
	}

	public void setDobToUse(Date dobToUse) {
		this.dobToUse = dobToUse;
	}

	public double getHeightDouble() {
		return heightDouble;
	}

	public void setHeightDouble(double heightDouble) {
		this.heightDouble = heightDouble;
	}

	public double getWeightDouble() {
		return weightDouble;
	}

	public void setWeightDouble(double weightDouble) {
		this.weightDouble = weightDouble;
	}

	public String getWorkoutLocation() {
		return workoutLocation;
	}

	public void setWorkoutLocation(String workoutLocation) {
		this.workoutLocation = workoutLocation;
	}

	public String getFitnessActivity() {
		return fitnessActivity;
	}

	public void setFitnessActivity(String fitnessActivity) {
		this.fitnessActivity = fitnessActivity;
	}

	public String getFitnessGoal() {
		return fitnessGoal;
	}

	public void setFitnessGoal(String fitnessGoal) {
		this.fitnessGoal = fitnessGoal;
	}

	/**
	 * -1 when the value was never given.
	 */
	public int getNewsletterSignedUp() {
		return newsletterSignedUp;
	}

	public void setNewsletterSignedUp(int newsletterSignedUp) {
		this.newsletterSignedUp = newsletterSignedUp;
	}

	public boolean isDietFish() {
		return dietFish;
	}

	public boolean isDietNuts() {
		return dietNuts;
	}

	public boolean isDietMeat() {
		return dietMeat;
	}

	public boolean isDietFruit() {
		return dietFruit;
	}

	public boolean isDietDairy() {
		return dietDairy;
	}
}
