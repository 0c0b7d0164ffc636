package com.renvotia.applock100.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.renvotia.applock100.ui.CameraActivity;

import java.io.IOException;
import java.util.List;

/**
 * Live preview of one camera (back first) on a SurfaceView in CameraActivity's container. The
 * camera is opened in onResume and released in onPause, so it is free again while the activity is
 * away (for instance behind the camera permission request).
 */
public class CameraFragment extends BaseFragment implements SurfaceHolder.Callback {

    private String TAG = "CameraFragment";
    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};
    private Camera mCamera;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady = false;
    private boolean previewing = false;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int flashIndex = 0;

    public static Fragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView surfaceView = new SurfaceView(getActivity());
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    /**
     * Opens the camera facing cameraFacing, or the first camera if none faces that way. Without
     * the camera permission open throws; the preview then stays black until the next onResume.
     */
    private void openCamera() {
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                cameraId = i;
                break;
            }
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera open failed: " + e.getMessage());
            mCamera = null;
            return;
        }
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Front camera pictures are mirrored, so its angle is counted the other way round.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mCamera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        } else {
            mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        }
        applyFlashMode();
        if (surfaceReady) {
            startPreview();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        previewing = false;
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
            previewing = true;
        } catch (IOException e) {
            Log.e(TAG, "Preview failed: " + e.getMessage());
        }
    }

    /**
     * Flash modes the camera does not have (a front camera often has none) are not set on it.
     */
    private void applyFlashMode() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(FLASH_MODES[flashIndex])) {
            parameters.setFlashMode(FLASH_MODES[flashIndex]);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * The JPEG comes back on the main thread; CameraActivity restarts the preview when it gets
     * the picture. Taps while a picture is being taken are ignored.
     */
    public void takePicture() {
        if (mCamera == null || !previewing) {
            return;
        }
        previewing = false;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Log.e(TAG, "Picture taken===>" + data.length);
                if (getActivity() != null) {
                    ((CameraActivity) getActivity()).SaveImage(bitmap);
                }
            }
        });
    }

    public void restartPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
            previewing = true;
        }
    }

    /**
     * Flips between the back and the front camera and opens the other one at once.
     */
    public void switchCamera() {
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        if (isResumed()) {
            releaseCamera();
            openCamera();
        }
    }

    /**
     * Steps auto, on, off and back to auto.
     */
    public void changeFlashMode() {
        flashIndex = (flashIndex + 1) % FLASH_MODES.length;
        if (mCamera != null) {
            applyFlashMode();
        }
    }

    public String getmFlashMode() {
        return FLASH_MODES[flashIndex];
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        previewing = false;
    }
}
