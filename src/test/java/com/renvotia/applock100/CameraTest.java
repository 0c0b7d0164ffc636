/*
 * Robolectric tests that drive CameraActivity from end to end: opening it from the dashboard menu,
 * taking or picking a picture, confirming it in a dialog, and checking the single file that lands
 * in the hidden folder CameraActivity.hideImage. setUp gives each test the same two cameras, the
 * camera permission, a media provider and empty storage. openCamera then fires surfaceCreated on
 * the preview's fake holder. saveIntoVault is the shared ending: it clicks Save and checks that
 * the screen finished with RESULT_OK. Other tests cover a failed write, a cancelled or empty pick,
 * the sensor listener's lifetime, and the grid, flash and switch buttons.
 */
package com.renvotia.applock100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.renvotia.applock100.DataBaseManager.ImageManager;
import com.renvotia.applock100.ui.CameraActivity;
import com.renvotia.applock100.ui.DashboardActivity;
import com.renvotia.applock100.ui.FullScreenViewActivity;

import mediastore.LegacyMediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The camera screen, opened from the dashboard's menu. The device has a back (id 0) and
 * a front (id 1) camera; Robolectric's camera hands takePicture an empty JPEG, which its
 * BitmapFactory still decodes to a blank Bitmap, so the shutter's path runs to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clearing first leaves exactly the two cameras below, back at id 0 and front at id 1,
        // which are the ids the switch test expects.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Granting the permission up front makes the test run as on a device where the camera is
        // already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // This registers a media provider under the authority "media", so the screen's MediaStore
        // calls resolve.
        Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
        // hideImage is fixed when CameraActivity is first loaded, maybe in an earlier test: the
        // device's storage is put back there, empty, as on a fresh install.
        Device.freshStorage(CameraActivity.hideImage);
    }

    /** Dashboard menu, Camera: the screen it opens, with its preview surface made. */
    private CameraActivity openCamera() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.action_camera);
        // The menu click only records the intent, and the test builds the camera screen from that
        // intent itself.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        SurfaceView preview = (SurfaceView) camera.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric never creates a real surface, so each registered callback is told that one
        // exists, and this lets the screen start its preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return camera;
    }

    /** Saves through the dialog's Save and returns the one file the hidden photo folder then holds. */
    private File saveIntoVault(CameraActivity camera) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.shutterButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
        // listFiles is null when the folder is missing, so a missing folder fails here with a
        // NullPointerException instead of an assertion.
        File[] hidden = new File(CameraActivity.hideImage).listFiles();
        // Save must write exactly one non-empty file into the hidden folder.
        assertEquals(1, hidden.length);
        assertTrue(hidden[0].length() > 0);
        return hidden[0];
    }

    @Test
    public void shutterPictureIsSavedIntoTheVaultOnAFreshInstall() {
        CameraActivity camera = openCamera();
        // On fresh storage the hidden folder does not exist until the first save.
        assertFalse(new File(CameraActivity.hideImage).exists());

        camera.findViewById(R.id.shutterButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel closes the dialog but keeps the camera screen open, so a second shot can be
        // taken.
        dialog.findViewById(R.id.tvCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(camera.isFinishing());

        camera.findViewById(R.id.shutterButton).performClick();
        File photo = saveIntoVault(camera);
        // The name is IMG_, eight digits, an underscore, six digits and .jpeg, which matches the
        // timestamp format used in the next test.
        assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpeg"));
        // The picture was first written under Gallery Lock; ImageManager still records that path,
        // but the file there is gone after the move.
        String before = new ImageManager(app).originalPath(photo.getName());
        assertTrue(before.endsWith("/Gallery Lock/" + photo.getName()));
        assertFalse(new File(before).exists());

        // the vault, from the dashboard's menu, shows it
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The vault entry lists hidden files in its MediaObjects extra, and that list must include
        // the new photo's path.
        shadowOf(dashboard).clickMenuItem(R.id.action_vault);
        Intent vault = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), vault.getComponent().getClassName());
        ArrayList<String> shown = vault.getStringArrayListExtra("MediaObjects");
        assertTrue(shown.contains(photo.getAbsolutePath()));
    }

    @Test
    public void pictureThatCannotBeWrittenIsNotSaved() {
        CameraActivity camera = openCamera();
        // the picture's file cannot be written: for this second and the next ones, a folder has
        // the name it gets
        SimpleDateFormat name = new SimpleDateFormat("'Gallery Lock/IMG_'yyyyMMdd_HHmmss'.jpeg'");
        // Folders are made for five consecutive seconds, which covers the time until the click, so
        // the screen's own file name lands on a folder.
        for (int s = 0; s < 5; s++) {
            new File(Environment.getExternalStorageDirectory(),
                    name.format(new Date(System.currentTimeMillis() + s * 1000))).mkdirs();
        }
        camera.findViewById(R.id.shutterButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.shutterButton).performClick();
        // A failed write leaves the dialog up and the screen open, and nothing reaches the hidden
        // folder.
        assertTrue(dialog.isShowing());
        assertFalse(camera.isFinishing());
        assertFalse(new File(CameraActivity.hideImage).exists());
    }

    @Test
    public void leavingTheCameraStopsItsSensor() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        // After setup has run create, start and resume, the screen is registered as a sensor
        // listener.
        assertTrue(shadowOf(sensors).hasListener(screen.get()));
        screen.pause().stop().destroy();
        // Once the screen has been paused, stopped and destroyed, the listener must be gone.
        assertFalse(shadowOf(sensors).hasListener(screen.get()));
    }

    @Test
    public void galleryPictureIsSavedIntoTheVault() {
        CameraActivity camera = openCamera();
        camera.findViewById(R.id.ivGallary).performClick();
        // The gallery button starts a GET_CONTENT picker for any image type, for a result.
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 40×30 JPEG, so the picked stream decodes to an actual image.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // Registering the stream with the shadow resolver makes opening the URI yield those JPEG
        // bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // Returning the URI as RESULT_OK data opens the same save dialog that the shutter does.
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        File photo = saveIntoVault(camera);
        String before = new ImageManager(app).originalPath(photo.getName());
        // The recorded source of a gallery picture lies under a myfolder directory, and that copy
        // is gone after saving.
        assertTrue(before.contains("/myfolder/"));
        assertFalse(new File(before).exists());
    }

    @Test
    public void pickerWithoutAPictureOpensNoDialog() {
        CameraActivity camera = openCamera();
        camera.findViewById(R.id.ivGallary).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        // The dialog count is taken before both results, because neither a cancel nor an OK
        // without data may add a dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // This is an OK result whose intent carries no data URI.
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void gridFlashAndSwitchButtons() {
        CameraActivity camera = openCamera();
        View grid = camera.findViewById(R.id.frmlayGrid);
        // The grid overlay starts hidden, and each tap on ivGrid toggles it.
        assertEquals(View.GONE, grid.getVisibility());
        camera.findViewById(R.id.ivGrid).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        camera.findViewById(R.id.ivGrid).performClick();
        assertEquals(View.GONE, grid.getVisibility());

        // The screen starts on the back camera, id 0, and each switch opens the other camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.ivSwitchCamera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.ivSwitchCamera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        TextView flash = (TextView) camera.findViewById(R.id.flashButton);
        // The flash button cycles through auto, on and off, then back to auto.
        assertEquals("auto", flash.getText().toString());
        flash.performClick();
        assertEquals("on", flash.getText().toString());
        flash.performClick();
        assertEquals("off", flash.getText().toString());
        // the shadow keeps one Parameters per camera id: the back camera's flash is now off
        assertEquals("off", Camera.open(0).getParameters().getFlashMode());
        flash.performClick();
        assertEquals("auto", flash.getText().toString());
    }
}
