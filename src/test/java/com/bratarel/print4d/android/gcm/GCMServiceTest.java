package com.bratarel.print4d.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.bratarel.print4d.android.AppTestSupport;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.backend.BackendServer;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/**
 * The GCM service's branches as the push service drives it through the app's receiver: a message's
 * notification and broadcast (default text without a message, no asset for an empty one, a repeat
 * replacing its notification), errors (only SERVICE_NOT_AVAILABLE while registering retries), and
 * registration and unregistration reaching the GCM test server.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMServiceTest {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void messagePostsANotificationAndBroadcastsItsJson() throws Exception {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Market opens").putExtra("asset", "a2").putExtra("layer", "info2"));
        JSONObject sent = new JSONObject(lastNotificationTap(notifications).getStringExtra("appMessage"));
        assertEquals("Market opens", sent.getString("message"));
        assertEquals("a2", sent.getString("assetId"));
        assertEquals("info2", sent.getString("layerId"));
        assertEquals(notifications.getAllNotifications().get(0), notifications.getNotification(sent.getInt("notification_id")));
        assertEquals(sent.toString(), lastPushBroadcast().getStringExtra("message"));
        assertEquals("only the app's own receivers", app.getPackageName(), lastPushBroadcast().getPackage());

        // The same message again replaces its notification.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Market opens").putExtra("asset", "a2").putExtra("layer", "info2"));
        assertEquals(1, notifications.size());

        // No text and an empty asset: the default text and no asset.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("asset", ""));
        assertEquals(2, notifications.size());
        JSONObject plain = new JSONObject(lastNotificationTap(notifications).getStringExtra("appMessage"));
        assertEquals(app.getString(R.string.gcm_message), plain.getString("message"));
        assertFalse(plain.has("assetId"));
        assertFalse(plain.has("layerId"));
        assertEquals(plain.toString(), lastPushBroadcast().getStringExtra("message"));
    }

    @Test
    public void onlyAnUnavailableServiceWhileRegisteringIsRetried() throws Exception {
        Print4DManager.setGCMRegisteringState();
        deliver(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        assertEquals("", GCMRegistrar.getRegistrationId(app));

        AppTestSupport.startBackend();
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        String registered = GCMRegistrar.getRegistrationId(app);
        assertFalse(registered.isEmpty());
        assertEquals(Print4DManager.GCM_STATE_REGISTERED, Print4DManager.getGCMRegistrationState());

        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(registered, GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void registrationsReachTheTestServer() throws Exception {
        AppTestSupport.startBackend();
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
        assertTrue(testServerIds().contains("reg-1"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        // Unregistered: the test server drops the id, and a new registration follows at once.
        deliver(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
        String second = GCMRegistrar.getRegistrationId(app);
        assertNotEquals("reg-1", second);
        assertEquals(Set.of(second), testServerIds());
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        // Never confirmed by the test server: nothing to drop there.
        GCMRegistrar.setRegisteredOnServer(app, false);
        deliver(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
        assertTrue(testServerIds().contains(second));
        assertEquals(2, testServerIds().size());

        // Test server down: the id is kept, but not marked as registered there.
        AppTestSupport.stopBackend();
        GCMRegistrar.setRegisteredOnServer(app, false);
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-3"));
        assertEquals("reg-3", GCMRegistrar.getRegistrationId(app));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    /** The push service sends the intent to the app, whose receiver starts GCMService. */
    private void deliver(Intent pIntent) {
        app.sendBroadcast(pIntent.setPackage(app.getPackageName()));
        AppTestSupport.runGcmService();
    }

    private static Intent lastNotificationTap(ShadowNotificationManager pNotifications) {
        List<Notification> all = pNotifications.getAllNotifications();
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    private Intent lastPushBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("push message".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The ids the backend stand-in's GCM test server holds. */
    @SuppressWarnings("unchecked")
    private static Set<String> testServerIds() throws Exception {
        Field registrations = BackendServer.class.getDeclaredField("gcmRegistrations");
        registrations.setAccessible(true);
        return Set.copyOf((Set<String>) registrations.get(null));
    }
}
