/*
 * Walks the gallery's four pager pages in order. On each page it waits for the content, collects
 * the visible texts and, for the image and video pages, checks the loaded bitmap, the VideoPlayer
 * intent and the served clip. Pages are advanced by tapping the right edge of the circle indicator
 * through tapAt, which also idles the main looper and draws frames so the pager's scroll finishes.
 * After the loop, the kept page views are reused to tap the web page and the YouTube preview,
 * before and after a player app is installed. setUp and tearDown start and stop the backend and
 * swap the default ProxySelector.
 */
package com.bratarel.print4d.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.VideoPlayer;
import com.bratarel.print4d.android.activity.YoutubeActivity;
import com.bratarel.print4d.android.fragments.GalerieFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Browse the gallery: the Gallery tab pages through the start asset's image, video, web and
 * YouTube layers with the circle indicator; the video opens VideoPlayer, the web page loads in
 * place, YouTube opens the browser while no player app is installed and YoutubeActivity once one is.
 * Requests for outside servers (the YouTube thumbnail) are noted, not sent out.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTabTest {

    /**
     * Selector that noteOutsideRequests replaced; tearDown restores it.
     */
    private ProxySelector deviceProxies;
    /**
     * Synchronized because the thumbnail request may be noted on another thread.
     */
    private final List<String> outsideRequests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        deviceProxies = AppTestSupport.noteOutsideRequests(outsideRequests);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(deviceProxies);
        AppTestSupport.stopBackend();
    }

    @Test
    public void galleryPagesOpenTheirMedia() throws Exception {
        // Base URL of the backend; the paths below are appended to it directly.
        String base = AppTestSupport.backendUrl();
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        AppTestSupport.tapTab(display, R.string.title_gallery);
        Fragment gallery = AppTestSupport.shownFragment(display, GalerieFragment.class);
        ViewPager pager = display.findViewById(R.id.pager);
        View indicator = display.findViewById(R.id.indicator);

        List<List<String>> pages = new ArrayList<>();
        // Each page's view is kept for the taps after the loop.
        View[] views = new View[4];
        for (int i = 0; i < 4; i++) {
            final int position = i;
            // A page counts as ready when the pager is on it, the fragment has a view for it and
            // that view's content is visible. Checking getCurrentItem also confirms that the
            // previous indicator tap moved the pager by exactly one page.
            AppTestSupport.waitFor("gallery page " + i, () -> pager.getCurrentItem() == position
                    && AppTestSupport.pagerPage(gallery, position) != null
                    && AppTestSupport.pagerPage(gallery, position).findViewById(R.id.content).getVisibility() == View.VISIBLE);
            views[i] = AppTestSupport.pagerPage(gallery, i);
            pages.add(AppTestSupport.visibleTexts(views[i]));
            if (i == 0) {
                ImageView image = views[0].findViewById(R.id.imagePreview);
                // Page 0 is the image layer, and its preview must hold a bitmap loaded from the
                // backend.
                assertNotNull("image loaded from the backend", ((BitmapDrawable) image.getDrawable()).getBitmap());
            }
            if (i == 1) {
                // Tapping the video preview starts VideoPlayer for a result, with the clip's
                // backend URL as the path extra.
                AppTestSupport.touchUp(views[1].findViewById(R.id.imagePreview));
                ShadowActivity.IntentForResult video = shadowOf(display).getNextStartedActivityForResult();
                assertEquals(VideoPlayer.class.getName(), video.intent.getComponent().getClassName());
                assertEquals(DisplayActivity.SHOW_STREAMING_VIDEO, video.requestCode);
                assertEquals(base + "media/trailer.mp4", video.intent.getStringExtra("path"));
                // Fetches the clip directly to check that the backend serves it as video/mp4 with
                // the same bytes as the stub file.
                HttpURLConnection clip = (HttpURLConnection) new URL(base + "media/trailer.mp4").openConnection();
                assertEquals("video/mp4", clip.getContentType());
                try (InputStream in = clip.getInputStream()) {
                    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/media/trailer.mp4")), in.readAllBytes());
                }
            }
            // the circle indicator: a tap right of its middle turns to the next page
            tapAt(indicator, indicator.getWidth() - 1);
        }
        // There are four pages and four taps: the tap made on page 3 leaves the pager on that last
        // page.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(List.of(List.of("Festival Stage", "The main stage at night."),
                List.of("Festival Trailer", "One minute of last year's festival."),
                List.of("Festival Website", "Programme and tickets.", base + "layers/a1/website1"),
                List.of("Festival Video", "Highlights on YouTube.")), pages);
        // The YouTube thumbnail is the only outside request; the other pages' media come from the
        // backend.
        assertEquals(List.of("http://img.youtube.com/vi/M7lc1UVf-VE/0.jpg"), outsideRequests);

        // the web page loads in place
        AppTestSupport.touchUp(views[2].findViewById(R.id.webUrlLayout));
        WebView web = views[2].findViewById(R.id.contentWebView);
        // After the tap, the page's WebView is visible and has loaded the layer's backend URL.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(base + "layers/a1/website1", shadowOf(web).getLastLoadedUrl());

        // YouTube without a player app: the embed page in the browser
        View youtubePreview = views[3].findViewById(R.id.imagePreview);
        AppTestSupport.touchUp(youtubePreview);
        // With no app that handles YouTube, the preview opens the embed URL through ACTION_VIEW.
        Intent browser = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.youtube.com/embed/M7lc1UVf-VE", browser.getDataString());

        // with a YouTube app installed: YoutubeActivity plays the id
        AppTestSupport.installYoutubeApp();
        AppTestSupport.touchUp(youtubePreview);
        ShadowActivity.IntentForResult player = shadowOf(display).getNextStartedActivityForResult();
        assertEquals(YoutubeActivity.class.getName(), player.intent.getComponent().getClassName());
        assertEquals(DisplayActivity.SHOW_YOUTUBE_VIDEO, player.requestCode);
        assertEquals("M7lc1UVf-VE", player.intent.getStringExtra("videoId"));
    }

    /**
     * Sends a down and an up 50 ms apart at x = pX, y = 1. Both share one position, so the pair
     * reads as a tap, not a drag.
     */
    private static void tapAt(View pView, float pX) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pX, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pX, 1, 0);
        pView.dispatchTouchEvent(down);
        pView.dispatchTouchEvent(up);
        // The events are returned to their pool once dispatched.
        down.recycle();
        up.recycle();
        // the pager scrolls as frames are drawn: a second on, two frames end its scroll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 2; i++) {
            // A 1x1 bitmap is enough, since drawing the view tree needs only a canvas, not a
            // visible surface.
            pView.getRootView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }
}
