/*
 * Robolectric tests with native graphics that start the launcher screen. The first test runs
 * BackendServer, waits for the asset screen and checks its title and bottom-bar labels. The second
 * test runs without a backend, waits for the error view and checks that retry restarts the
 * launcher screen. Each screen reached is printed with its visible texts and saved as a PNG.
 */
package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Start the app: the launcher screen logs in to the backend, loads the start asset's channel and
 * opens the asset screen with its title and one tab per layer group. Also the README's start command:
 * it prints what each screen shows and writes a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Stopping the backend after every test means each test starts without one unless it starts it
     * itself.
     */
    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void startShowsStartAssetWithItsTabs() throws Exception {
        AppTestSupport.startBackend();
        // setup drives the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        report(main, "1-main");
        // This blocks until MainActivity has started the asset screen, then builds that screen
        // from the intent it received.
        DisplayActivity display = AppTestSupport.startedActivity(main, DisplayActivity.class);
        report(display, "2-display");

        assertEquals("Summer Festival Guide", ((TextView) display.findViewById(R.id.title)).getText().toString());
        ViewGroup bottomBar = display.findViewById(R.id.bottomBar);
        List<String> tabs = new ArrayList<>();
        // A tab may contain several text views; only visible ones are collected, in layout order.
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            tabs.addAll(AppTestSupport.visibleTexts(bottomBar.getChildAt(i)));
        }
        // The comparison is by order, so the tabs must appear as news, gallery, contact, calendar,
        // promo.
        assertEquals(List.of(display.getString(R.string.title_news), display.getString(R.string.title_gallery),
                display.getString(R.string.title_contact), display.getString(R.string.title_calendar),
                display.getString(R.string.title_promo)), tabs);
    }

    @Test
    public void backendDownShowsNetworkErrorAndRetryStartsAgain() throws Exception {
        // No backend is started here, so the app's requests to the backend port fail.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View error = main.findViewById(R.id.view_network_error);
        // The error view appears only after background work, so the main looper is run for up to
        // 10 s until it shows.
        AppTestSupport.waitFor("the network error view", () -> error.getVisibility() == View.VISIBLE);
        report(main, "1-main-backend-down");

        main.findViewById(R.id.button_retry).performClick();
        // Retry closes the current launcher screen and starts a fresh MainActivity, which is the
        // next activity it started.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * This prints a line such as "[MainActivity] [texts...] -> target/screens/1-main.png".
     */
    private static void report(android.app.Activity pActivity, String pName) throws Exception {
        System.out.println("[" + pActivity.getClass().getSimpleName() + "] " + AppTestSupport.visibleTexts(pActivity.getWindow().getDecorView())
                + " -> " + AppTestSupport.saveScreen(pActivity, pName));
    }
}
