/*
 * Serializable title and subtitle pair, filled by the constructor; both fields stay public and
 * mutable.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class RecipeDetail implements Serializable {
	public static final long serialVersionUID = 1L;
	public String title;
	public String subtitle;

	public RecipeDetail(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}
}
