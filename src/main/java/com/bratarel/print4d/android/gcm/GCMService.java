/*
 * Handles GCM callbacks for the app. A new registration id is stored in Print4DManager and, when
 * the test server is enabled, also registered there. Unregistration sets the state back to
 * registering and asks GCM for a new id at once. Each incoming message becomes a JSON payload that
 * is both shown as a notification opening MainActivity and broadcast to the app's own receivers.
 * Errors lead to a new registration attempt only in the case checked in onError.
 */
package com.bratarel.print4d.android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class for push notifications via gcm.
 */
public class GCMService extends GCMBaseIntentService {

    /**
     * Constructor
     */
    public GCMService() {
        // The sender id comes from Print4DManager, the same id that onUnregistered and onError
        // pass to GCMRegistrar.register.
        super(Print4DManager.getGCMSenderId());
    }

    @Override
    protected void onRegistered(final Context pContext, final String pRegId) {
        if (Print4DManager.isUseGCMTestServer()) {
            // The test server gets the id only when Print4DManager enables it; the id is stored on
            // the next line in either case.
            GCMTestServerUtilities.register(pContext, pRegId);
        }
        Print4DManager.setGCMRegId(pRegId);
    }

    @Override
    protected void onUnregistered(final Context pContext, final String pRegId) {
        if (Print4DManager.isUseGCMTestServer() && GCMRegistrar.isRegisteredOnServer(pContext)) {
            GCMTestServerUtilities.unregister(pContext, pRegId);
        }
        // The state is set before register() so that a SERVICE_NOT_AVAILABLE error for this
        // request passes the state check in onError and is retried.
        Print4DManager.setGCMRegisteringState();
        GCMRegistrar.register(this.getApplicationContext(), Print4DManager.getGCMSenderId());
    }

    @Override
    protected void onMessage(final Context pContext, final Intent pIntent) {

        // The resource text is the fallback when the intent has no "message" extra or its action
        // is not the GCM receive action.
        String message = getString(R.string.gcm_message);
        String assetId = null;
        String layerId = null;

        String action = pIntent.getAction();
        // Extras are read only for the GCM receive action; for any other action the payload keeps
        // the default text and no asset or layer.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            if (pIntent.getStringExtra("message") != null) {
                message = pIntent.getStringExtra("message");
            }
            if (pIntent.getStringExtra("asset") != null) {
                assetId = pIntent.getStringExtra("asset");
            }
            if (pIntent.getStringExtra("layer") != null) {
                layerId = pIntent.getStringExtra("layer");
            }
        }

        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("message", message);

            // Empty strings are left out as well as nulls, so a push without asset or layer yields
            // a payload holding only "message".
            if (assetId != null && assetId.length() > 0) {
                jsonMessage.put("assetId", assetId);
            }

            if (layerId != null && layerId.length() > 0) {
                jsonMessage.put("layerId", layerId);
            }

        } catch (JSONException e) {
            Log.e("GCMBaseIntentService", e.getMessage());
        }

        // The id is the hash of the payload before notification_id is added. The same message,
        // asset and layer give the same string and so the same id, which makes a repeated push
        // replace the earlier notification. The hash may be negative.
        int notificationId = jsonMessage.toString().hashCode();

        try {
            // Adding the id after hashing keeps it out of its own input, and receivers find it in
            // the payload.
            jsonMessage.put("notification_id", notificationId);
        } catch (JSONException e) {
            Log.e("GCMBaseIntentService", e.getMessage());
        }

        // notificationId is used as id in NotificationManager.notify() and as request code in
        // PendingIntent.getActivity(), so each message keeps its own PendingIntent.
        generateNotification(pContext, message, jsonMessage.toString(), notificationId, "default");
        // The broadcast carries the same JSON that the notification hands to MainActivity,
        // including notification_id.
        broadcastMessage(pContext, jsonMessage.toString());
    }

    @Override
    public void onError(final Context pContext, final String pErrorId) {
        // Registration is retried only for SERVICE_NOT_AVAILABLE while the registration state is
        // GCM_STATE_REGISTERING. Every other error is only logged.
        if (pErrorId != null &&
                "SERVICE_NOT_AVAILABLE".equalsIgnoreCase(pErrorId) &&
                Print4DManager.getGCMRegistrationState() == Print4DManager.GCM_STATE_REGISTERING) {
            GCMRegistrar.register(this.getApplicationContext(), Print4DManager.getGCMSenderId());
        } else {
            Log.e("GCMBaseIntentService", "GCM Error: " + pErrorId);
        }
    }

    /**
     * Broadcast the received push message.
     *
     * @param pContext Any Android context that can broadcast the message.
     * @param pMessage The message to broadcast.
     */
    private static void broadcastMessage(final Context pContext, final String pMessage) {
        // Receivers must filter on exactly this action string. Only this app's receivers get it.
        Intent intent = new Intent("push message").setPackage(pContext.getPackageName());
        // The extra is the JSON string, not separate fields.
        intent.putExtra("message", pMessage);
        pContext.sendBroadcast(intent);
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(final Context pContext, final String pUserMessage,
                                             final String pAppMessage, final int pNotificationId,
                                             final String pSound) {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager =
                (NotificationManager) pContext.getSystemService(NOTIFICATION_SERVICE);

        String title = pContext.getString(R.string.app_name);

        Intent notificationIntent = new Intent(pContext, MainActivity.class);

        // MainActivity receives the whole JSON payload under "appMessage".
        notificationIntent.putExtra("appMessage", pAppMessage);

        // set intent so it open a single activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a repeated id opens with the newest payload.
        PendingIntent contentIntent = PendingIntent.getActivity(pContext, pNotificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(pContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(pUserMessage)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // Using an id that is already showing replaces that notification instead of adding a
        // second one.
        notificationManager.notify(pNotificationId, notificationBuilder.build());
    }
}
