// Stands in for the kbeanie image chooser library (com.kbeanie.imagechooser.api), which no
// registry serves: only what CameraActivity calls.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the system's image picker and turns its answer into a file. A picked content uri is
 * copied into foldername under the external storage directory (the same volume as the app's
 * other folders there); a file uri is used as it is. Thumbnails are not made: only the original
 * path is handed on.
 */
public class ImageChooserManager {

    private Activity activity;
    private int type;
    private String foldername;
    private ImageChooserListener listener;

    public ImageChooserManager(Activity activity, int type, String foldername, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.foldername = foldername;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the picker with the request code given to the constructor. The file is known only
     * when the answer comes back through submit, so there is no path yet: returns null.
     */
    public String choose() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, type);
        return null;
    }

    public void submit(int requestCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            listener.onError("No image was picked");
            return;
        }
        if ("file".equals(uri.getScheme())) {
            listener.onImageChosen(new ChosenImage(uri.getPath()));
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), foldername);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            listener.onError("Cannot copy " + uri + ": " + e.getMessage());
            return;
        }
        listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
    }
}
