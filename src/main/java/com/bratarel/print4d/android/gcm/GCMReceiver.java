package com.bratarel.print4d.android.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receiver class for push notifications via gcm. Hands incoming messages over to {@link GCMService}.
 */
public class GCMReceiver extends GCMBroadcastReceiver {
		
    /**
     * Makes the base receiver hand every intent to GCMService instead of its default service
     * class.
     */
    @Override
    protected String getGCMIntentServiceClassName(final Context pContext) {
        return GCMService.class.getName();
    }
}
