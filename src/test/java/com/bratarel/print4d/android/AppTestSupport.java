package com.bratarel.print4d.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.MainActivity;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.gcm.GCMService;
import com.bratarel.print4d.android.util.DatabaseHelper;
import com.bratarel.print4d.backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: the backend stand-in on the port of the app's settings, waiting for the
 * app's background work, starting the screens the app starts, and reading or saving what a screen
 * shows.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the backend stand-in afresh (no users, sessions or bookmarks) and clears shared state. */
    public static void startBackend() throws Exception {
        BackendServer.stop();
        BackendServer.start(new URL(backendUrl()).getPort());
        resetBookmarkManager();
    }

    public static void stopBackend() {
        BackendServer.stop();
        resetBookmarkManager();
    }

    /** The process-wide BookmarkManager keeps the context of the test that made it: drop it. */
    private static void resetBookmarkManager() {
        try {
            Class<?> provider = Class.forName("com.bratarel.print4d.android.webservices.manager.ManagerProvider");
            Field instanceField = provider.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Field managerField = provider.getDeclaredField("bookmarkManager");
            managerField.setAccessible(true);
            managerField.set(instanceField.get(null), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, letting background threads work, until the condition holds (10 s at most). */
    public static void waitFor(String pWhat, BooleanSupplier pCondition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pCondition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + pWhat);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until pFrom starts an activity of the given class, then builds and shows it with that intent. */
    public static <T extends Activity> T startedActivity(final Activity pFrom, Class<T> pClass) {
        final Intent[] started = new Intent[1];
        waitFor(pClass.getSimpleName() + " to start", () -> {
            Intent next = shadowOf(pFrom).getNextStartedActivity();
            while (next != null && !pClass.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                next = shadowOf(pFrom).getNextStartedActivity();
            }
            started[0] = next;
            return next != null;
        });
        ActivityController<T> controller = Robolectric.buildActivity(pClass, started[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Starts the app from its launcher screen against the backend stand-in and returns the asset screen. */
    public static DisplayActivity startAppToDisplay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return startedActivity(main, DisplayActivity.class);
    }

    /** The texts of all visible text views below pView, in layout order. */
    public static List<String> visibleTexts(View pView) {
        List<String> texts = new ArrayList<>();
        collectTexts(pView, texts);
        return texts;
    }

    private static void collectTexts(View pView, List<String> pTexts) {
        if (pView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
            pTexts.add(((TextView) pView).getText().toString());
        }
        if (pView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) pView;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), pTexts);
            }
        }
    }

    /** Draws the activity's window into target/screens/<name>.png (real pixels under GraphicsMode NATIVE). */
    public static File saveScreen(Activity pActivity, String pName) throws Exception {
        View root = pActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + pName + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the bottom-bar tab of the asset screen that carries the given label. */
    public static void tapTab(DisplayActivity pDisplay, String pLabel) {
        ViewGroup bottomBar = pDisplay.findViewById(R.id.bottomBar);
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            if (visibleTexts(bottomBar.getChildAt(i)).contains(pLabel)) {
                ((ViewGroup) bottomBar.getChildAt(i)).getChildAt(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no tab " + pLabel);
    }

    /** Opens the gallery tab and taps (touch released) the preview of the page with the given title. */
    public static void tapGalleryPage(DisplayActivity pDisplay, String pTitle) {
        tapTab(pDisplay, pDisplay.getString(R.string.title_gallery));
        ViewPager pager = pDisplay.findViewById(R.id.pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (pTitle.equals(((TextView) child.findViewById(R.id.title)).getText().toString())) {
                    touchUp(child.findViewById(R.id.imagePreview));
                    return;
                }
            }
        }
        fail("no gallery page " + pTitle);
    }

    /** Hands the result a finished screen set to the screen that started it, as the system does. */
    public static void returnResult(Activity pFinished, Activity pCaller) {
        assertTrue(pFinished.getClass().getSimpleName() + " finished", pFinished.isFinishing());
        shadowOf(pCaller).receiveResult(pFinished.getIntent(), shadowOf(pFinished).getResultCode(), shadowOf(pFinished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GET of a backend path with the app's session cookie, as JSON. */
    public static JSONObject backendGet(String pPath) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl() + pPath).openConnection();
        HttpCookie cookie = Print4DManager.getCookie();
        connection.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Lets the system deliver the queued broadcasts and runs each GCMService start they caused. */
    public static void runGcmService() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (GCMService.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildService(GCMService.class, next).create().get().onHandleIntent(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Starts the app as a tapped push notification for the asset does and returns that asset's screen. */
    public static DisplayActivity startAppToAsset(String pAssetId) {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("appMessage", "{\"assetId\":\"" + pAssetId + "\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        return startedActivity(main, DisplayActivity.class);
    }

    /** The backend_url of the app's settings, ending in a slash. */
    public static String backendUrl() throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/assets/application.properties")) {
            settings.load(in);
        }
        return settings.getProperty("backend_url");
    }

    /** The app user's bookmarks on the backend stand-in as sorted "assetId:notify", read with the app's session. */
    public static List<String> backendBookmarks() {
        List<String> result = new ArrayList<>();
        try {
            JSONArray list = backendGet("me/bookmarks").getJSONArray("bookmarks");
            for (int i = 0; i < list.length(); i++) {
                result.add(list.getJSONObject(i).getString("assetId") + ":" + list.getJSONObject(i).getBoolean("notify"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(result);
        return result;
    }

    /** The bookmarks of the local database in the given order, as "assetId:push" (push true or false). */
    public static List<String> localBookmarks(Bookmark.SortType pSort) {
        List<String> result = new ArrayList<>();
        for (Bookmark bookmark : new DatabaseHelper(RuntimeEnvironment.getApplication()).getBookmarks(pSort)) {
            result.add(bookmark.getAssetId() + ":" + bookmark.isPushEnabled());
        }
        return result;
    }

    /** Taps the bottom-bar tab labelled with the given string resource. */
    public static void tapTab(DisplayActivity pDisplay, int pLabelRes) {
        tapTab(pDisplay, pDisplay.getString(pLabelRes));
    }

    /** The view of page pPosition that the FragmentPagerAdapter of pParent's pager shows (null if not made). */
    public static View pagerPage(Fragment pParent, int pPosition) {
        Fragment page = pParent.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pPosition);
        return page == null ? null : page.getView();
    }

    /** A finger lifted on the view (the app's touch listeners act on ACTION_UP). */
    public static void touchUp(View pView) {
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
        pView.dispatchTouchEvent(up);
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a YouTube app on the device: one that answers the vnd.youtube: links the app looks for. */
    public static void installYoutubeApp() {
        ResolveInfo youtubeApp = new ResolveInfo();
        youtubeApp.activityInfo = new ActivityInfo();
        youtubeApp.activityInfo.packageName = "com.google.android.youtube";
        youtubeApp.activityInfo.name = "WatchActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:")), youtubeApp);
    }

    /** Waits until pActivity shows a fragment of that class and returns it (the last added, if several). */
    public static <T extends Fragment> T shownFragment(FragmentActivity pActivity, Class<T> pClass) {
        Fragment[] shown = new Fragment[1];
        waitFor(pClass.getSimpleName() + " to show", () -> {
            for (Fragment fragment : pActivity.getSupportFragmentManager().getFragments()) {
                if (pClass.isInstance(fragment) && fragment.getView() != null) {
                    shown[0] = fragment;
                }
            }
            return shown[0] != null;
        });
        return pClass.cast(shown[0]);
    }

    /**
     * Keeps the app off outside servers: notes the address of each request for one (with a map's
     * size as WxH) and hands it to the backend stand-in, which refuses it. Returns the selector to
     * restore.
     */
    public static ProxySelector noteOutsideRequests(List<String> pNoted) throws Exception {
        ProxySelector device = ProxySelector.getDefault();
        URL backend = new URL(backendUrl());
        Proxy toBackend = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(backend.getHost(), backend.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI pUri) {
                if (pUri.getHost().equals(backend.getHost())) {
                    return List.of(Proxy.NO_PROXY);
                }
                pNoted.add(pUri.toString().replaceAll("size=\\d+x\\d+", "size=WxH"));
                return List.of(toBackend);
            }

            @Override
            public void connectFailed(URI pUri, SocketAddress pAddress, IOException pError) {
            }
        });
        return device;
    }
}
