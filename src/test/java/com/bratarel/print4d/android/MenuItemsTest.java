/*
 * Checks three options menu items of DisplayActivity against a running backend. The info video
 * starts an intent whose target depends on whether a YouTube player is installed. The start page
 * item's result is passed by hand from a nested DisplayActivity through its parent to
 * MainActivity. The imprint item's title is looked up in the application.properties asset. Results
 * are fed with receiveResult in the order the back stack would return them.
 */
package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.MainActivity;
import com.bratarel.print4d.android.activity.YoutubeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.util.Properties;

/**
 * The other menu items: the info video (YoutubeActivity when a player app resolves, else the
 * browser), the start page (back to MainActivity, which loads the start asset) and an item whose
 * title is a key of application.properties (Imprint: its http URL in a web sub-screen).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuItemsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void infoVideoOpensPlayerOrBrowser() {
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        // Without a YouTube app, the item opens the embed URL through ACTION_VIEW.
        display.onOptionsItemSelected(new RoboMenuItem(R.id.infovideo));
        Intent browser = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.youtube.com/embed/M7lc1UVf-VE", browser.getDataString());

        AppTestSupport.installYoutubeApp();
        display.onOptionsItemSelected(new RoboMenuItem(R.id.infovideo));
        Intent youtube = shadowOf(display).getNextStartedActivity();
        assertEquals(YoutubeActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("M7lc1UVf-VE", youtube.getStringExtra("videoId"));
    }

    @Test
    public void startPageReturnsToMainWhichLoadsStartAsset() {
        // MainActivity starts and opens a DisplayActivity for the start asset, a1.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DisplayActivity a1 = AppTestSupport.startedActivity(main, DisplayActivity.class);
        // A push notification for a3 opens a second DisplayActivity on top of a1.
        a1.showAssetFromPushNotification("a3", null);
        DisplayActivity a3 = AppTestSupport.startedActivity(a1, DisplayActivity.class);
        assertEquals("Museum Night", title(a3));

        // Start page finishes a3 with result code 1 and names a1 under "main load asset" in the
        // result intent.
        a3.onOptionsItemSelected(new RoboMenuItem(R.id.startpage));
        assertTrue(a3.isFinishing());
        assertEquals(1, shadowOf(a3).getResultCode());
        assertEquals("a1", shadowOf(a3).getResultIntent().getStringExtra("main load asset"));
        // a1 hands the result on to MainActivity, which opens the start asset again.
        shadowOf(a1).receiveResult(new Intent(a1, DisplayActivity.class), 1, shadowOf(a3).getResultIntent());
        assertTrue(a1.isFinishing());
        // MainActivity receives a1's result and opens a fresh DisplayActivity titled with the
        // start asset's name.
        shadowOf(main).receiveResult(new Intent(main, DisplayActivity.class), 1, shadowOf(a1).getResultIntent());
        assertEquals("Summer Festival Guide", title(AppTestSupport.startedActivity(main, DisplayActivity.class)));
    }

    @Test
    public void imprintOpensItsUrlInWebSubScreen() throws Exception {
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        Toolbar toolbar = display.findViewById(R.id.toolbar);
        // The item is taken from the inflated toolbar menu so that it carries its real title; true
        // marks it as handled.
        assertTrue(display.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.imprint)));
        assertEquals("Imprint", title(display));
        WebView webView = display.findViewById(R.id.webView);
        Properties settings = new Properties();
        try (InputStream in = display.getAssets().open("application.properties")) {
            settings.load(in);
        }
        // The loaded URL must equal the property's value, so the test follows whatever the asset
        // file holds.
        assertEquals(settings.getProperty("Imprint"), shadowOf(webView).getLastLoadedUrl());

        // A title that is no key of the settings does nothing.
        RoboMenuItem unknown = new RoboMenuItem(12345);
        // An id outside the menu with a title missing from the settings returns false, marking it
        // unhandled; the title and the started activities stay as they were.
        unknown.setTitle("Unknown");
        assertFalse(display.onOptionsItemSelected(unknown));
        assertEquals("Imprint", title(display));
        assertNull(shadowOf(display).getNextStartedActivity());
    }

    /**
     * Reads the activity's title text, which the tests compare with asset and screen names.
     */
    private static String title(DisplayActivity pDisplay) {
        return ((TextView) pDisplay.findViewById(R.id.title)).getText().toString();
    }
}
