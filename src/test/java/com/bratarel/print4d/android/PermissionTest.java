package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.PermissionActivity;
import com.bratarel.print4d.android.activity.ScannerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Grant a permission: the permission screen the app opens after a refusal explains the camera
 * or the contacts; its button asks again (while the system still lets the app ask) or opens the
 * app's settings; a refusal keeps it open, a grant closes it and the job goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void explainsAsksAgainOrOpensSettingsAndClosesWhenGranted() throws Exception {
        AppTestSupport.startBackend();
        DisplayActivity display = AppTestSupport.startAppToDisplay();

        // Camera, refused once: the system may still ask, so the button asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        display.onOptionsItemSelected(new RoboMenuItem(R.id.scanner));
        ActivityController<PermissionActivity> camera = refuse(display, Manifest.permission.CAMERA);
        assertEquals(List.of("Camera access", display.getString(R.string.scanner_permission_description), "Turn on"), texts(camera.get()));
        answerRequestAfterTap(camera.get(), PackageManager.PERMISSION_DENIED);
        assertFalse(camera.get().isFinishing());
        assertEquals("Turn on", ((TextView) camera.get().findViewById(R.id.button)).getText().toString());
        answerRequestAfterTap(camera.get(), PackageManager.PERMISSION_GRANTED);
        AppTestSupport.returnResult(camera.get(), display);
        assertEquals(ScannerActivity.class.getName(), shadowOf(display).getNextStartedActivity().getComponent().getClassName());

        // Contacts, refused for good: the button opens the app's settings; the screen closes once it is on there.
        AppTestSupport.tapTab(display, display.getString(R.string.title_contact));
        display.findViewById(R.id.nameLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityController<PermissionActivity> contacts = refuse(display, Manifest.permission.WRITE_CONTACTS);
        assertEquals(List.of("Contacts access", display.getString(R.string.add_contact_permission_description), "Turn on in settings"),
                texts(contacts.get()));
        contacts.get().findViewById(R.id.button).performClick();
        Intent settings = shadowOf(contacts.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        contacts.pause().stop().restart().start().resume();
        assertFalse(contacts.get().isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        contacts.pause().stop().restart().start().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(contacts.get()).getResultCode());
        AppTestSupport.returnResult(contacts.get(), display);
    }

    /** The system refuses the permission the app asked for; the app's permission screen opens. */
    private ActivityController<PermissionActivity> refuse(DisplayActivity pDisplay, String pPermission) {
        assertEquals(pPermission, shadowOf(pDisplay).getLastRequestedPermission().requestedPermissions[0]);
        pDisplay.onRequestPermissionsResult(shadowOf(pDisplay).getLastRequestedPermission().requestCode,
                new String[] {pPermission}, new int[] {PackageManager.PERMISSION_DENIED});
        return Robolectric.buildActivity(PermissionActivity.class, shadowOf(pDisplay).getNextStartedActivity()).setup();
    }

    /** Taps the button, which shows the system's request, and answers it. */
    private void answerRequestAfterTap(PermissionActivity pScreen, int pAnswer) {
        pScreen.findViewById(R.id.button).performClick();
        String permission = shadowOf(pScreen).getLastRequestedPermission().requestedPermissions[0];
        if (pAnswer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        pScreen.onRequestPermissionsResult(shadowOf(pScreen).getLastRequestedPermission().requestCode,
                new String[] {permission}, new int[] {pAnswer});
    }

    private static List<String> texts(PermissionActivity pScreen) {
        return Arrays.asList(((TextView) pScreen.findViewById(R.id.title)).getText().toString(),
                ((TextView) pScreen.findViewById(R.id.description)).getText().toString(),
                ((TextView) pScreen.findViewById(R.id.button)).getText().toString());
    }
}
