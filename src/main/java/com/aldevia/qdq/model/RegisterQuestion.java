/*
 * Question record with title, subtitle and footer text, plus titles, optional texts and a booleans
 * array; hasAnswer is true when any boolean is set.
 */
package com.aldevia.qdq.model;

public class RegisterQuestion {
	public int index = 0;
	public boolean showSwitches = false;
	public String title = "";
	public String footerText = "";
	public String subTitle = "";
	public String[] titles = new String[] {};
	/**
	 * Starts null, while the other arrays start empty.
	 */
	public String[] texts = null;
	public boolean[] booleans = new boolean[] {};

	public static final long serialVersionUID = 1L;

	public boolean hasAnswer() {
		for(boolean entry : booleans) {
			if (entry) {
				return true;
			}
		}

		return false;
	}
}
