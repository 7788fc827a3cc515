package com.aldevia.qdq.model.fooddiary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The shopping list of one diary week. recipeIds holds the diary's recipe ids the items were
 * built from; it is null until the first build.
 */
public class ShoppingList implements Serializable {

	public static final long serialVersionUID = 1L;

	private String date;
	private List<ShoppingListItem> items = new ArrayList<ShoppingListItem>();
	private String recipeIds;

	public ShoppingList(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public List<ShoppingListItem> getItems() {
		return items;
	}

	public void setItems(List<ShoppingListItem> items) {
		this.items = items;
	}

	public String getRecipeIds() {
		return recipeIds;
	}

	public void setRecipeIds(String recipeIds) {
		this.recipeIds = recipeIds;
	}
}
