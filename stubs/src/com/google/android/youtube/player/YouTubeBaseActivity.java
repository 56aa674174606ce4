/*
 * Stand-in for YouTubeBaseActivity of the YouTube Android Player API (not served by any registry
 * here): the Activity base that YouTubeFailureRecoveryActivity (and so YoutubeActivity) extends.
 * The stand-in player needs nothing from it, so it is a plain Activity.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
