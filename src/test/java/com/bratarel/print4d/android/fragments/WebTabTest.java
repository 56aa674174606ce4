/*
 * setUp starts the backend and opens asset a2's DisplayActivity before each test, and tearDown
 * stops the backend. A tab is opened by clicking the first child of a bottom-bar slot; the
 * WebView's shadow then exposes its last loaded URL, WebViewClient, script bridge, download
 * listener and chrome client, which the tests call directly. links fetches the page HTML from the
 * running backend and maps link text to absolute URLs, so the tests follow the backend's own
 * links. click asserts that shouldOverrideUrlLoading returns true, so every followed URL must be
 * handled by the app.
 */
package com.bratarel.print4d.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.bratarel.print4d.android.AppTestSupport;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.ScannerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Use a web tab: asset a2's tiles tab (the backend's page of the layer) and full-screen tab (its
 * own URL). The WebView runs no pages here, so the test does what it would: hands the page's links
 * to the WebViewClient, calls the page's JavaScript bridge on another thread, starts downloads and
 * asks for a file.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabTest {

    private DisplayActivity display;
    private String backend;

    @Before
    public void setUp() throws Exception {
        // The backend must run before its URL is read and before the app is driven to asset a2.
        AppTestSupport.startBackend();
        backend = AppTestSupport.backendUrl();
        display = AppTestSupport.startAppToAsset("a2");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void tabsLoadTheirPagesWithTheSessionAndLinksOpenLayersOrAssets() throws Exception {
        // Tab index 2 shows the full-screen layer's URL and index 1 the tiles page, as the
        // assertions confirm.
        WebView web = openTab(2);
        assertLoadedWithSession(web, backend + "layers/a2/fullscreen1");

        web = openTab(1);
        String page = backend + "layers/a2/tiles1";
        assertLoadedWithSession(web, page);
        Map<String, String> links = links(page);

        // a wrong layer id opens nothing; a plain link loads in place, the session only for the backend's host
        click(web, page + "?layerid=nosuchlayer");
        // An unknown layer id leaves the last loaded URL on the page and the title on the asset's.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals("Summer Food Market", title());
        click(web, backend + "imprint");
        assertLoadedWithSession(web, backend + "imprint");
        String otherHost = backend.replace("127.0.0.1", "localhost") + "imprint";
        click(web, otherHost);
        assertEquals(otherHost, shadowOf(web).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(otherHost));

        click(web, links.get("Welcome to the Summer Festival"));
        assertEquals("Welcome to the Summer Festival", title());
        TextView headline = display.findViewById(R.id.headline);
        // The info screen appears asynchronously, so the headline is polled before it is read.
        AppTestSupport.waitFor("the layer's info screen", () -> headline.isShown());
        assertEquals("Welcome to the Summer Festival", headline.getText().toString());

        display.onBackPressed();
        // The WebView is looked up again after going back, and the link to another asset starts a
        // new DisplayActivity.
        click(display.findViewById(R.id.webView), links.get("Summer Festival Guide"));
        DisplayActivity other = AppTestSupport.startedActivity(display, DisplayActivity.class);
        assertEquals("Summer Festival Guide", ((TextView) other.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void pageCommandsSetTheTitleShowActionsAndScan() throws Exception {
        WebView web = openTab(1);
        Map<String, String> links = links(backend + "layers/a2/tiles1");
        click(web, links.get("Set title"));
        assertEquals("Tips", title());

        // through the page's script bridge, called as the WebView does: on its own thread
        Object bridge = shadowOf(web).getJavascriptInterface("bratarel");
        Method execute = bridge.getClass().getMethod("execute", String.class);
        // execute must carry @JavascriptInterface; without it, WebView on Android 4.2 and later
        // does not expose the method to pages.
        assertTrue(execute.isAnnotationPresent(JavascriptInterface.class));
        // A call action whose only contact detail reads "call us"; the next assertion requires
        // that no dialog results from it.
        String noPhone = "{\"t\":\"contact\",\"a\":[\"call\"],\"l\":{\"id\":\"x\",\"contact\":{\"details\":[{\"type\":1,\"detail\":\"call us\"}]}}}";
        fromPage(execute, bridge, "bratarel://actionsheet?data=" + URLEncoder.encode(noPhone, "UTF-8"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fromPage(execute, bridge, links.get("Contact"));
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        // The order of these items matters, because clickOnItem(1) below must pick the second
        // number and dial it with its spaces kept.
        assertArrayEquals(new CharSequence[]{"030/1234567", "+49 170 1234567", "press@festival.example",
                "Show on map", "Add to address book", "Open website", "Cancel"}, shadowOf(actions).getItems());
        shadowOf(actions).clickOnItem(1);
        Intent call = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+49 170 1234567", call.getDataString());

        // Granting the camera permission first lets Scan start the scanner directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(web, links.get("Scan"));
        Intent scanner = shadowOf(display).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(display).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("asset_id", "a1"));
        // The scanned asset id is handed back to the page as a javascript: call on the same
        // WebView.
        assertEquals("javascript:scanned('a1')", shadowOf(web).getLastLoadedUrl());

        click(web, links.get("Pages"));
        TextView title = display.findViewById(R.id.title);
        // The drop-down title is set asynchronously, so it is polled before the title is clicked.
        AppTestSupport.waitFor("the title drop-down", () -> "Summer Festival".equals(title.getText().toString()));
        title.performClick();
        AlertDialog pages = ShadowAlertDialog.getLatestAlertDialog();
        // The drop-down lists the pages by their text plus Cancel; item 0 then opens that asset in
        // a new DisplayActivity.
        assertArrayEquals(new CharSequence[]{"Summer Festival Guide", "Summer Food Market", "Cancel"}, shadowOf(pages).getItems());
        shadowOf(pages).clickOnItem(0);
        DisplayActivity other = AppTestSupport.startedActivity(display, DisplayActivity.class);
        assertEquals("Summer Festival Guide", ((TextView) other.findViewById(R.id.title)).getText().toString());

        // a website layer's page scans too; the WebView decodes a javascript: URL before it runs it
        click(web, links.get("Festival Website"));
        // A website layer shows its own WebView inside a WebviewFragment, not the tab's.
        WebView site = AppTestSupport.shownFragment(display, WebviewFragment.class).getView().findViewById(R.id.webView);
        click(site, "bratarel://scan?callback=" + URLEncoder.encode("scanned(_{assetId}_)", "UTF-8"));
        shadowOf(display).receiveResult(shadowOf(display).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("asset_id", "50%"));
        // The id 50% is sent as 50%25, because WebView percent-decodes a javascript: URL before
        // running it, so the page receives '50%'.
        assertEquals("javascript:scanned('50%25')", shadowOf(site).getLastLoadedUrl());
    }

    @Test
    public void downloadsOpenThroughTheFileProviderAndFilesCanBeChosen() throws Exception {
        WebView web = openTab(1);
        shadowOf(web).getDownloadListener().onDownloadStart(backend + "images/missing.png", "", "", "image/png", 0);
        // The download runs off the main thread, so the error toast is polled; afterwards no
        // viewer may have been started.
        AppTestSupport.waitFor("the download error", () -> "Download error.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(display).getNextStartedActivity());

        // The query and fragment must not reach the file name: the file is saved as
        // downloads/banner.png.
        shadowOf(web).getDownloadListener().onDownloadStart(backend + "images/banner.png?size=full#top", "", "", "image/png", 0);
        Intent[] view = new Intent[1];
        AppTestSupport.waitFor("the downloaded file's viewer", () -> (view[0] = shadowOf(display).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("content://com.bratarel.print4d.android.fileprovider/downloads/banner.png", view[0].getDataString());
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File downloads = new File(display.getFilesDir(), "downloads");
        // Equal lengths show the whole file served by the backend was written.
        assertEquals(new File("stubs/backend/data/images/banner.png").length(), new File(downloads, "banner.png").length());
        shadowOf(display).receiveResult(view[0], Activity.RESULT_CANCELED, null);
        // Once the viewer returns, even when cancelled, the downloads folder is empty and the
        // screen stays open.
        assertEquals(0, downloads.list().length);
        assertFalse(display.isFinishing());

        List<Object> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        Uri photo = Uri.parse("content://media/external/images/7");
        for (Uri answer : new Uri[]{photo, null}) {
            // true tells the WebView that the app handles the chooser; the null parameters are
            // accepted.
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
            Intent chooser = shadowOf(display).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            shadowOf(display).receiveResult(chooser, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(answer));
        }
        // Two calls for two choosers show that the callback is answered on cancel too: once with
        // the picked Uri and once with null.
        assertEquals(2, chosen.size());
        assertArrayEquals(new Uri[]{photo}, (Uri[]) chosen.get(0));
        assertNull(chosen.get(1));
    }

    /** Taps the tab button at the index and returns the WebView it shows. */
    private WebView openTab(int pIndex) {
        // Each bottom-bar slot is a container whose first child is the clickable button.
        ViewGroup bottomBar = display.findViewById(R.id.bottomBar);
        ((ViewGroup) bottomBar.getChildAt(pIndex)).getChildAt(0).performClick();
        // Returns whichever view currently has the webView id, that is, the tab just shown.
        return display.findViewById(R.id.webView);
    }

    /** Calls the page's script bridge on a thread of its own, as the WebView does, and lets the app answer. */
    private static void fromPage(Method pExecute, Object pBridge, String pUrl) throws Exception {
        Thread page = new Thread(() -> {
            try {
                pExecute.invoke(pBridge, pUrl);
            } catch (ReflectiveOperationException e) {
                // The Runnable cannot throw checked exceptions, so reflection errors are wrapped;
                // an exception on this thread goes to its uncaught handler and does not fail the
                // test by itself.
                throw new IllegalStateException(e);
            }
        });
        page.start();
        // join ensures execute has returned before the test continues; the following waitFor's
        // condition is true from the start, so it ends at its first check.
        page.join();
        AppTestSupport.waitFor("the page's command", () -> true);
    }

    private void assertLoadedWithSession(WebView pWeb, String pUrl) {
        assertEquals(pUrl, shadowOf(pWeb).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(pUrl);
        // The cookie string must be exactly session=<value>, so any other cookie on that URL fails
        // the check.
        assertEquals("session=" + Print4DManager.getCookie().getValue(), cookie);
    }

    /** What the WebView does when the page follows a link. */
    private static void click(WebView pWeb, String pUrl) {
        // Requires the app to handle the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(pWeb).getWebViewClient().shouldOverrideUrlLoading(pWeb, pUrl));
    }

    private String title() {
        return ((TextView) display.findViewById(R.id.title)).getText().toString();
    }

    /** The links of the page the backend serves, by their text, as absolute URLs. */
    private static Map<String, String> links(String pPage) throws Exception {
        String html;
        try (InputStream in = new URL(pPage).openStream()) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        Map<String, String> links = new HashMap<>();
        // Matches only anchors written exactly as <a href="...">text</a>, with double quotes and
        // no other attributes or nested tags.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
        while (link.find()) {
            String href = link.group(1).replace("&amp;", "&");
            // &amp; is unescaped, and a relative href like ?layerid=x becomes the page URL plus
            // that query; duplicate link texts keep the last one found.
            links.put(link.group(2), href.startsWith("?") ? pPage + href : href);
        }
        return links;
    }
}
