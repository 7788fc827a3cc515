package com.aldevia.qdq.model.fooddiary;

import java.io.Serializable;

/**
 * An ingredient with its nutrition for a base amount; FoodDiaryItem scales these to the amount
 * eaten.
 */
public class FoodDiaryIngredient implements Serializable {

	public static final long serialVersionUID = 1L;

	private double calories;
	private double carbs;
	private double fat;
	private double protein;
	private double amount;

	public double getCalories() {
		return calories;
	}

	public double getCarbs() {
		return carbs;
	}

	public double getFat() {
		return fat;
	}

	public double getProtein() {
		return protein;
	}

	public double getAmount() {
		return amount;
	}
}
