package com.aldevia.qdq.model.fooddiary;

import android.content.Context;

import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A recipe from the server's recipe JSON (search "meals", meal plan and meal planner entries, or a
 * getRecipeDetails reply). A null JSON gives an empty recipe with a blank id. Fat, carbs and
 * protein keep the server's text (such as "12.5g"); the getGrams* methods give their numbers.
 * Ingredient amounts are per serving, in the shape of "ingredients_structured".
 */
public class Recipe implements Serializable {

	public static final long serialVersionUID = 1L;

	private String id = "";
	private String title = "";
	private String image = "";
	private int calories;
	private String fat = "";
	private String carbs = "";
	private String protein = "";
	private String servings = "";
	public int servingsInt;
	private String time = "";
	private String mealTypeAll = "";
	private String category = "";
	private String recipeDescription = "";
	private String ingredientsStructured = "{}";

	public Recipe(JSONObject json) {
		if (json == null) {
			return;
		}
		id = json.optString("id");
		title = json.optString("title");
		image = json.optJSONObject("image") != null ? json.optJSONObject("image").optString("@2x") : json.optString("image");
		calories = (int) Math.round(UserInterfaceUtils.safeParseDouble(json.optString("calories")));
		fat = json.optString("fat");
		carbs = json.optString("carbs");
		protein = json.optString("protein");
		servings = json.optString("servings");
		servingsInt = (int) UserInterfaceUtils.safeParseDouble(servings);
		time = json.optString("time");
		mealTypeAll = json.optString("meal_type_all");
		category = json.optString("category");
		recipeDescription = json.optString("method");
		if (json.optJSONObject("ingredients_structured") != null) {
			ingredientsStructured = json.optJSONObject("ingredients_structured").toString();
		}
	}

	/**
	 * One line per ingredient, its per-serving amount multiplied by servings, e.g. "200 g Flour".
	 * Grams are shown as ounces when the recipe weight units are set to ounces. An ingredient
	 * without an amount shows its name only.
	 */
	public List<String> scaledIngredients(double servings, Context context) {
		List<String> lines = new ArrayList<>();
		boolean ounces = UserInterfaceUtils.WEIGHT_UNITS_OZ.equals(DataManager.getSharedInstance(context).weightUnitsForRecipes);
		try {
			JSONObject ingredients = new JSONObject(ingredientsStructured);
			Iterator<String> keys = ingredients.keys();
			while (keys.hasNext()) {
				JSONObject ingredient = ingredients.optJSONObject(keys.next());
				if (ingredient == null) {
					continue;
				}
				double amount = ingredient.optDouble("amount", 0) * servings;
				String unit = ingredient.optString("measurement_type_name_short");
				if (ounces && UserInterfaceUtils.WEIGHT_UNITS_GRAMS.equals(unit)) {
					amount = amount / 28.3495;
					unit = UserInterfaceUtils.WEIGHT_UNITS_OZ;
				}
				String name = ingredient.optString("name");
				lines.add(amount > 0 ? (UserInterfaceUtils.df.format(amount) + " " + unit + " " + name).replace("  ", " ") : name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines;
	}

	private static double grams(String value) {
		return UserInterfaceUtils.safeParseDouble(value.replaceAll("[^\\d.]", ""));
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getCalories() {
		return String.valueOf(calories);
	}

	public int getCaloriesInt() {
		return calories;
	}

	public String getFat() {
		return fat;
	}

	public String getCarbs() {
		return carbs;
	}

	public String getProtein() {
		return protein;
	}

	public double getGramsFat() {
		return grams(fat);
	}

	public double getGramsCarbs() {
		return grams(carbs);
	}

	public double getGramsProtein() {
		return grams(protein);
	}

	public String getServings() {
		return servings;
	}

	public double getServingsDouble() {
		return servingsInt;
	}

	public String getTime() {
		return time;
	}

	public String getMealTypeAll() {
		return mealTypeAll;
	}

	public String getCategory() {
		return category;
	}

	public String getRecipeDescription() {
		return recipeDescription;
	}
}
