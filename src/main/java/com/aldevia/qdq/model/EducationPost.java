package com.aldevia.qdq.model;

import java.io.Serializable;

/**
 * A blog post, kept by DataManager under "educationPosts" and as HomeFeed.latestBlogPost.
 */
@SuppressWarnings("serial")
public class EducationPost implements Serializable {
	public static final long serialVersionUID = 1L;
}
