package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.VideoPlayer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Watch a video: the gallery's video page opens the player on the video's path; after a pause
 * it goes on 2 s before the point where it stopped (from the start of short stretches as they were);
 * a video it cannot play goes back with its path, which the asset screen hands to an outside viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void playsResumesEarlierAndHandsAnUnplayableVideoOn() throws Exception {
        AppTestSupport.startBackend();
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        AppTestSupport.tapGalleryPage(display, "Festival Trailer");
        Intent started = shadowOf(display).getNextStartedActivity();
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, started).setup();
        VideoView view = controller.get().findViewById(R.id.videoview);
        ShadowVideoView video = shadowOf(view);
        String path = video.getVideoPath();
        assertEquals(videoUrl(), path);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Played to 5 s, paused: it goes on at 3 s. Paused at 1.5 s: it goes on there.
        int[][] stopAndResume = {{5000, 3000}, {1500, 1500}};
        for (int[] positions : stopAndResume) {
            view.seekTo(positions[0]);
            controller.pause();
            assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
            controller.resume();
            assertEquals(positions[1], view.getCurrentPosition());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        }

        // The backend does not serve this video: the player reports an error.
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(VideoPlayer.VIDEO_RESULT_ERROR, shadowOf(controller.get()).getResultCode());
        AppTestSupport.returnResult(controller.get(), display);
        Intent viewer = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/*", viewer.getType());
        assertEquals(path, viewer.getDataString());
    }

    /** The URL of the layer video1 as the backend serves it. */
    private static String videoUrl() throws Exception {
        JSONArray layers = AppTestSupport.backendGet("channels/asset/a1").getJSONArray("layers");
        for (int i = 0; i < layers.length(); i++) {
            if ("video1".equals(layers.getJSONObject(i).getString("id"))) {
                return layers.getJSONObject(i).getString("url");
            }
        }
        return null;
    }
}
