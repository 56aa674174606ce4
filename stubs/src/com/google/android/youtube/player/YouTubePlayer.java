/*
 * Stand-in for the YouTubePlayer interface of the YouTube Android Player API (not served by any
 * registry here), with only the members YoutubeActivity and YouTubeFailureRecoveryActivity use.
 * YouTubePlayerView provides the implementation.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void cueVideo(String pVideoId);

    void play();

    void setPlayerStateChangeListener(PlayerStateChangeListener pListener);

    void addFullscreenControlFlag(int pFlag);

    int getFullscreenControlFlags();

    void setFullscreenControlFlags(int pFlags);

    void setFullscreen(boolean pFullscreen);

    /** Something that can start a player, such as YouTubePlayerView. */
    interface Provider {
        void initialize(String pDeveloperKey, OnInitializedListener pListener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider pProvider, YouTubePlayer pPlayer, boolean pWasRestored);

        void onInitializationFailure(Provider pProvider, YouTubeInitializationResult pResult);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String pVideoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason pReason);
    }

    enum ErrorReason {
        /** The video id is empty. */
        NOT_PLAYABLE
    }
}
