/*
 * Runs a camera screen around a single CameraFragment, with buttons for the shutter, flash, grid
 * overlay, camera switch and gallery pick, and sends each resulting bitmap to a full-screen save
 * dialog. SaveImage takes a bitmap from outside, restarts the fragment's preview, builds a
 * timestamped JPEG path and opens the dialog. Gallery picks come back through onActivityResult
 * into an ImageChooserManager and then onImageChosen, which opens the same dialog on the picked
 * file's own path. Pressing Save writes the JPEG, moves it into hideImage, records it with
 * ImageManager, removes its media store entry and finishes the activity. An accelerometer listener
 * rotates the toolbar icons to match how the device is held; it is registered in onCreate and
 * removed in onDestroy.
 */
package com.renvotia.applock100.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.renvotia.applock100.DataBaseManager.ImageManager;
import com.renvotia.applock100.R;
import com.renvotia.applock100.cameraUtils.AndroidUtils;
import com.renvotia.applock100.fragment.CameraFragment;
import com.renvotia.applock100.utils.Globals;
import com.renvotia.applock100.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity extends BaseActivity implements ImageChooserListener, SensorEventListener {

    private String TAG = "CameraActivity";
    Uri pictureURI;
    private CameraFragment std = null;
    private CameraFragment ffc = null;
    /**
     * The fragment that every button acts on. It is set once in onCreate, and the switch button
     * re-puts this same instance into the container after calling switchCamera.
     */
    private CameraFragment current = null;

    private boolean hasTwoCameras = Camera.getNumberOfCameras() > 1;
    private boolean singleShot = false;
    private static final String STATE_SINGLE_SHOT = "single_shot";
    private static final String STATE_LOCK_TO_LANDSCAPE = "lock_to_landscape";
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    private static final int CONTENT_REQUEST = 1337;
    static int position = 1;
    private boolean isLockedToLandscape = false;
    private AlertDialog SelectScoreboardDialog = null;
    private ImageChooserManager imageChooserManager;
    private int chooserType;
    private String filePath;
    ImageView ivPreview, ivMenu, ivDone, ivHeart;
    ImageView ivPreviewSmall;
    TextView tvBack, tvNext;
    ProgressDialog pd;
    ImageView ivClose, ivGallary, ivGrid;
    LinearLayout ivSwitchCamera;
    ImageView ivSettings, ivCyclone;
    FrameLayout frmlayGrid;
    private SensorManager senSensorManager;
    private Sensor senAccelerometer;

    /**
     * Time of the last accepted accelerometer sample, in milliseconds. Because it starts at 0, the
     * first sample always passes the 1500 ms gate in onSensorChanged.
     */
    private long lastUpdate = 0;
    /**
     * Axis values of the last accepted sample. They are only updated inside the 1500 ms gate.
     */
    private float last_x, last_y, last_z;
    private static final int SHAKE_THRESHOLD = 600;
    private int FLASH_MODE = 0;
    String categoryid, userid;
    ImageView ivShutterButton;
    TextView ivFlashButton;
    static final int MY_REQUEST_CODE = 1111;
    /**
     * Target path of the latest capture. saveImageData sets it, and SaveImage then passes it to
     * the save dialog; a failed saveImageData leaves the previous value here.
     */
    String path;
    /**
     * Last file picked from the gallery. It is set in onImageChosen even when the file turns out
     * not to exist.
     */
    File file;
    /**
     * Folders whose names start with a dot. Saved photos are moved here with File.renameTo, which
     * keeps the file name unless a hidden photo already has it.
     */
    public static final String hideImage = Environment.getExternalStorageDirectory() + "/.SecretData/.Photos/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Below API 23 the manifest grants the permission. On API 23 and later the request is only
        // started here: setup goes on at once without waiting, and the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        MY_REQUEST_CODE
                );
            }
        }
        ivPreview = (ImageView) findViewById(R.id.imagePreview);
        ivSettings = (ImageView) findViewById(R.id.ivSetting);
        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivHeart = (ImageView) findViewById(R.id.ivHeart);
        ivPreviewSmall = (ImageView) findViewById(R.id.ivPreviewSmall);
        ivDone = (ImageView) findViewById(R.id.ivDone);
        ivClose = (ImageView) findViewById(R.id.cancelPictureButton);
        ivGrid = (ImageView) findViewById(R.id.ivGrid);
        ivGallary = (ImageView) findViewById(R.id.ivGallary);
        ivSwitchCamera = (LinearLayout) findViewById(R.id.ivSwitchCamera);
        ivCyclone = (ImageView) findViewById(R.id.ivCyclone);
        ivFlashButton = (TextView) findViewById(R.id.flashButton);
        frmlayGrid = (FrameLayout) findViewById(R.id.frmlayGrid);
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registered with the activity as listener, until onDestroy. Orientation updates drive
        // the icon rotations in onSensorChanged.
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // Toggles the grid overlay between VISIBLE and GONE. Any state other than VISIBLE,
        // including INVISIBLE, becomes VISIBLE.
        ivGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frmlayGrid.getVisibility() == View.VISIBLE)
                    frmlayGrid.setVisibility(View.GONE);
                else
                    frmlayGrid.setVisibility(View.VISIBLE);
            }
        });
        ivGallary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImage();
            }
        });
        // The fragment switches its own camera first, then replaces itself in R.id.container so
        // that it is torn down and rebuilt with the new camera.
        ivSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current.switchCamera();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, current).commit();
            }
        });
        // On both branches one new CameraFragment goes into R.id.container and is kept in current,
        // which every listener below relies on being non-null.
        if (hasTwoCameras) {
            current = (CameraFragment) CameraFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, current).commit();
        } else {

            current = (CameraFragment) CameraFragment.newInstance();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, current).commit();
        }

        ivShutterButton = (ImageView) findViewById(R.id.shutterButton);

        // The capture itself happens inside the fragment; this activity only forwards the tap.
        ivShutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current.takePicture();
            }
        });
        // The fragment cycles its own flash mode. The button's label is then refreshed from
        // getmFlashMode, so its text always matches the fragment's state.
        ivFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current.changeFlashMode();
                ivFlashButton.setText(current.getmFlashMode());
            }
        });
        ivCyclone.setOnClickListener(onClickListenerCyclone);
        ivHeart.setOnClickListener(onClickListenerHeart);
    }

    /**
     * Starts a gallery pick with this activity as the listener. The result arrives in
     * onActivityResult, which hands it to the manager, and the manager then calls onImageChosen or
     * onError. filePath is kept only for logging.
     */
    private void chooseImage() {
        Log.e("Choose Image", "Camera");
        // 291: pick a picture from the gallery
        chooserType = 291;
        imageChooserManager = new ImageChooserManager(this,
                291, "myfolder", true);
        imageChooserManager.setImageChooserListener(this);
        // Any failure to start the chooser is only logged, so a tap on the gallery button then
        // does nothing visible.
        try {
            filePath = imageChooserManager.choose();
            Log.e("Choose Image", "Camera --" + filePath);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only successful results with one of the chooser's two request codes are passed on. The field
     * is not kept across recreation, so after the activity is rebuilt the manager is recreated
     * here with this listener before submit parses the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CAMERA", "OnActivityResult");
        Log.i("CAMERA", "File Path : " + filePath);
        Log.i("CAMERA", "Chooser Type: " + chooserType);

        if (resultCode == RESULT_OK) {
            // 291: picked picture, 294: captured picture
            if (requestCode == 291 || requestCode == 294) {
                if (imageChooserManager == null) {
                    imageChooserManager = new ImageChooserManager(this, 291, "myfolder", true);
                    imageChooserManager.setImageChooserListener(this);
                }
                imageChooserManager.submit(requestCode, data);

            }
        }
    }

    int mLastOrientation = 0;
    int height = 0, width = 0;

    /**
     * Maps the gravity on x and y to one of four icon angles, using ±5 m/s² bands. For example, x
     * = 0.3 and y = 9.7 gives 0; x = 9.6 and y = 0.4 gives 90; x = -9.6 gives 270; y = -9.7 gives
     * 180. Lying flat (x and y near 0, z ≈ 9.8) matches no band, so the angle falls back to 0.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        int orientation = 0;
        Sensor mySensor = sensorEvent.sensor;

        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            long curTime = System.currentTimeMillis();

            // At most one sample per 1.5 seconds is used, which keeps the 500 ms icon animations
            // from restarting on every sensor event.
            if ((curTime - lastUpdate) > 1500) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;

                if (x < 5 && x > -5 && y > 5) {
                    orientation = 0;
                } else if (x < -5 && y < 5 && y > -5) {
                    orientation = 270;
                } else if (x < 5 && x > -5 && y < -5) {
                    orientation = 180;
                } else if (x > 5 && y < 5 && y > -5) {
                    orientation = 90;
                }

                // Icons animate only when the angle changes. mLastOrientation is updated after the
                // rotate calls because rotate reads it as the start angle: a turn from 0 to 90
                // animates 0 → 90, and the next change starts from 90.
                if (mLastOrientation != orientation) {
                    rotate(orientation, ivGallary);
                    rotate(orientation, ivFlashButton);
                    rotate(orientation, ivGrid);
                    rotate(orientation, ivSwitchCamera);
                    rotate(orientation, ivPreviewSmall);
                    rotate(orientation, ivCyclone);
                }
                mLastOrientation = orientation;
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }

    /**
     * Animates view about its own centre from mLastOrientation to rotation degrees over 500 ms at
     * constant speed. Fill-after keeps the final angle on screen, since a view animation does not
     * change the view's own rotation property.
     */
    public void rotate(float rotation, View view) {
        RotateAnimation anim = new RotateAnimation(mLastOrientation, rotation,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(500);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * runOnUiThread lets a caller on any thread use this, since the body touches the fragment and
     * shows a dialog. saveImageData must run before sendBitmapToSavePage because it sets the path
     * field that the dialog will write to.
     */
    public void SaveImage(final Bitmap image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                current.restartPreview();
                saveImageData(image);
                sendBitmapToSavePage(image, path);
            }
        });
        handler.sendEmptyMessage(0);
    }

    final int RESULT_CAMERA2 = 1;
    final int RESULT_AVAIRY = 2;

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            return false;
        }
    });

    /**
     * Folder for new captures. A file is only written there when Save is pressed in the dialog,
     * never at capture time.
     */
    String savedImageDirectory = Environment.getExternalStorageDirectory() + File.separator + "Gallery Lock";
    /**
     * The format has one-second resolution, so two captures in the same second map to the same
     * path.
     */
    Format dateInFilename = new SimpleDateFormat("yyyyMMdd_HHmmss");
    View.OnClickListener onClickListenerCyclone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showUploadAlert();
        }
    };
    View.OnClickListener onClickListenerHeart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


        }
    };

    /**
     * Builds the path of the next capture without writing any file. It creates the folder if
     * needed, stores the path in the path field, passes it to AndroidUtils.scanSavedMediaFile and
     * returns its file Uri. If the folder can't be made or anything throws, it returns null and
     * path keeps its previous value.
     */
    Uri saveImageData(Bitmap image) {

        Uri uri = null;
        try {
            File dir = new File(savedImageDirectory);
            if (!dir.exists())
                dir.mkdirs();
            if (dir.isDirectory()) {

                String filename = String.format("IMG_" + dateInFilename.format(new Date()));
                filename += ".jpeg";

                path = savedImageDirectory + File.separator + filename;
                AndroidUtils.scanSavedMediaFile(this, path);
                uri = Uri.fromFile(new File(path));

            }
        } catch (Exception e) {

        }
        return uri;
    }

    /**
     * The chooser library calls this. The body is moved to the UI thread because it opens a
     * dialog. The picked file's own path is given as the save path, so Save rewrites that file in
     * place as quality-100 JPEG before moving it.
     */
    @Override
    public void onImageChosen(final ChosenImage chosenImage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chosenImage != null) {
                    Log.e("onImageChosen", "Camera --" + chosenImage.getFilePathOriginal());
                    file = new File(chosenImage.getFilePathOriginal());
                    // A null choice or a file that is missing on disk is ignored without any
                    // message.
                    if (file.exists()) {
                        Bitmap myBitmap = Globals.getInstance().getBitmapFromPath(file.getAbsolutePath());
                        sendBitmapToSavePage(myBitmap, chosenImage.getFilePathOriginal());
                    }
                }
            }
        });
    }

    /**
     * Chooser errors are only logged; no message reaches the user.
     */
    @Override
    public void onError(String s) {
        Log.e("Image choose error : ", s);
    }

    @Override
    public void onImagesChosen(ChosenImages chosenImages) {

    }

    /**
     * Full-screen preview of bm. Save writes bm to path as JPEG at quality 100, replacing any file
     * there. It then moves the file into hideImage and closes the activity with RESULT_OK; if the
     * write fails, the dialog stays open. Cancel only closes the dialog.
     */
    public void sendBitmapToSavePage(final Bitmap bm, final String path) {
        final Dialog dialog = new Dialog(CameraActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        dialog.setContentView(R.layout.activity_image_save);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        final ImageView ivCapturedImage = (ImageView) dialog.findViewById(R.id.ivCapturedImage);
        ImageView ivEdit = (ImageView) dialog.findViewById(R.id.ivEdit);
        ImageView ivMessage = (ImageView) dialog.findViewById(R.id.ivMessage);
        ImageView ivSave = (ImageView) dialog.findViewById(R.id.shutterButton);
        ivCapturedImage.setImageBitmap(bm);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    // flush and then getFD().sync() push the JPEG bytes to storage before the
                    // rename below moves the file. The stream is closed only on this success path.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    fos.getFD().sync();
                    bos.close();


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Nothing is moved or recorded: the dialog stays open for another Save or
                    // Cancel.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                ImageManager imageManager = new ImageManager(CameraActivity.this);
                File f = new File(path);
                Log.e(TAG, "Original File Path===>" + f.getPath());
                Log.e(TAG, "Original File Name===>" + f.getName());

                // The hidden folder is made first: on a fresh install it does not exist yet. renameTo
                // fails across storage volumes; then the file stays where it was and no row is added.
                new File(hideImage).mkdirs();
                // A photo of the same name hidden earlier is kept: this one takes a free name
                // beside it.
                File hidden = Utils.freeFile(hideImage, f.getName());
                boolean renamed = f.renameTo(hidden);
                if (renamed) {
                    //Delete
                    try {

                        // f still holds the pre-move path, so that old path is what gets stored
                        // alongside the name in the vault. The row is written first, so a failing
                        // media store delete cannot leave the moved file without it.
                        imageManager.insertImage(hidden.getName(), f.getPath());
                        // Matches DATA exactly against the old path, so only the media store row
                        // of this photo is dropped and gallery apps stop listing it.
                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "=?", new String[]{f.getPath()});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Reached whether or not the move succeeded, so the activity finishes with
                // RESULT_OK even when the file stayed in its old place.
                imageManager.closeDB();
                setResult(RESULT_OK);
                dialog.dismiss();
                finish();
            }
        });
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        dialog.show();
    }

    /**
     * The cyclone button opens this dialog. It is inflated from view_upload, and its Done label
     * only dismisses it.
     */
    private void showUploadAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.view_upload, null);
        dialogBuilder.setView(dialogView);
        final TextView tvDone = (TextView) dialogView.findViewById(R.id.tvDone);


        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();


        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the sensor service would keep
        // delivering events to this finished activity and hold on to it.
        senSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Answers to the camera request code are handled here, and all other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
