package com.aldevia.qdq.model;

import java.io.Serializable;

/**
 * A stored picture; the image is never null, so callers set its bitmap directly.
 */
@SuppressWarnings("serial")
public class Photo implements Serializable {
	public static final long serialVersionUID = 1L;
	private CachedBitmap image = new CachedBitmap();

	public Photo() {
	}

	public CachedBitmap getImage() {
		return image;
	}
}
