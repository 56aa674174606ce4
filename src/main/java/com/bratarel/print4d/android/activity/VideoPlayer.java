/*
 * Plays the video at a path taken from the launch intent, or from the saved state after
 * recreation, with a MediaController. Every exit finishes with a result. A playback error returns
 * VIDEO_RESULT_ERROR with the path and error codes. Back or the end of playback returns
 * RESULT_FIRST_USER with "action" "done". A push notification returns RESULT_OK, and a main-asset
 * change returns RESULT_FIRST_USER with the asset id. Pausing records the position, and resuming
 * seeks to just before it.
 */
package com.bratarel.print4d.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bratarel.print4d.android.R;

public class VideoPlayer extends BaseActivity
{
    public static final int VIDEO_RESULT_ERROR = 199090;
    private static final String TAG = "VideoPlayer";
    private VideoView mVideoView;
    private String path = "";
    /**
     * Playback position in milliseconds from the last onPause, and 0 until the first pause. Unlike
     * path, it is not written to the saved state.
     */
    private int stopPosition = 0;
    /**
     * A "change mainasset" broadcast finishes the player with RESULT_FIRST_USER and the asset id
     * under "main load asset".
     */
    private final BroadcastReceiver changeMainAssetBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            String assetId = pIntent.getStringExtra("assetId");
            goBackToMainAndLoad(assetId, null);
        }
    };

    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.videoview);
        mVideoView = (VideoView) findViewById(R.id.videoview);

        if (pSavedInstanceState != null)
        {
            path = pSavedInstanceState.getString("path");
        }
        else
        {
            path = getIntent().getStringExtra("path");
        }

        registerReceiver(mHandleMessageReceiver, new IntentFilter("push message"));
        registerReceiver(changeMainAssetBroadcastReceiver, new IntentFilter("change mainasset"));

        mVideoView.setVideoPath(path);

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer pMp, int pWhat, int pExtra)
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("videoErrorPath", path);
                returnIntent.putExtra("videoErrorWhat", pWhat);
                returnIntent.putExtra("videoErrorExtra", pExtra);
                setResult(VIDEO_RESULT_ERROR, returnIntent);
                finish();
                // Returning true marks the error as handled. VideoView then shows no error dialog
                // of its own and does not call the completion listener.
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // At the end of playback the player leaves as on back, with RESULT_FIRST_USER,
                // unless a dialog is open.
                if (!isShowingDialog)
                    onBackPressed();
            }
        });

        MediaController mediaController = new MediaController(this);
        mVideoView.setMediaController(mediaController);

        mVideoView.requestFocus();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Playback resumes two seconds early. A stop at 5000 ms seeks to 3000. A stop at 1500 ms
        // cannot go back 2000, so it seeks to 1500. A position of 0, as on the first resume,
        // starts without seeking.
        if (stopPosition - 2000 > 0)
        {
            mVideoView.seekTo(stopPosition - 2000);
        }
        else if (stopPosition > 0)
        {
            mVideoView.seekTo(stopPosition);
        }
        mVideoView.start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The position is read before pause(), so onResume has a position to return to.
        stopPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState)
    {
        pOutState.putString("path", path);
        super.onSaveInstanceState(pOutState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mHandleMessageReceiver);
        unregisterReceiver(changeMainAssetBroadcastReceiver);
    }

    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", "done");
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    @Override
    public void showAssetFromPushNotification(@NonNull String assetId, @Nullable String layerId)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("asset_id", assetId);
        if (layerId != null)
            returnIntent.putExtra("layer_id", layerId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void goBackToMainAndLoad(String pAssetId, String pLayerId)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("main load asset", pAssetId);
        if (pLayerId != null)
            returnIntent.putExtra("main load layer", pLayerId);
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }
}
