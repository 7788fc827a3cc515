/*
 * Holds one achievement's id, image and video resource ints, title and text, and offers it as a
 * home featured item titled by its title, with empty image and subtitle strings.
 */
package com.aldevia.qdq.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Achievement implements Serializable, HomeFeatured {
	public static final long serialVersionUID = 1L;
	public String id;
	public int image1;
	public int image2;
	public int video;
	public String title;

	public String text;

	/**
	 * image2 is not a parameter here, so it keeps its default of 0.
	 */
	public Achievement(String id, int image1, int video, String title, String text) {
		this.id = id;
		this.image1 = image1;
		this.video = video;
		this.title = title;
		this.text = text;
	}

	public String getHomeFeaturedTitle() {
		return title;
	}

	public String getHomeFeaturedImage() {
		return "";
	}

	public String getHomeFeaturedSubtitle() {
		return "";
	}
}
