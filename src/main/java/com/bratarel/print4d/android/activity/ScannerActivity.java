/*
 * Lets the user take a photo with the device camera and asks Print4DManager.trackImage, on a
 * background task, which asset it shows. The back camera is tried first and the front camera is
 * the fallback. The camera is released in onPause and reopened in onResume, and each reopen
 * rebuilds the whole layout. Taking a picture hides the controls and shows loading. A non-null
 * tracking result finishes the activity with RESULT_OK and the id under "asset_id", while null
 * rebuilds the camera screen and reports no result.
 */
package com.bratarel.print4d.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;

/**
 * Activity with the Scanner for tracking
 */
public class ScannerActivity extends BaseActivity
{
    public static final int MEDIA_TYPE_IMAGE = 1;
    private static final String TAG = "ScannerActivity";
    protected View mGUIView;
    private CameraPreview cameraPreview;
    private ImageView screenshotView;
    private Camera camera;
    /**
     * Index of the opened camera among Camera.getNumberOfCameras(), set together with camera and
     * passed on to CameraPreview.
     */
    private int cameraId;
    private ImageButton cameraButton;
    private RelativeLayout bottomBar;
    private FrameLayout preview;
    /**
     * Closes the scanner when a "change mainasset" broadcast arrives and hands its "assetId" back
     * to the caller with RESULT_FIRST_USER. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver changeMainAssetBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            String assetId = pIntent.getStringExtra("assetId");
            goBackToMainAndLoad(assetId, null);
        }
    };

    @SuppressWarnings("unused")
    public static void startActivity(Activity context, int requestCode)
    {
        if (context != null)
        {
            Intent starter = new Intent(context, ScannerActivity.class);
            context.startActivityForResult(starter, requestCode);
        }
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);

        // Both receivers are registered here and unregistered in onDestroy; the push-message
        // receiver is the inherited mHandleMessageReceiver.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("push message"));
        registerReceiver(changeMainAssetBroadcastReceiver, new IntentFilter("change mainasset"));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A layout id of 0 skips the inflation and leaves mGUIView null.
        int layout = getGUILayout();
        if (layout != 0)
        {
            mGUIView = View.inflate(this, layout, null);
        }
        // This must run before showBarAndButtons, which uses the bottomBar and cameraButton views
        // looked up inside it. Because the camera is left open here, the onResume that follows
        // skips a second setup.
        initiateCameraAndGUI();
        setLoading(false);
        showBarAndButtons();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // camera is null here after onPause released it or after an open that failed. The whole
        // screen is then rebuilt: setContentView replaces the old layout, so the new preview is
        // not added to the previous FrameLayout.
        if (camera == null)
        {
            initiateCameraAndGUI();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The camera is held only while the activity is in the foreground. releaseCamera sets the
        // field to null, and that is what makes onResume reopen it.
        releaseCamera();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (screenshotView != null)
        {
            screenshotView.setImageBitmap(null);
        }
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(mHandleMessageReceiver);
        unregisterReceiver(changeMainAssetBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", "done");
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    @Override
    public void showAssetFromPushNotification(@NonNull String assetId, @Nullable String layerId)
    {
        // A push notification returns with RESULT_OK and the keys "asset_id" and "layer_id", the
        // same asset key a successful scan uses. goBackToMainAndLoad uses the "main load" keys
        // instead.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("asset_id", assetId);
        if (layerId != null)
            returnIntent.putExtra("layer_id", layerId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void goBackToMainAndLoad(String pAssetId, String pLayerId)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("main load asset", pAssetId);
        if (pLayerId != null)
        {
            returnIntent.putExtra("main load layer", pLayerId);
        }
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    /**
     * onCreate skips inflation when this returns 0, but initiateCameraAndGUI passes the value
     * straight to setContentView.
     */
    protected int getGUILayout()
    {
        return R.layout.activity_scanner;
    }

    /**
     * Opens the first camera with the given facing that opens. An open failure is logged and the
     * loop goes on. The return value reflects the field, so a camera that is already set also
     * counts as success.
     */
    private boolean openCameraWithFacing(int pFacing)
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Example: camera 0 faces back and camera 1 faces front. Asking for the back facing opens
        // camera 0 and breaks out of the loop. If opening camera 0 throws, the loop moves on,
        // finds no other back camera and returns false.
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++)
        {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == pFacing)
            {
                try
                {
                    camera = Camera.open(camIdx);
                    cameraId = camIdx;
                    break;
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getClass().getSimpleName(), e);
                }
            }
        }
        return camera != null;
    }

    private void initiateCameraAndGUI()
    {
        // Each call replaces the full view hierarchy, so every view below is looked up again in
        // the new layout. progressHUD is an inherited field, filled here from the scanner layout.
        setContentView(getGUILayout());

        bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
        progressHUD = (RelativeLayout) findViewById(R.id.progressHUD);
        cameraButton = (ImageButton) findViewById(R.id.cameraButton);

        // The front camera is tried only when no back camera could be opened.
        if (!openCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_BACK))
        {
            openCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        if (camera == null)
        {
            showCameraError();
            // With no camera the activity finishes like a back press, with
            // RESULT_FIRST_USER and "action" "done".
            exit();
        }
        else
        {
            // The preview is built only with an open camera, and it is added to the camera_preview
            // frame of the layout that was just set.
            cameraPreview = new CameraPreview(this, camera, cameraId);
            screenshotView = (ImageView) findViewById(R.id.sreenshotView);
            preview = (FrameLayout) findViewById(R.id.camera_preview);
            preview.addView(cameraPreview);
            cameraButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only the JPEG callback is given; the shutter and raw callbacks are null, so
                    // mPicture receives the compressed image bytes.
                    camera.takePicture(null, null, mPicture);
                }
            });
        }
    }

    private void exit()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", "done");
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    private void checkBmp(Bitmap pBmp)
    {
        // A new task is made for every picture, because an AsyncTask instance can be executed only
        // once.
        CheckBmpTask task = new CheckBmpTask();
        task.execute(pBmp);
    }

    @Override
    protected void showNoResult()
    {
        // Without a network the scanner finishes at once with result code -192 and an empty
        // intent. The base class's no-result handling is skipped in that case.
        if (!Print4DManager.isNetworkAvailable())
        {
            Intent returnIntent = new Intent();
            setResult(-192, returnIntent);
            finish();
        }
        else
        {
            super.showNoResult();
        }
    }

    private void showCameraError()
    {
        Toast.makeText(this, getString(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
    }

    private void hideBarAndButtons()
    {
        bottomBar.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);
    }

    private void showBarAndButtons()
    {
        bottomBar.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
    }


    private Camera.PictureCallback mPicture = new Camera.PictureCallback()
    {

        @Override
        public void onPictureTaken(byte[] pData, Camera pCamera)
        {
            // Hiding the camera button prevents a second capture while tracking runs. The controls
            // come back only on a null result.
            hideBarAndButtons();
            setLoading(true);
            // The JPEG bytes are decoded on the main thread, and the resulting Bitmap is handed to
            // the background task.
            checkBmp(BitmapFactory.decodeByteArray(pData, 0, pData.length, null));
        }
    };

    private void releaseCamera()
    {
        if (camera != null)
        {
            // The null check makes a second call do nothing. Both onPause and
            // CheckBmpTask.onPostExecute call this method.
            camera.release();
            camera = null;
        }
    }

    /**
     * Runs Print4DManager.trackImage off the main thread. Back on the main thread, it either
     * returns the tracked asset or restarts the camera screen.
     */
    private class CheckBmpTask extends AsyncTask<Bitmap, Void, String>
    {
        @Override
        protected String doInBackground(Bitmap... pParams)
        {
            return Print4DManager.trackImage(pParams[0]);
        }

        @Override
        protected void onPostExecute(String pResult)
        {
            super.onPostExecute(pResult);

            // The camera is released before either branch. On success the activity is finishing.
            // On failure, initiateCameraAndGUI then starts from a null field and opens the camera
            // afresh.
            releaseCamera();

            if (pResult != null)
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("asset_id", pResult);

                setResult(RESULT_OK, returnIntent);
                finish();
            }
            else
            {
                // The order matters: the loading state is cleared, the layout and camera are
                // rebuilt, and the controls are shown on the new views before showNoResult runs.
                setLoading(false);
                initiateCameraAndGUI();
                showBarAndButtons();
                showNoResult();
            }
        }
    }
}
