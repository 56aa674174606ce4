package com.bratarel.print4d.android.activity;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.bratarel.print4d.android.Print4DManager;

/**
 * Base for activities that show a YouTube player. Tells the user when the player cannot start and,
 * after a recovery dialog, tries again.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {

	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			Toast.makeText(this, "The YouTube player cannot start (" + errorReason + ")", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			getYouTubePlayerProvider().initialize(Print4DManager.getYoutubeDeveloperKey(), this);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * @return the view or fragment the player is started in
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
