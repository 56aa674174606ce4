package com.bratarel.print4d.android.activity;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Shows the preview of an open camera, turned to match the display.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private final Camera camera;
    private final int cameraId;

    public CameraPreview(Context pContext, Camera pCamera, int pCameraId) {
        super(pContext);
        camera = pCamera;
        cameraId = pCameraId;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder pHolder) {
        // The preview starts in surfaceChanged, which always follows.
    }

    @Override
    public void surfaceChanged(SurfaceHolder pHolder, int pFormat, int pWidth, int pHeight) {
        if (pHolder.getSurface() == null) {
            return;
        }
        stopPreview();
        try {
            camera.setDisplayOrientation(getDisplayOrientation());
            camera.setPreviewDisplay(pHolder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot start camera preview", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder pHolder) {
        stopPreview();
    }

    /**
     * The activity may already have released the camera, which makes stopPreview throw.
     */
    private void stopPreview() {
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.d(TAG, "Preview not stopped: " + e.getMessage());
        }
    }

    /**
     * Degrees to turn the preview by so that it stands upright on the current display rotation.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Surface.ROTATION_0 .. ROTATION_270 are 0 .. 3.
        int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
