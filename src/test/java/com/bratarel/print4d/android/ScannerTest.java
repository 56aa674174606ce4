package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.CameraPreview;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.PermissionActivity;
import com.bratarel.print4d.android.activity.ScannerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Scan a page: menu Scanner asks for the camera (refused: the permission screen), the scanner
 * shows the camera preview, the photo of a printed page goes to the backend's recognition and the
 * matched asset opens; a photo of no known page shows the no-result message; without a camera the
 * scanner says so and goes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScannerTest.CameraWithPhoto.class)
public class ScannerTest {

    /** The device's camera: takePicture hands the JPEG callback the photo of what is in front of it. */
    @Implements(Camera.class)
    public static class CameraWithPhoto extends ShadowCamera {
        static byte[] photo;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback pShutter, Camera.PictureCallback pRaw, Camera.PictureCallback pJpeg) {
            pJpeg.onPictureTaken(photo, camera);
        }
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void scansPagesAfterThePermissionAndOpensTheMatchedAsset() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, back);
        AppTestSupport.startBackend();
        DisplayActivity display = AppTestSupport.startAppToDisplay();

        // Camera refused: the permission screen opens; granted there, it closes and the scanner starts.
        display.onOptionsItemSelected(new RoboMenuItem(R.id.scanner));
        assertEquals(Manifest.permission.CAMERA, shadowOf(display).getLastRequestedPermission().requestedPermissions[0]);
        display.onRequestPermissionsResult(shadowOf(display).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        Intent permissionIntent = shadowOf(display).peekNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), permissionIntent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppTestSupport.returnResult(AppTestSupport.startedActivity(display, PermissionActivity.class), display);
        ScannerActivity scanner = AppTestSupport.startedActivity(display, ScannerActivity.class);
        assertTrue(((ViewGroup) scanner.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        assertEquals("only the first back camera is taken", 0, ShadowCamera.getLastOpenedCameraId());

        // A photo of page 1003 opens "Museum Night".
        takePhoto(scanner, "ref-a3.png");
        AppTestSupport.waitFor("the scanner to close", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        AppTestSupport.returnResult(scanner, display);
        DisplayActivity museum = AppTestSupport.startedActivity(display, DisplayActivity.class);
        assertEquals("Museum Night", ((TextView) museum.findViewById(R.id.title)).getText().toString());

        // A dark photo matches no page: the message, and the scanner is ready for the next photo.
        museum.onOptionsItemSelected(new RoboMenuItem(R.id.scanner));
        scanner = AppTestSupport.startedActivity(museum, ScannerActivity.class);
        takePhoto(scanner, null);
        AppTestSupport.waitFor("the no-result message", () -> museum.getString(R.string.no_search_result).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(scanner.isFinishing());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.cameraButton).getVisibility());

        // The next photo, of page 1002, opens "Summer Food Market".
        takePhoto(scanner, "ref-a2.png");
        AppTestSupport.waitFor("the scanner to close", scanner::isFinishing);
        AppTestSupport.returnResult(scanner, museum);
        DisplayActivity market = AppTestSupport.startedActivity(museum, DisplayActivity.class);
        assertEquals("Summer Food Market", ((TextView) market.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void withoutCameraSaysSoAndGoesBack() throws Exception {
        AppTestSupport.startBackend();
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        display.onOptionsItemSelected(new RoboMenuItem(R.id.scanner));

        // A screen that finishes in onCreate gets no further lifecycle calls.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, shadowOf(display).getNextStartedActivity()).create().get();
        assertEquals(display.getString(R.string.camera_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(scanner).getResultCode());
        AppTestSupport.returnResult(scanner, display);
        assertEquals(View.VISIBLE, display.findViewById(R.id.contentLayout).getVisibility());
    }

    /** Holds the reference image (or, for null, a dark picture) in front of the camera and presses the shutter. */
    private static void takePhoto(ScannerActivity pScanner, String pImage) throws Exception {
        Bitmap page;
        if (pImage != null) {
            byte[] png = Files.readAllBytes(Paths.get("stubs/backend/data/images", pImage));
            page = BitmapFactory.decodeByteArray(png, 0, png.length);
        } else {
            page = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.BLACK);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        CameraWithPhoto.photo = jpeg.toByteArray();
        pScanner.findViewById(R.id.cameraButton).performClick();
    }
}
