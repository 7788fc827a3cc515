/*
 * Holds a diary for one date string as a list of day records, normally seven. Days start empty,
 * come from a meal plan, or come from JSON in either object or array form. getRecipeIds flattens
 * the planned recipes into a comma-separated list of ids.
 */
package com.aldevia.qdq.model.fooddiary;

import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodDiaryEntry implements Serializable {
	public static final long serialVersionUID = 1L;
	private String date;
	private List<FoodDiaryEntryDay> days = new ArrayList<FoodDiaryEntryDay>();
	
	public FoodDiaryEntry(String date) {
		this.date = date;
		days.add(new FoodDiaryEntryDay());
		days.add(new FoodDiaryEntryDay());
		days.add(new FoodDiaryEntryDay());
		days.add(new FoodDiaryEntryDay());
		days.add(new FoodDiaryEntryDay());
		days.add(new FoodDiaryEntryDay());
		days.add(new FoodDiaryEntryDay());
	}
	
	/**
	 * The day count follows the meal plan rather than a fixed seven.
	 */
	public FoodDiaryEntry(String date, MealPlan mealPlan) {
		this.date = date;
		days.clear();
		for (MealPlanDay day: mealPlan.getDays()) {
			days.add(new FoodDiaryEntryDay(day));
		}
	}

	/**
	 * Needs at least seven days both here and in the plan, or get(i) throws
	 * IndexOutOfBoundsException.
	 */
	public void setNewMealPlan(MealPlan mealPlan) {
		for (int i = 0; i <= 6; i++) {
			MealPlanDay mealPlanDay = mealPlan.getDays().get(i);
			days.get(i).setNewMealPlanDay(mealPlanDay);
		}
	}
	
	public FoodDiaryEntry(String date, JSONObject json, Map<String, Recipe> recipes) {
		this.days = new ArrayList<FoodDiaryEntryDay>();
		this.date = date;
		JSONObject daysJson = json.optJSONObject("days");
		JSONArray daysJsonArray = json.optJSONArray("days");
		if (daysJson != null) {
			for (int i = 0; i < 7; i++) {
				days.add(new FoodDiaryEntryDay());
			}
			// The object form keys days "0" to "6". Seven placeholders are made first so that each
			// key can replace its slot in any order. Keys outside 0 to 6 are ignored.
			for (@SuppressWarnings("unchecked")
			Iterator<String> iter = daysJson.keys(); iter.hasNext(); ) {
				String key = iter.next();
				int keyInt = UserInterfaceUtils.safeParseInt(key);
				if (keyInt >= 0 && keyInt < 7) {
					days.add(keyInt, new FoodDiaryEntryDay(daysJson.optJSONObject(key), recipes));
					// The add shifted the placeholder to keyInt + 1, and removing it keeps the
					// list at seven.
					days.remove(keyInt + 1);
				}
			}
		} else if (daysJsonArray != null) {
			// Only the first seven entries are used, then the list is padded to seven. If "days"
			// is neither an object nor an array, the list stays empty.
			for (int i = 0; i < daysJsonArray.length(); i++) {
				JSONObject dayJson = daysJsonArray.optJSONObject(i);
				if (i < 7) {
					days.add(new FoodDiaryEntryDay(dayJson, recipes));
				}
			}
			for (int i = days.size(); i < 7; i++) {
				days.add(new FoodDiaryEntryDay());
			}
		}
	}

	public String getRecipeIds() {
		List<String> recipeIds = new ArrayList<String>();
		for (FoodDiaryEntryDay day: days) {
			// Covers slots 0 to 5 only, so drinks are left out. Each id repeats ceil(servings)
			// times: 1.5 servings lists it twice.
			for (int i = 0; i < 6; i++) {
				List<Recipe> recipes = day.getRecipesForIndex(i);
				if (recipes != null) {
					for (Recipe recipe: recipes) {
						for (int j = 0; j < Math.ceil(recipe.getServingsDouble()); j++) {
							recipeIds.add(recipe.getId());
						}
					}
				}
			}
		}
		return UserInterfaceUtils.join(",", recipeIds);
	}
	
	public List<FoodDiaryEntryDay> getDays() {
		return days;
	}

	public void setDays(List<FoodDiaryEntryDay> days) {
		this.days = days;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

}
