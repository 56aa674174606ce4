/*
 * Stand-in for GCMBroadcastReceiver of the GCM client library (not served by any registry here),
 * written from its subclass GCMReceiver: hands every REGISTRATION/RECEIVE intent on to the intent
 * service its subclass names.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context pContext, final Intent pIntent) {
        Intent service = new Intent(pIntent);
        service.setClassName(pContext, getGCMIntentServiceClassName(pContext));
        pContext.startService(service);
    }

    /**
     * @return the class name of the service that handles the intents; by default
     *         &lt;package&gt;.GCMIntentService
     */
    protected String getGCMIntentServiceClassName(final Context pContext) {
        return pContext.getPackageName() + ".GCMIntentService";
    }
}
