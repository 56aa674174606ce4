/*
 * Stand-in for GCMRegistrar of the GCM client library (not served by any registry here), written
 * from its callers MainActivity and GCMService. There is no push service on this machine, so
 * register() makes a random registration id itself and delivers it to the app's own receiver as
 * the service would (a REGISTRATION broadcast to the app's package); unregister() likewise delivers
 * "unregistered". The ids and the "registered on server" flag live in SharedPreferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException when the device cannot take part (API level below 8).
     */
    public static void checkDevice(final Context pContext) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException when no receiver of the app's package takes the REGISTRATION
     * and RECEIVE broadcasts.
     */
    public static void checkManifest(final Context pContext) {
        for (String action : new String[] {INTENT_REGISTRATION, INTENT_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(pContext.getPackageName());
            if (pContext.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    /**
     * Makes a new registration id, keeps it and delivers it to the app's receiver.
     */
    public static void register(final Context pContext, final String... pSenderIds) {
        String regId = UUID.randomUUID().toString();
        setRegistrationId(pContext, regId);
        Intent intent = new Intent(INTENT_REGISTRATION).setPackage(pContext.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        pContext.sendBroadcast(intent);
    }

    /**
     * Delivers "unregistered" to the app's receiver; the service clears the kept id when it
     * handles it, handing the old id to onUnregistered.
     */
    public static void unregister(final Context pContext) {
        Intent intent = new Intent(INTENT_REGISTRATION).setPackage(pContext.getPackageName());
        intent.putExtra(EXTRA_UNREGISTERED, pContext.getPackageName());
        pContext.sendBroadcast(intent);
    }

    /**
     * Nothing to release: this stand-in registers no receiver of its own.
     */
    public static void onDestroy(final Context pContext) {
    }

    /**
     * @return the kept registration id, or "" when there is none
     */
    public static String getRegistrationId(final Context pContext) {
        return getPreferences(pContext).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(final Context pContext) {
        return getPreferences(pContext).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(final Context pContext, final boolean pFlag) {
        getPreferences(pContext).edit().putBoolean(PROPERTY_ON_SERVER, pFlag).apply();
    }

    static void setRegistrationId(final Context pContext, final String pRegId) {
        getPreferences(pContext).edit().putString(PROPERTY_REG_ID, pRegId).apply();
    }

    private static SharedPreferences getPreferences(final Context pContext) {
        return pContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
