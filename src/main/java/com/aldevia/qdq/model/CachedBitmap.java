/*
 * Lets a Bitmap travel through Java serialization by writing its pixels as PNG bytes after the
 * default fields and decoding them on read. writeObject and readObject must keep the same order of
 * reads and writes.
 */
package com.aldevia.qdq.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

@SuppressWarnings("serial")
public class CachedBitmap implements Serializable {
	static final private long serialVersionUID = -6298516694275121291L;

	/**
	 * Transient, so default serialization skips it; the custom methods below carry its pixels
	 * instead.
	 */
	transient public Bitmap bitmap;

	public CachedBitmap() { }
	public CachedBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();

		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// When the bitmap is null or compression fails, nothing follows the default fields.
			// readObject then meets OptionalDataException and leaves bitmap null.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
				byte[] byteArray = stream.toByteArray();
				out.writeObject(byteArray);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		try {
			byte[] array = (byte[]) in.readObject();

			if (array != null && array.length > 0) {
				bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
			}
		} catch (OptionalDataException e) {
			// No bitmap data was written
		}
	}
}
