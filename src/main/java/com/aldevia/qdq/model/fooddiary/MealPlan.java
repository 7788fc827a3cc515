/*
 * Holds the list of days in a meal plan. The no-argument constructor fills the list with seven
 * empty days, and setDays replaces the whole list.
 */
package com.aldevia.qdq.model.fooddiary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MealPlan implements Serializable {

	public static final long serialVersionUID = 1L;

	private List<MealPlanDay> days;

	/**
	 * A new plan always starts with exactly seven empty MealPlanDay entries.
	 */
	public MealPlan() {
		days = new ArrayList<MealPlanDay>();
		days.add(new MealPlanDay());
		days.add(new MealPlanDay());
		days.add(new MealPlanDay());
		days.add(new MealPlanDay());
		days.add(new MealPlanDay());
		days.add(new MealPlanDay());
		days.add(new MealPlanDay());
	}

	public List<MealPlanDay> getDays() {
		return days;
	}

	public void setDays(List<MealPlanDay> days) {
		this.days = days;
	}

}
