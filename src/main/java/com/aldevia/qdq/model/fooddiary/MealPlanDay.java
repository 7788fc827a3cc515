/*
 * Describes one day of a meal plan: five fixed meal slots plus an optional dessert and side, each
 * a Recipe. A day is either built empty or parsed from a JSON object with a "meals" section. The
 * day's calories and macronutrients are summed over whichever slots are non-null. Static helpers
 * map a type index to a display label or a lowercase id. That index order is separate from the
 * slot order used by getMealForIndex and setMealForIndex.
 */
package com.aldevia.qdq.model.fooddiary;

import java.io.Serializable;

import org.json.JSONObject;

public class MealPlanDay implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * Stays -1 unless the JSON constructor reads a "total_kcal" value; -1 is also the fallback
	 * when that key is absent.
	 */
	private int totalKcal = -1;

	private Recipe breakfast;

	private Recipe lunch;

	private Recipe snack;

	private Recipe postWorkoutSnack;

	private Recipe dinner;

	/**
	 * Unlike the five main slots, dessert and side are public, and the JSON constructor sets them
	 * only when their key is present.
	 */
	public Recipe dessert;
	public Recipe side;

	public MealPlanDay() {
	}

	/**
	 * The JSON must contain a "meals" object, because every lookup dereferences it. The five main
	 * meals are always constructed, whether or not their own sub-object is present.
	 */
	public MealPlanDay(JSONObject json) {
		breakfast = new Recipe(json.optJSONObject("meals").optJSONObject("breakfast"));
		lunch = new Recipe(json.optJSONObject("meals").optJSONObject("lunch"));
		snack = new Recipe(json.optJSONObject("meals").optJSONObject("snack"));
		postWorkoutSnack = new Recipe(json.optJSONObject("meals").optJSONObject("post_workout_snack"));
		dinner = new Recipe(json.optJSONObject("meals").optJSONObject("dinner"));

		if (json.optJSONObject("meals").optJSONObject("dessert") != null) {
			dessert = new Recipe(json.optJSONObject("meals").optJSONObject("dessert"));
		}

		if (json.optJSONObject("meals").optJSONObject("side") != null) {
			side = new Recipe(json.optJSONObject("meals").optJSONObject("side"));
		}
		totalKcal = json.optInt("total_kcal", -1);
	}

	/**
	 * Parses each recipe's calorie string as an integer. The single try covers every slot, so a
	 * failed parse stops the summing and returns the partial total. For example, breakfast "300"
	 * and lunch "abc" give 300, and later slots are skipped.
	 */
	public int getCalories() {
		int kcal = 0;
		try {
			if (breakfast != null) {
				kcal += Integer.parseInt(breakfast.getCalories());
			}
			if (lunch != null) {
				kcal += Integer.parseInt(lunch.getCalories());
			}
			if (snack != null) {
				kcal += Integer.parseInt(snack.getCalories());
			}
			if (postWorkoutSnack != null) {
				kcal += Integer.parseInt(postWorkoutSnack.getCalories());
			}
			if (dinner != null) {
				kcal += Integer.parseInt(dinner.getCalories());
			}
			if (dessert != null) {
				kcal += Integer.parseInt(dessert.getCalories());
			}
			if (side != null) {
				kcal += Integer.parseInt(side.getCalories());
			}
		} catch (Exception e) {
		}

		return kcal;
	}

	/**
	 * Uses the same pattern as getCalories: any exception ends the summation, and the grams
	 * accumulated up to that slot are returned.
	 */
	public double getFat() {
		double fat = 0;
		try {
			if (breakfast != null) {
				fat += breakfast.getGramsFat();
			}
			if (lunch != null) {
				fat += lunch.getGramsFat();
			}
			if (snack != null) {
				fat += snack.getGramsFat();
			}
			if (postWorkoutSnack != null) {
				fat += postWorkoutSnack.getGramsFat();
			}
			if (dinner != null) {
				fat += dinner.getGramsFat();
			}
			if (dessert != null) {
				fat += dessert.getGramsFat();
			}
			if (side != null) {
				fat += side.getGramsFat();
			}
		} catch (Exception e) {
		}

		return fat;
	}

	/**
	 * Sums carbohydrate grams over non-null slots; an exception returns the partial sum reached so
	 * far.
	 */
	public double getCarbs() {
		double carbs = 0;
		try {
			if (breakfast != null) {
				carbs += breakfast.getGramsCarbs();
			}
			if (lunch != null) {
				carbs += lunch.getGramsCarbs();
			}
			if (snack != null) {
				carbs += snack.getGramsCarbs();
			}
			if (postWorkoutSnack != null) {
				carbs += postWorkoutSnack.getGramsCarbs();
			}
			if (dinner != null) {
				carbs += dinner.getGramsCarbs();
			}
			if (dessert != null) {
				carbs += dessert.getGramsCarbs();
			}
			if (side != null) {
				carbs += side.getGramsCarbs();
			}
		} catch (Exception e) {
		}

		return carbs;
	}

	/**
	 * Sums protein grams over non-null slots; an exception returns the partial sum reached so far.
	 */
	public double getProtein() {
		double protein = 0;
		try {
			if (breakfast != null) {
				protein += breakfast.getGramsProtein();
			}
			if (lunch != null) {
				protein += lunch.getGramsProtein();
			}
			if (snack != null) {
				protein += snack.getGramsProtein();
			}
			if (postWorkoutSnack != null) {
				protein += postWorkoutSnack.getGramsProtein();
			}
			if (dinner != null) {
				protein += dinner.getGramsProtein();
			}
			if (dessert != null) {
				protein += dessert.getGramsProtein();
			}
			if (side != null) {
				protein += side.getGramsProtein();
			}
		} catch (Exception e) {
		}

		return protein;
	}

	/**
	 * Indices 0 to 4 cover only the five main slots, so dessert and side cannot be reached here;
	 * any other index returns null.
	 */
	public Recipe getMealForIndex(int index) {

		switch (index) {
		case 0:
			return breakfast;
		case 1:
			return lunch;
		case 2:
			return snack;
		case 3:
			return postWorkoutSnack;
		case 4:
			return dinner;
		}
		return null;
	}

	/**
	 * Mirrors getMealForIndex. An index outside 0 to 4 is silently ignored and no slot changes.
	 */
	public void setMealForIndex(int index, Recipe recipe) {

		switch (index) {
		case 0:
			breakfast = recipe;
			break;
		case 1:
			lunch = recipe;
			break;
		case 2:
			snack = recipe;
			break;
		case 3:
			postWorkoutSnack = recipe;
			break;
		case 4:
			dinner = recipe;
			break;
		}
	}

	public Recipe getBreakfast() {
		return breakfast;
	}

	public void setBreakfast(Recipe breakfast) {
		this.breakfast = breakfast;
	}

	public Recipe getLunch() {
		return lunch;
	}

	public void setLunch(Recipe lunch) {
		this.lunch = lunch;
	}

	public Recipe getSnack() {
		return snack;
	}

	public void setSnack(Recipe snack) {
		this.snack = snack;
	}

	public Recipe getPostWorkoutSnack() {
		return postWorkoutSnack;
	}

	public void setPostWorkoutSnack(Recipe postWorkoutSnack) {
		this.postWorkoutSnack = postWorkoutSnack;
	}

	public Recipe getDinner() {
		return dinner;
	}

	public void setDinner(Recipe dinner) {
		this.dinner = dinner;
	}

	/**
	 * Uses a different ordering from getMealForIndex: here 2 is "Dinner" and 5 is "Snack", and
	 * there are seven types in all. Indices outside 0 to 6 return null.
	 */
	public static String getTypeStringForIndex(int index) {

		switch (index) {
		case 0:
			return "Breakfast";
		case 1:
			return "Lunch";
		case 2:
			return "Dinner";
		case 3:
			return "Dessert";
		case 4:
			return "Side";
		case 5:
			return "Snack";
		case 6:
			return "Drink";
		}
		return null;
	}

	/**
	 * Gives lowercase ids that line up index for index with getTypeStringForIndex; indices outside
	 * 0 to 6 return null.
	 */
	public static String getTypeIdStringForIndex(int index) {

		switch (index) {
		case 0:
			return "breakfast";
		case 1:
			return "lunch";
		case 2:
			return "dinner";
		case 3:
			return "dessert";
		case 4:
			return "side";
		case 5:
			return "snack";
		case 6:
			return "drink";
		}
		return null;
	}

}
