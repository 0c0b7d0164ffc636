package com.renvotia.applock100.DataBaseManager;

import android.content.Context;

/**
 * The records of the hidden photos: name and original path of each file in the vault.
 */
public class ImageManager extends HiddenFileManager {

    public ImageManager(Context context) {
        super(context, "images");
    }

    public long insertImage(String name, String path) {
        return insert(name, path);
    }
}
