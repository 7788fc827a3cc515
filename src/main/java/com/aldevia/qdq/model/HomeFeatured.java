/*
 * Title, subtitle and image strings each home-screen featured item supplies.
 */
package com.aldevia.qdq.model;

public interface HomeFeatured {
	String getHomeFeaturedTitle();
	String getHomeFeaturedSubtitle();
	String getHomeFeaturedImage();
}
