/*
 * Models one diary day as two groups of meal lists: logged food items for five meals, and
 * programmed recipes for seven slots. The slot order is 0 breakfast, 1 lunch, 2 dinner, 3 dessert,
 * 4 side, 5 snack, 6 drink. The index-based accessors and both label helpers share that order.
 * Nutrient totals add the scaled food items and whole recipes, and the synced flag is cleared when
 * recipes are added.
 */
package com.aldevia.qdq.model.fooddiary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodDiaryEntryDay implements Serializable {
	public static final long serialVersionUID = 1L;
	/**
	 * Starts true. Adding any meal-plan recipe, or calling the index-based add or set methods,
	 * sets it false. Days loaded from JSON keep true.
	 */
	public boolean synced = true;
	
	private List<FoodDiaryItem> breakfast = new ArrayList<FoodDiaryItem>();
	private List<FoodDiaryItem> lunch = new ArrayList<FoodDiaryItem>();
	private List<FoodDiaryItem> dinner = new ArrayList<FoodDiaryItem>();
	private List<FoodDiaryItem> snacks = new ArrayList<FoodDiaryItem>();
	private List<FoodDiaryItem> drinks = new ArrayList<FoodDiaryItem>();
	
	private List<Recipe> breakfastRecipes = new ArrayList<Recipe>();
	private List<Recipe> lunchRecipes = new ArrayList<Recipe>();
	private List<Recipe> dinnerRecipes = new ArrayList<Recipe>();
	private List<Recipe> dessertRecipes = new ArrayList<Recipe>();
	private List<Recipe> sideRecipes = new ArrayList<Recipe>();
	private List<Recipe> snacksRecipes = new ArrayList<Recipe>();
	private List<Recipe> drinksRecipes = new ArrayList<Recipe>();
	
	public FoodDiaryEntryDay() {
		
	}
	
	public FoodDiaryEntryDay(MealPlanDay mealPlanDay) {
		addMealPlanDay(mealPlanDay);
	}

	/**
	 * Null JSON, or JSON without "programmed_meals", leaves an empty day. Six slots are read, and
	 * the drinks list is never filled from JSON.
	 */
	public FoodDiaryEntryDay(JSONObject json, Map<String, Recipe> recipes) {
		if (json == null || json.optJSONObject("programmed_meals") == null) {
			return;
		}
		breakfastRecipes = getRecipesFromJSON(json.optJSONObject("programmed_meals").optJSONArray("breakfast"), recipes);
		lunchRecipes = getRecipesFromJSON(json.optJSONObject("programmed_meals").optJSONArray("lunch"), recipes);
		dinnerRecipes = getRecipesFromJSON(json.optJSONObject("programmed_meals").optJSONArray("dinner"), recipes);
		dessertRecipes = getRecipesFromJSON(json.optJSONObject("programmed_meals").optJSONArray("dessert"), recipes);
		sideRecipes = getRecipesFromJSON(json.optJSONObject("programmed_meals").optJSONArray("side"), recipes);
		snacksRecipes = getRecipesFromJSON(json.optJSONObject("programmed_meals").optJSONArray("snack"), recipes);
	}
	
	
	/**
	 * Ids that are missing from the map are dropped silently, so the result can be shorter than
	 * the array.
	 */
	private List<Recipe> getRecipesFromJSON(JSONArray ids, Map<String, Recipe> recipes) {
		List<Recipe> result = new ArrayList<Recipe>();
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++) {
				String id = ids.optString(i);
				if (recipes.containsKey(id)) {
					result.add(recipes.get(id));
				}
			}
		}
		return result;
	}

	/**
	 * Clears all seven recipe slots, drinks included, before adding the new plan. The logged food
	 * items are left untouched.
	 */
	public void setNewMealPlanDay(MealPlanDay mealPlanDay) {
		breakfastRecipes.clear();
		lunchRecipes.clear();
		dinnerRecipes.clear();
		snacksRecipes.clear();
		drinksRecipes.clear();
		dessertRecipes.clear();
		sideRecipes.clear();
		addMealPlanDay(mealPlanDay);
	}

	/**
	 * Both the snack and the post-workout snack go into the snack slot, snack first. Null meals
	 * are skipped.
	 */
	private void addMealPlanDay(MealPlanDay mealPlanDay) {
		if (mealPlanDay.getBreakfast() != null) {
			breakfastRecipes.add(mealPlanDay.getBreakfast());
			synced = false;
		}
		if (mealPlanDay.getLunch() != null) {
			lunchRecipes.add(mealPlanDay.getLunch());
			synced = false;
		}
		if (mealPlanDay.getDinner() != null) {
			dinnerRecipes.add(mealPlanDay.getDinner());
			synced = false;
		}
		if (mealPlanDay.getSnack() != null) {
			snacksRecipes.add(mealPlanDay.getSnack());
			synced = false;
		}
		if (mealPlanDay.getPostWorkoutSnack() != null) {
			snacksRecipes.add(mealPlanDay.getPostWorkoutSnack());
			synced = false;
		}
		if (mealPlanDay.dessert != null) {
			dessertRecipes.add(mealPlanDay.dessert);
			synced = false;
		}
		if (mealPlanDay.side != null) {
			sideRecipes.add(mealPlanDay.side);
			synced = false;
		}
	}

	/**
	 * Holds only the five food-item lists; recipes are summed separately through getRecipes.
	 */
	private List<FoodDiaryItem> getItems() {
		List<FoodDiaryItem> items = new ArrayList<FoodDiaryItem>();
		items.addAll(breakfast);
		items.addAll(lunch);
		items.addAll(dinner);
		items.addAll(snacks);
		items.addAll(drinks);
		return items;
	}

	private List<Recipe> getRecipes() {
		List<Recipe> recipes = new ArrayList<Recipe>();
		recipes.addAll(breakfastRecipes);
		recipes.addAll(lunchRecipes);
		recipes.addAll(dinnerRecipes);
		recipes.addAll(dessertRecipes);
		recipes.addAll(sideRecipes);
		recipes.addAll(snacksRecipes);
		recipes.addAll(drinksRecipes);
		return recipes;
	}

	/**
	 * Each item contributes its scaled calories, and each recipe adds getCaloriesInt once, with no
	 * servings factor applied here. getCarbs, getFat and getProtein follow the same pattern.
	 */
	public double getCalories() {
		double calories = 0;
		for (FoodDiaryItem item: getItems()) {
			calories += item.scaledCalories();
		}
		for (Recipe item: getRecipes()) {
			calories += item.getCaloriesInt();
		}
		return calories;
	}

	public double getCarbs() {
		double carbs = 0;
		for (FoodDiaryItem item: getItems()) {
			carbs += item.scaledCarbs();
		}
		for (Recipe item: getRecipes()) {
			carbs += item.getGramsCarbs();
		}
		return carbs;
	}

	public double getFat() {
		double fat = 0;
		for (FoodDiaryItem item: getItems()) {
			fat += item.scaledFat();
		}
		for (Recipe item: getRecipes()) {
			fat += item.getGramsFat();
		}
		return fat;
	}

	public double getProtein() {
		double protein = 0;
		for (FoodDiaryItem item: getItems()) {
			protein += item.scaledProtein();
		}
		for (Recipe item: getRecipes()) {
			protein += item.getGramsProtein();
		}
		return protein;
	}

	/**
	 * An index outside 0 to 6 adds nothing but still clears synced.
	 */
	public void addRecipeForIndex(int index, Recipe recipe) {
		switch (index) {
		case 0:
			breakfastRecipes.add(recipe);
			break;
		case 1:
			lunchRecipes.add(recipe);
			break;
		case 2:
			dinnerRecipes.add(recipe);
			break;
		case 3:
			dessertRecipes.add(recipe);
			break;
		case 4:
			sideRecipes.add(recipe);
			break;
		case 5:
			snacksRecipes.add(recipe);
			break;
		case 6:
			drinksRecipes.add(recipe);
			break;
		}
		synced = false;
	}
	
	/**
	 * A non-negative position replaces the recipe at that position and must be below the list
	 * size; a negative one appends. For an index outside 0 to 6 the write lands in a throwaway
	 * list, while synced is still cleared.
	 */
	public void setRecipeForIndex(int index, Recipe recipe, int positionReplace) {
		List<Recipe> recipes = new ArrayList<Recipe>();
		switch(index) {
		case 0:
			recipes = breakfastRecipes;
			break;
		case 1:
			recipes = lunchRecipes;
			break;
		case 2:
			recipes = dinnerRecipes;
			break;
		case 3:
			recipes = dessertRecipes;
			break;
		case 4:
			recipes = sideRecipes;
			break;
		case 5:
			recipes = snacksRecipes;
			break;
		case 6:
			recipes = drinksRecipes;
			break;
		}
		if (positionReplace >= 0) {
			recipes.remove(positionReplace);
			recipes.add(positionReplace, recipe);
		} else {
			recipes.add(recipe);
		}
		synced = false;
	}
	
	/**
	 * Returns the live list for slots 0 to 6, so changes made by callers alter this day without
	 * touching synced. Any other index gets a new empty list.
	 */
	public List<Recipe> getRecipesForIndex(int index) {
		switch(index) {
		case 0:
			return breakfastRecipes;
		case 1:
			return lunchRecipes;
		case 2:
			return dinnerRecipes;
		case 3:
			return dessertRecipes;
		case 4:
			return sideRecipes;
		case 5:
			return snacksRecipes;
		case 6:
			return drinksRecipes;
		}
		return new ArrayList<Recipe>();
	}

	public List<FoodDiaryItem> getBreakfast() {
		return breakfast;
	}

	public void setBreakfast(List<FoodDiaryItem> breakfast) {
		this.breakfast = breakfast;
	}

	public List<FoodDiaryItem> getLunch() {
		return lunch;
	}

	public void setLunch(List<FoodDiaryItem> lunch) {
		this.lunch = lunch;
	}

	public List<FoodDiaryItem> getDinner() {
		return dinner;
	}

	public void setDinner(List<FoodDiaryItem> dinner) {
		this.dinner = dinner;
	}

	public List<FoodDiaryItem> getSnacks() {
		return snacks;
	}

	public void setSnacks(List<FoodDiaryItem> snacks) {
		this.snacks = snacks;
	}
	
	/**
	 * The keys for slots 0 to 5 match the "programmed_meals" keys read by the JSON constructor.
	 */
	public static String getTypeIdStringForIndex(int index) {
		switch (index) {
		case 0: return "breakfast";
		case 1: return "lunch";
		case 2: return "dinner";
		case 3: return "dessert";
		case 4: return "side";
		case 5: return "snack";
		case 6: return "drink";
		}
		return "";
	}

	/**
	 * Display labels for the same slot order, plural for slots 3 to 6. Unknown indices return "".
	 */
	public static String getTypeStringForIndex(int index) {
		switch(index) {
		case 0: return "Breakfast";
		case 1: return "Lunch";
		case 2: return "Dinner";
		case 3: return "Desserts";
		case 4: return "Sides";
		case 5: return "Snacks";
		case 6: return "Drinks";
		}
		return "";
	}
}
