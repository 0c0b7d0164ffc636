/*
 * Asks the media scanner to index the file at path, passing no MIME type and no completion
 * callback.
 */
package com.renvotia.applock100.cameraUtils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class AndroidUtils {

    public static void scanSavedMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
