package com.bratarel.print4d.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.MainActivity;
import com.bratarel.print4d.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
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
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/assets/application.properties")) {
            settings.load(in);
        }
        BackendServer.start(new URL(settings.getProperty("backend_url")).getPort());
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
    // --- tests-3: bookmark state on the backend and in the local database ---

    /** The app user's bookmarks on the backend stand-in as sorted "assetId:notify", read with the app's session. */
    public static List<String> backendBookmarks() {
        try (FileInputStream in = new FileInputStream("src/main/assets/application.properties")) {
            Properties settings = new Properties();
            settings.load(in);
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(settings.getProperty("backend_url") + "me/bookmarks").openConnection();
            java.net.HttpCookie cookie = com.bratarel.print4d.android.Print4DManager.getCookie();
            connection.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            org.json.JSONArray list = new org.json.JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8")).getJSONArray("bookmarks");
            List<String> result = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                result.add(list.getJSONObject(i).getString("assetId") + ":" + list.getJSONObject(i).getBoolean("notify"));
            }
            java.util.Collections.sort(result);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bookmarks of the local database in the given order, as "assetId:push" (push true or false). */
    public static List<String> localBookmarks(com.bratarel.print4d.android.data.Bookmark.SortType pSort) {
        List<String> result = new ArrayList<>();
        for (com.bratarel.print4d.android.data.Bookmark b : new com.bratarel.print4d.android.util.DatabaseHelper(
                org.robolectric.RuntimeEnvironment.getApplication()).getBookmarks(pSort)) {
            result.add(b.getAssetId() + ":" + b.isPushEnabled());
        }
        return result;
    }
}
