package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.YoutubeActivity;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Watch a YouTube video: with a YouTube app on the device the gallery's YouTube page (and the
 * menu's info video) open the player screen, which cues and plays the id, goes full screen in
 * landscape and back to the asset screen at the end; without that app the page opens in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void playsFullScreenInLandscapeAndGoesBackAtTheEnd() throws Exception {
        AppTestSupport.startBackend();
        DisplayActivity display = AppTestSupport.startAppToDisplay();

        // No YouTube app: the page's video opens in the browser.
        AppTestSupport.tapGalleryPage(display, "Festival Video");
        Intent browser = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.youtube.com/embed/M7lc1UVf-VE", browser.getDataString());

        AppTestSupport.installYoutubeApp();

        AppTestSupport.tapGalleryPage(display, "Festival Video");
        play(display, "M7lc1UVf-VE");
        display.onOptionsItemSelected(new RoboMenuItem(R.id.infovideo));
        play(display, "M7lc1UVf-VE");
    }

    /** Takes the player screen display started for the id, turns the device and lets the video run to its end. */
    private static void play(DisplayActivity pDisplay, String pVideoId) throws Exception {
        Intent started = shadowOf(pDisplay).getNextStartedActivity();
        assertEquals(pVideoId, started.getStringExtra("videoId"));
        ActivityController<YoutubeActivity> controller = Robolectric.buildActivity(YoutubeActivity.class, started).setup();
        YoutubeActivity player = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isFullscreen(player));

        Configuration landscape = new Configuration(player.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertTrue(isFullscreen(player));
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertFalse(isFullscreen(player));
        assertEquals("portrait lays the player out itself (4)", 1 | 2 | 4 | 8, fullscreenControlFlags(player));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YouTubePlayerView.VIDEO_LENGTH_MILLIS - 1000));
        assertFalse(player.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, shadowOf(player).getResultCode());
        AppTestSupport.returnResult(player, pDisplay);
        assertEquals(View.VISIBLE, pDisplay.findViewById(R.id.contentLayout).getVisibility());
    }

    private static int fullscreenControlFlags(YoutubeActivity pPlayer) throws ReflectiveOperationException {
        Field player = YoutubeActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        return ((YouTubePlayer) player.get(pPlayer)).getFullscreenControlFlags();
    }

    private static boolean isFullscreen(YoutubeActivity pPlayer) {
        return (pPlayer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
