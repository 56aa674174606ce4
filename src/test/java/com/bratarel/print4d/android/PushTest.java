/*
 * Drives push messaging through Robolectric against a backend that each test starts and tearDown
 * stops. The first test ties the GCMRegistrar id on the device to the registrationId the backend
 * reports under me/push, and checks when a resume re-registers. The second test sends receive
 * broadcasts through push, then checks the dialog on the open screen, the posted notifications and
 * the screens each choice opens. Both tests share the app field.
 */
package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.MainActivity;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Receive a push: the launcher screen registers for push messages on resume and sends the id
 * to the backend, again under a new id for a new app version; a message posts a notification whose
 * tap opens its asset (and layer) from the launcher screen, and open screens show it with Show and
 * Close (Close only without an asset).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Robolectric's application for this test, used for GCMRegistrar, broadcasts, services and
     * package-manager shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, even when an assertion fails, so no backend outlives its test.
        AppTestSupport.stopBackend();
    }

    @Test
    public void registersOnResumeAndAgainForANewVersion() throws Exception {
        AppTestSupport.startBackend();
        // setup() carries the activity through onResume, which is where registration is requested.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the GCM service so that registration completes before the id is read.
        AppTestSupport.runGcmService();
        String first = GCMRegistrar.getRegistrationId(app);
        assertFalse(first.isEmpty());
        // Polls instead of asserting at once, because the backend may receive the id later than
        // the device stores it.
        AppTestSupport.waitFor("the id on the backend", () -> first.equals(backendPushId()));

        main.pause().resume();
        // Idling the main looper flushes any work the resume queued, so an empty started-service
        // queue means no new registration was requested.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(first, GCMRegistrar.getRegistrationId(app));

        // Raises the installed versionName through the shadow package manager, so the next resume
        // counts as a new app version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        main.pause().resume();
        AppTestSupport.runGcmService();
        String second = GCMRegistrar.getRegistrationId(app);
        assertNotEquals(first, second);
        assertFalse(second.isEmpty());
        AppTestSupport.waitFor("the new id on the backend", () -> second.equals(backendPushId()));
    }

    @Test
    public void messageNotifiesAndOpensItsAsset() throws Exception {
        AppTestSupport.startBackend();
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        AppTestSupport.runGcmService();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        // Without an asset: the open screen offers Close only, which also clears the notification.
        push("Gates open at ten", null, null);
        // The latest alert dialog is the one this push opened on the display screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gates open at ten", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With no asset, the negative button is hidden and the positive button acts as Close.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(1, notifications.size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so that clearing the notification has run before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        // With an asset: Show opens it.
        push("Museum Night tonight", "a3", null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Museum Night tonight", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // With asset a3, the positive button is Show and opens the asset screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DisplayActivity museum = AppTestSupport.startedActivity(display, DisplayActivity.class);
        assertEquals("Museum Night", ((TextView) museum.findViewById(R.id.title)).getText().toString());

        // With an asset and a layer: the notification's tap opens both from the launcher screen.
        push("Free drink at the bar", "a1", "promotion1");
        // The last notification in the list is the one this push posted.
        Notification notification = notifications.getAllNotifications().get(notifications.size() - 1);
        assertEquals("Free drink at the bar", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent inside the notification's PendingIntent is what a tap would send.
        // Building MainActivity with it replays the tap from the launcher screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        DisplayActivity festival = AppTestSupport.startedActivity(Robolectric.buildActivity(MainActivity.class, tap).setup().get(), DisplayActivity.class);
        assertEquals("Free Drink", ((TextView) festival.findViewById(R.id.title)).getText().toString());
        // The promo layer title appears only because the push named layer promotion1.
        assertTrue(AppTestSupport.visibleTexts(festival.getWindow().getDecorView()).contains(festival.getString(R.string.title_promo)));
        assertNotNull("the bookmark star", ((Toolbar) festival.findViewById(R.id.toolbar)).getNavigationIcon());
    }

    /** A push message reaches the device for the app. */
    private void push(String pMessage, String pAssetId, String pLayerId) {
        // The broadcast carries the GCM receive action, and setPackage limits it to this app's
        // receivers.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Null asset and layer values still go in as extras, which is how the no-asset case is
        // sent.
        message.putExtra("message", pMessage).putExtra("asset", pAssetId).putExtra("layer", pLayerId);
        app.sendBroadcast(message);
        // Runs the service after the broadcast, so its dialog and notification exist before push
        // returns.
        AppTestSupport.runGcmService();
    }

    private static String backendPushId() {
        try {
            // The second argument of optString makes a missing registrationId come back as null.
            return AppTestSupport.backendGet("me/push").optString("registrationId", null);
        } catch (Exception e) {
            // Any failure counts as no id yet, so waitFor keeps polling instead of failing.
            return null;
        }
    }
}
