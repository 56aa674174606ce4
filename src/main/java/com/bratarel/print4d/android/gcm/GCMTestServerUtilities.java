/*
 * Sends the device's GCM registration id to a test server over a blocking HTTP POST and records
 * the server's answer with GCMRegistrar. The flag is set to true after register and to false after
 * unregister, and only when the server answers 200. On any other status or an IOException, the
 * flag keeps its old value.
 */
package com.bratarel.print4d.android.gcm;

import android.content.Context;
import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the GCM test server (gcm_test_server_url of application.properties) about the
 * registration id. Blocking, for GCMService's worker thread.
 */
public final class GCMTestServerUtilities {

    private static final String TAG = GCMTestServerUtilities.class.getSimpleName();

    private GCMTestServerUtilities() {
    }

    public static void register(final Context pContext, final String pRegId) {
        if (post("register", pRegId)) {
            GCMRegistrar.setRegisteredOnServer(pContext, true);
        }
    }

    public static void unregister(final Context pContext, final String pRegId) {
        if (post("unregister", pRegId)) {
            GCMRegistrar.setRegisteredOnServer(pContext, false);
        }
    }

    /**
     * Posts the id as form field regId.
     * @return true when the server answered 200
     */
    private static boolean post(String pAction, String pRegId) {
        try {
            // The id is form-encoded, e.g. the id "a b" gives the body "regId=a+b".
            byte[] body = ("regId=" + URLEncoder.encode(pRegId, "UTF-8")).getBytes("UTF-8");
            // The action is appended directly to the configured URL, giving the path "register" or
            // "unregister".
            HttpURLConnection connection = (HttpURLConnection) new URL(Print4DManager.getGCMTestServerUrl() + pAction).openConnection();
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream, or the POST body cannot be written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Reading the status waits for the server's answer after the body is sent.
            int status = connection.getResponseCode();
            connection.disconnect();
            return status == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "GCM test server " + pAction + " failed", e);
            return false;
        }
    }
}
