/*
 * Saves and loads bitmaps and Serializable objects as private files in the app's internal storage,
 * keyed by file name. Images are written as JPEG and read back with BitmapFactory. Objects go
 * through Java serialization. Each method catches every exception: the store methods give the
 * caller no sign of failure, and the retrieve methods return null. storeObject and
 * storeObjectOnThisThread have the same body, and both run on the caller's thread.
 */
package com.aldevia.qdq.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StorageUtils {

    // Restrict constructor for this utility class.
    private StorageUtils() {
    }

    public static void storeImage(Bitmap image, Context context, String name) {
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            // JPEG keeps no alpha channel, so transparent pixels do not survive the round trip;
            // quality 100 keeps compression loss lowest.
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap retrieveImage(Context context, String name) {
        try {
            FileInputStream in = context.openFileInput(name);
            try {
                // decodeStream returns null if the bytes are not a decodable image; the finally
                // closes the stream whether decoding returns or throws.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        }
        catch (Exception e) {
            // do nothing
        }
        // Reached when the file is missing or cannot be opened or read, so callers must handle
        // null.
        return null;
    }

    public static void storeObject(Context context, Serializable object, String file) {
        try {
            FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(object);
                // Closing the object stream flushes its buffered bytes into fos before the finally
                // closes fos.
                os.close();
            } finally {
                fos.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static Serializable retrieveObject(Context context, String file) {
        try {
            FileInputStream fis = context.openFileInput(file);
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                // The caller must cast to the stored type; a read failure, such as a class whose
                // serialized form no longer matches, is caught and ends in null.
                return (Serializable) is.readObject();
            } finally {
                fis.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void storeObjectOnThisThread(Context context, Serializable object, String file) {
        try {
            FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(object);
                os.close();
            } finally {
                fos.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
