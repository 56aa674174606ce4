/*
 * Shows one YouTube video in a player that goes fullscreen in landscape, and closes itself with a
 * result intent when the video ends, Back is pressed, or a broadcast asks it to. The video id
 * comes from saved state or the launching intent. The player is initialized with the developer
 * key; onInitializationSuccess cues the video, and onLoaded then starts playback. Two receivers
 * stay registered from onCreate to onDestroy. The push receiver uses isPaused and isShowingDialog
 * to decide whether to show a dialog whose buttons cancel the notification and either dismiss it
 * or return the asset to the caller.
 */
package com.bratarel.print4d.android.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.NotificationHolder;

import org.json.JSONException;

public class YoutubeActivity extends YouTubeFailureRecoveryActivity implements
		YouTubePlayer.PlayerStateChangeListener {

	private static final String TAG = "YoutubeActivity";
	
	/** Used to prevent multiple push messages */
	private boolean isShowingDialog;
	private String videoId;
	private YouTubePlayerView playerView;
	private YouTubePlayer player;
	/**
	 * Set between onPause and onResume; while it is true the push receiver ignores messages, so no
	 * dialog opens over a paused screen.
	 */
	private boolean isPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_youtube);
		
		// Saved state wins over the intent so the id survives recreation; onSaveInstanceState
		// writes it under the same key.
		if (savedInstanceState != null) {
			videoId = savedInstanceState.getString("videoId");
		} else {
			videoId = this.getIntent().getStringExtra("videoId");
		}
		
		// These receivers stay live until onDestroy, so they also get broadcasts while paused;
		// only the push receiver filters those out.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("push message"));
		registerReceiver(changeMainAssetBroadcastReceiver, new IntentFilter("change mainasset"));

		playerView = (YouTubePlayerView) findViewById(R.id.player);
		playerView.initialize(Print4DManager.getYoutubeDeveloperKey(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		isPaused = false;

		Print4DManager.registerActivity();
	}

	@Override
	protected void onPause() {
		super.onPause();

		isPaused = true;

		Print4DManager.unregisterActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("videoId", videoId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mHandleMessageReceiver);
		unregisterReceiver(changeMainAssetBroadcastReceiver);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		this.player = player;

		player.setPlayerStateChangeListener(this);
		// Adds the flag value 8 before doLayout sets or clears value 4 on the same flags.
		player.addFullscreenControlFlag(8);

		// Must follow the assignment of this.player, because doLayout reads the player field.
		doLayout(this.getResources().getConfiguration().orientation);

		// A restored player keeps its own state, so only a fresh start cues videoId.
		if (!wasRestored) {
			player.cueVideo(videoId);
		}
	}

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return playerView;
	}

	@Override
	public void onAdStarted() {
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason reason) {
	}

	@Override
	public void onLoading() {
	}

	@Override
	public void onLoaded(String videoId) {
		// Called once the cued video has loaded, so playback starts without a tap.
		player.play();
	}

	@Override
	public void onVideoStarted() {
	}

	@Override
	public void onVideoEnded() {
		// Ending the video closes the screen with the same "done" result as the Back key.
		this.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		doLayout(newConfig.orientation);
	}

	/**
	 * Example: in landscape with flags 12, 12 & ~4 gives 8 and fullscreen is turned on; in
	 * portrait with flags 8, 8 | 4 gives 12 and fullscreen is turned off.
	 */
	private void doLayout(int pOrientation) {
		int controlFlags = player.getFullscreenControlFlags();
		boolean isFullscreen = false;

		if (pOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			controlFlags &= ~4;
			isFullscreen = true;
		} else {
			controlFlags |= 4;
		}

		player.setFullscreenControlFlags(controlFlags);
		player.setFullscreen(isFullscreen);
	}

	/**
	 * Cancels a notifcation with the specified id. Does nothing if notifcationId is -1
	 */
	private void cancelNotification(int pNotificationId) {
		if (pNotificationId != -1) {
			NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(pNotificationId);
		}
	}

	/**
	 * Returns the asset coming from a push notification to the caller and finishes
	 */
	private void showAssetFromPush(String pAssetId, String pLayerId) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("asset_id", pAssetId);
		if (pLayerId != null) {
			returnIntent.putExtra("layer_id", pLayerId);
		}
		// RESULT_OK with "asset_id" lets the caller tell this apart from the RESULT_FIRST_USER
		// results below.
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void goBackToMainAndLoad(String pAssetId, String pLayerId) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("main load asset", pAssetId);
		if (pLayerId != null) {
			returnIntent.putExtra("main load layer", pLayerId);
		}
		// Uses the same result code as onBackPressed, so the caller must tell them apart by the
		// extras ("main load asset" versus "action").
		setResult(RESULT_FIRST_USER, returnIntent);
		finish();
	}

	/**
	 * This is automatically called when a push notifcation is received
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context pContext, Intent pIntent) {
			// Get extra data included in the Intent
			String message = pIntent.getStringExtra("message");
			// A null message, a dialog already on screen, or a paused activity each drop the
			// broadcast.
			if (message != null && !isShowingDialog && !isPaused) {
				try {
					// Parsing the message can throw JSONException, which is only logged below.
					final NotificationHolder notification = new NotificationHolder(message);

					if (notification.hasMessage()) {

						final int notificationId = notification.getNotificationId();

						AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
						builder.setMessage(notification.getMessageText())
							   .setCancelable(false);

						// An asset id gives two buttons, show and close; without one only a close
						// button is offered.
						if (notification.hasAssetId()) {
							final String assetId = notification.getAssetId();
							final String layerId = notification.getLayerId();
							builder.setPositiveButton(pContext.getString(R.string.gcm_message_show_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface pDialog, int pId) {
									cancelNotification(notificationId);
									// This finishes the activity, so isShowingDialog is never
									// reset on this path.
									showAssetFromPush(assetId, layerId);
								}
							});

							builder.setNegativeButton(pContext.getString(R.string.gcm_message_close_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface pDialog, int id) {
									cancelNotification(notificationId);
									pDialog.cancel();
									// Clearing the flag lets the next push message show a dialog.
									isShowingDialog = false;
								}
							});
						} else {
							builder.setPositiveButton(pContext.getString(R.string.gcm_message_close_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface pDialog, int id) {
									cancelNotification(notificationId);
									pDialog.cancel();
									isShowingDialog = false;
								}
							});
						}

						builder.create().show();
						// The dialog is not cancelable, so only a button click clears this flag
						// again.
						isShowingDialog = true;
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	};

	private final BroadcastReceiver changeMainAssetBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			// Leaves at once with the broadcast's asset id and no layer, even if a dialog is open.
			goBackToMainAndLoad(pIntent.getStringExtra("assetId"), null);
		}
	};

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("action", "done");
		// The caller reads "action" = "done" under RESULT_FIRST_USER.
		setResult(RESULT_FIRST_USER, returnIntent);
		finish();
	}
}
