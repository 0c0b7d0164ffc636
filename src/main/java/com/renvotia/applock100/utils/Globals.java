/*
 * Keeps one lazily created shared instance that decodes the image file at a path into a Bitmap, or
 * returns null when the file can't be decoded.
 */
package com.renvotia.applock100.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Globals {

    private static Globals instance;

    public static Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }
        return instance;
    }

    public Bitmap getBitmapFromPath(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
