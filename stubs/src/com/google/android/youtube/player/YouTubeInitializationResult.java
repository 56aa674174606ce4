/*
 * Stand-in for YouTubeInitializationResult of the YouTube Android Player API (not served by any
 * registry here): why YouTubePlayerView could not start a player, as YouTubeFailureRecoveryActivity
 * reports it.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
    /** No installed app plays YouTube videos; installing one fixes it. */
    SERVICE_MISSING,
    /** The developer key is empty. */
    DEVELOPER_KEY_INVALID;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /**
     * @return a dialog offering to install the YouTube app, started for a result with
     *         pRequestCode; null when the error is not user-recoverable
     */
    public Dialog getErrorDialog(final Activity pActivity, final int pRequestCode) {
        if (!isUserRecoverableError()) {
            return null;
        }
        return new AlertDialog.Builder(pActivity)
                .setMessage("Playing this video needs the YouTube app.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        pActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.youtube")), pRequestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
