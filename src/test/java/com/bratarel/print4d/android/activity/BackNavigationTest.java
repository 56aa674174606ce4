package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bratarel.print4d.android.AppTestSupport;
import com.bratarel.print4d.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/**
 * Go back: on asset a2's web tabs a layer opens as a sub-screen; the back key returns to the
 * tab's page with the title that page had set (its own title, its drop-down, or none: the asset's),
 * and at the tab's root closes the asset screen with result 1, "done" and the asset.
 */
@RunWith(RobolectricTestRunner.class)
public class BackNavigationTest {

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void backLeavesSubScreenWithParentTitleThenTheAsset() throws Exception {
        AppTestSupport.startBackend();
        DisplayActivity display = AppTestSupport.startAppToAsset("a2");
        TextView title = display.findViewById(R.id.title);
        String tiles = AppTestSupport.backendUrl() + "layers/a2/tiles1";

        // the map tab's page sets nothing: back shows the asset's title
        openLayerFromTab(display, 2, null, "event1");
        assertEquals("Food Market Day", title.getText().toString());
        display.onBackPressed();
        assertEquals("Summer Food Market", title.getText().toString());

        openLayerFromTab(display, 1, "bratarel://settitle?title=Tips", "info1");
        assertEquals("Welcome to the Summer Festival", title.getText().toString());
        display.onBackPressed();
        assertEquals("Tips", title.getText().toString());
        assertEquals(tiles, shadowOf((WebView) display.findViewById(R.id.webView)).getLastLoadedUrl());

        String pages = "{\"t\":\"Festival pages\",\"i\":[{\"t\":\"Guide\",\"a\":\"a1\"}]}";
        openLayerFromTab(display, 1, "bratarel://settopnavigationitems?data=" + URLEncoder.encode(pages, "UTF-8"), "image1");
        assertEquals("Festival Stage", title.getText().toString());
        assertFalse(title.isClickable());
        display.onBackPressed();
        AppTestSupport.waitFor("the page's title drop-down", () -> "Festival pages".equals(title.getText().toString()));
        assertTrue(title.isClickable());
        assertNotNull(title.getCompoundDrawables()[3]);

        assertFalse(display.isFinishing());
        display.onBackPressed();
        assertTrue(display.isFinishing());
        assertEquals(1, shadowOf(display).getResultCode());
        Intent result = shadowOf(display).getResultIntent();
        assertEquals("done", result.getStringExtra("action"));
        assertEquals("a2", result.getStringExtra("selected asset"));
        assertNull(result.getStringExtra("main load asset"));
    }

    /** Taps the tab, lets its page send the command, if any, then follows a link to the layer. */
    private static void openLayerFromTab(DisplayActivity pDisplay, int pTab, String pCommand, String pLayerId) {
        ViewGroup bottomBar = pDisplay.findViewById(R.id.bottomBar);
        ((ViewGroup) bottomBar.getChildAt(pTab)).getChildAt(0).performClick();
        WebView web = pDisplay.findViewById(R.id.webView);
        if (pCommand != null) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pCommand);
        }
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl() + "?layerid=" + pLayerId);
    }
}
