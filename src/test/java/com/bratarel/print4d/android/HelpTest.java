/*
 * Checks the help screen opened from the options menu: that it starts once, loads its asset page
 * and shows the right action button and tab states, that its tabs switch, and that Help starts it
 * again once its result has come back to DisplayActivity.
 */
package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.HelpAndBookmarksActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Read help: menu Help opens the help tab, whose WebView loads the app's help page; the tabs
 * switch between help and bookmarks, and Help chosen again while the screen is open starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void helpTabShowsHelpPage() throws Exception {
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        // Help is selected twice before any result comes back. Only one HelpAndBookmarksActivity
        // may start, which the null check after it confirms.
        display.onOptionsItemSelected(new RoboMenuItem(R.id.help));
        display.onOptionsItemSelected(new RoboMenuItem(R.id.help));
        HelpAndBookmarksActivity help = AppTestSupport.startedActivity(display, HelpAndBookmarksActivity.class);
        assertNull(shadowOf(display).getNextStartedActivity());

        WebView webView = help.findViewById(R.id.helpWebView);
        // The page comes from the app's assets, and the asset's help.html must hold the Help
        // heading.
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = help.getAssets().open("help.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Help</h1>"));
        }
        // On the help tab the action button is gone, and the help tab itself is disabled because
        // it is the current tab.
        assertEquals(View.GONE, help.getActionButton().getVisibility());
        assertFalse(help.findViewById(R.id.helpTab).isEnabled());

        help.findViewById(R.id.bookmarksTab).performClick();
        // Switching tabs replaces the content, so the test waits until the new tab's view exists.
        AppTestSupport.waitFor("the bookmarks tab", () -> help.findViewById(R.id.no_bookmarks_layout) != null);
        assertEquals(View.VISIBLE, help.getActionButton().getVisibility());
        help.findViewById(R.id.helpTab).performClick();
        AppTestSupport.waitFor("the help tab", () -> help.findViewById(R.id.helpWebView) != null);
        assertEquals(View.GONE, help.getActionButton().getVisibility());

        help.onBackPressed();
        // Hands the help screen's result back to DisplayActivity as the system would after it
        // finishes.
        shadowOf(display).receiveResult(new Intent(display, HelpAndBookmarksActivity.class), shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        display.onOptionsItemSelected(new RoboMenuItem(R.id.help));
        // After that result, choosing Help again starts the screen once more.
        AppTestSupport.startedActivity(display, HelpAndBookmarksActivity.class);
    }
}
