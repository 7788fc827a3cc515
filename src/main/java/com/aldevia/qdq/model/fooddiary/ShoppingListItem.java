/*
 * Represents one shopping-list entry: name, numeric quantity, category, measurement names and a
 * ticked flag. Every path that writes the quantity turns NaN into 0. deepCopy produces an
 * independent object, so ticking a copy leaves the original untouched. Reading the category
 * substitutes a fallback, and a separate check decides whether the item counts as unmeasured.
 */
package com.aldevia.qdq.model.fooddiary;

import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;

public class ShoppingListItem implements Serializable {

	public static final long serialVersionUID = 1L;

	private String name;
	private double quantityDouble;
	private String category;
	private boolean ticked = false;
	private String measurementName;
	private String measurementNameShort;

	public ShoppingListItem() {
	}

	public ShoppingListItem(String name, double quantityDouble, String category, boolean ticked, String measurementName,
			String measurementNameShort) {
		this.name = name;
		this.quantityDouble = quantityDouble;
		// NaN is replaced with 0; deepCopy and setQuantityDouble apply the same rule.
		if (Double.isNaN(quantityDouble)) {
			this.quantityDouble = 0;
		}
		this.category = category;
		this.ticked = ticked;
		this.measurementName = measurementName;
		this.measurementNameShort = measurementNameShort;
	}

	/**
	 * The string fields are shared by reference, which is harmless because Java strings are
	 * immutable. Primitive fields are copied by value.
	 */
	public ShoppingListItem deepCopy() {
		ShoppingListItem item = new ShoppingListItem();
		item.name = this.name;
		item.quantityDouble = this.quantityDouble;
		if (Double.isNaN(quantityDouble)) {
			item.quantityDouble = 0;
		}
		item.category = this.category;
		item.ticked = this.ticked;
		item.measurementName = this.measurementName;
		item.measurementNameShort = this.measurementNameShort;
		return item;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getQuantityDouble() {
		return quantityDouble;
	}

	public void setQuantityDouble(double quantityDouble) {
		this.quantityDouble = quantityDouble;
		if (Double.isNaN(quantityDouble)) {
			this.quantityDouble = 0;
		}
	}

	/**
	 * When UserInterfaceUtils.isBlank holds for the stored value, "Misc" is returned in its place.
	 * The stored field itself is never changed here.
	 */
	public String getCategory() {
		if (UserInterfaceUtils.isBlank(category)) {
			return "Misc";
		} else {
			return category;
		}
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isTicked() {
		return ticked;
	}

	public void setTicked(boolean ticked) {
		this.ticked = ticked;
	}

	public String getMeasurementName() {
		return measurementName;
	}

	public void setMeasurementName(String measurementName) {
		this.measurementName = measurementName;
	}

	public String getMeasurementNameShort() {
		return measurementNameShort;
	}

	public void setMeasurementNameShort(String measurementNameShort) {
		this.measurementNameShort = measurementNameShort;
	}

	/**
	 * An item counts as unmeasured when either measurement name contains "some" in any case, or
	 * when the quantity is zero or negative. For example, quantity 2 with the name "Some" gives
	 * true, and quantity 0 with the name "grams" also gives true.
	 */
	public boolean isUnMeasured() {
		return ((measurementName != null && measurementName.toLowerCase().contains("some"))
				|| (measurementNameShort != null && measurementNameShort.toLowerCase().contains("some"))
				|| quantityDouble <= 0 || Double.isNaN(quantityDouble));
	}

}
