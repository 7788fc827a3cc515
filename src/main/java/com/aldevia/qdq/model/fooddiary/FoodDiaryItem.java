/*
 * Pairs an ingredient with an eaten amount and scales the ingredient's nutrition values to that
 * amount. All four scaled getters go through one shared proportional helper.
 */
package com.aldevia.qdq.model.fooddiary;

import java.io.Serializable;

public class FoodDiaryItem implements Serializable {

	public static final long serialVersionUID = 1L;

	private FoodDiaryIngredient ingredient;
	private double amount = 1;

	public FoodDiaryItem() {
	}

	public FoodDiaryItem(FoodDiaryIngredient ingredient, double amount) {
		this.ingredient = ingredient;
		this.amount = amount;
	}

	public double scaledCalories() {
		return scaledAmount(ingredient.getCalories());
	}

	public double scaledCarbs() {
		return scaledAmount(ingredient.getCarbs());
	}

	public double scaledFat() {
		return scaledAmount(ingredient.getFat());
	}

	public double scaledProtein() {
		return scaledAmount(ingredient.getProtein());
	}

	/**
	 * Scales by val * amount / ingredient.getAmount(). For example, 200 kcal per 100 of the
	 * ingredient at an amount of 50 gives 200*50/100 = 100. A zero reference amount returns 0
	 * instead of dividing. An ingredient must be set before any scaled getter is called.
	 */
	private double scaledAmount(double val) {
		if (ingredient.getAmount() == 0) {
			return 0;
		}
		return ((val * amount) / ingredient.getAmount());
	}

	public FoodDiaryIngredient getIngredient() {
		return ingredient;
	}

	public void setIngredient(FoodDiaryIngredient ingredient) {
		this.ingredient = ingredient;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}
