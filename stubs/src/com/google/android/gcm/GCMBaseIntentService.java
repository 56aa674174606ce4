/*
 * Stand-in for GCMBaseIntentService of the GCM client library (not served by any registry here),
 * written from its subclass GCMService: turns the intents GCMBroadcastReceiver hands on into the
 * callbacks onRegistered, onUnregistered, onError and onMessage, keeping the registration id.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    /**
     * @param pSenderIds the sender ids the app registers with; this stand-in's registrar needs
     *                   none of them
     */
    protected GCMBaseIntentService(final String... pSenderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context pContext, String pRegistrationId);

    protected abstract void onUnregistered(Context pContext, String pRegistrationId);

    protected abstract void onError(Context pContext, String pErrorId);

    protected abstract void onMessage(Context pContext, Intent pIntent);

    @Override
    public final void onHandleIntent(final Intent pIntent) {
        Context context = getApplicationContext();
        String action = pIntent.getAction();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            String regId = pIntent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = pIntent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (pIntent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                String oldRegId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldRegId);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            onMessage(context, pIntent);
        }
    }
}
