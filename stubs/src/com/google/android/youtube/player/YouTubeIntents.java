/*
 * Stand-in for YouTubeIntents of the YouTube Android Player API (not served by any registry here),
 * written from DisplayActivity and GalerieFragment, which ask whether the device can play a
 * YouTube video before opening YoutubeActivity.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class YouTubeIntents {

    private YouTubeIntents() {
    }

    /**
     * @return true when an installed app handles ACTION_VIEW for a "vnd.youtube:" URI
     */
    public static boolean canResolvePlayVideoIntent(final Context pContext) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"));
        return !pContext.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
