package com.renvotia.applock100.DataBaseManager;

import android.content.Context;

/**
 * The records of the hidden videos: name and original path of each file in the vault.
 */
public class VideoManager extends HiddenFileManager {

    public VideoManager(Context context) {
        super(context, "videos");
    }

    public long insertVideo(String name, String path) {
        return insert(name, path);
    }
}
