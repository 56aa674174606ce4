/*
 * Stand-in for YouTubePlayerView of the YouTube Android Player API (not served by any registry
 * here), written from YoutubeActivity and its layout. It shows no video but reports to the
 * listeners as a player would; every callback is posted on the main Looper:
 * initialize -> onInitializationSuccess (or onInitializationFailure: DEVELOPER_KEY_INVALID for an
 * empty key, SERVICE_MISSING when YouTubeIntents.canResolvePlayVideoIntent is false);
 * cueVideo -> onLoading, onLoaded(videoId) (onError(NOT_PLAYABLE) for an empty id);
 * play -> onVideoStarted, and onVideoEnded VIDEO_LENGTH_MILLIS later; setFullscreen hides the status
 * bar (the window's FLAG_FULLSCREEN) while FULLSCREEN_FLAG_CONTROL_SYSTEM_UI (2) is set, which it is
 * from the start together with FULLSCREEN_FLAG_CONTROL_ORIENTATION (1).
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /** How long the stand-in "plays" a video before it reports its end. */
    public static final long VIDEO_LENGTH_MILLIS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    @Override
    public void initialize(final String pDeveloperKey, final YouTubePlayer.OnInitializedListener pListener) {
        final YouTubeInitializationResult failure;
        if (TextUtils.isEmpty(pDeveloperKey)) {
            failure = YouTubeInitializationResult.DEVELOPER_KEY_INVALID;
        } else if (!YouTubeIntents.canResolvePlayVideoIntent(getContext())) {
            failure = YouTubeInitializationResult.SERVICE_MISSING;
        } else {
            failure = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    pListener.onInitializationFailure(YouTubePlayerView.this, failure);
                } else {
                    pListener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }

    private class Player implements YouTubePlayer {

        private PlayerStateChangeListener stateListener;
        private String videoId;
        private int fullscreenControlFlags = 1 | 2;

        private final Runnable videoEnded = new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onVideoEnded();
                }
            }
        };

        @Override
        public void cueVideo(final String pVideoId) {
            handler.removeCallbacks(videoEnded);
            final String id = TextUtils.isEmpty(pVideoId) ? null : pVideoId;
            videoId = id;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener == null) {
                        return;
                    }
                    stateListener.onLoading();
                    if (id == null) {
                        stateListener.onError(ErrorReason.NOT_PLAYABLE);
                    } else {
                        stateListener.onLoaded(id);
                    }
                }
            });
        }

        @Override
        public void play() {
            if (videoId == null) {
                return;
            }
            handler.removeCallbacks(videoEnded);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                }
            });
            handler.postDelayed(videoEnded, VIDEO_LENGTH_MILLIS);
        }

        @Override
        public void setPlayerStateChangeListener(final PlayerStateChangeListener pListener) {
            stateListener = pListener;
        }

        @Override
        public void addFullscreenControlFlag(final int pFlag) {
            fullscreenControlFlags |= pFlag;
        }

        @Override
        public int getFullscreenControlFlags() {
            return fullscreenControlFlags;
        }

        @Override
        public void setFullscreenControlFlags(final int pFlags) {
            fullscreenControlFlags = pFlags;
        }

        @Override
        public void setFullscreen(final boolean pFullscreen) {
            if ((fullscreenControlFlags & 2) != 0) {
                Window window = ((Activity) getContext()).getWindow();
                if (pFullscreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }
}
