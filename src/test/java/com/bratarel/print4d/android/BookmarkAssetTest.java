package com.bratarel.print4d.android;

import static com.bratarel.print4d.android.AppTestSupport.backendBookmarks;
import static com.bratarel.print4d.android.AppTestSupport.localBookmarks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/**
 * Bookmark the asset: the star in the toolbar stores the bookmark on the backend and in the local
 * database and slides in the push-setting bar, whose switch sets the bookmark's push on both; with the
 * backend down it stores nothing and shows no bar.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkAssetTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void starStoresBookmarkAndSwitchSetsItsPush() {
        DisplayActivity a1 = AppTestSupport.startAppToDisplay();
        View bar = a1.findViewById(R.id.pushSetting);
        star(a1, "a1:true");
        assertEquals(List.of("a1:true"), backendBookmarks());
        assertEquals(List.of("a1:true"), localBookmarks(Bookmark.SortType.BY_DATE));

        SwitchCompat pushSwitch = a1.findViewById(R.id.switchView);
        assertTrue(pushSwitch.isChecked() && pushSwitch.isEnabled());
        pushSwitch.performClick();
        AppTestSupport.waitFor("push off on both", () -> List.of("a1:false").equals(backendBookmarks())
                && List.of("a1:false").equals(localBookmarks(Bookmark.SortType.BY_DATE)) && bar.getVisibility() == View.GONE);

        // The star of an asset bookmarked already does nothing.
        a1.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(List.of("a1:false"), localBookmarks(Bookmark.SortType.BY_DATE));

        a1.showAssetFromPushNotification("a2", null);
        DisplayActivity a2 = AppTestSupport.startedActivity(a1, DisplayActivity.class);
        star(a2, "a2:true");
        assertEquals(List.of("a1:false", "a2:true"), backendBookmarks());
        assertEquals(List.of("a2:true", "a1:false"), localBookmarks(Bookmark.SortType.BY_DATE));

        // The backend down: the star stores nothing and opens no push-setting bar.
        a2.showAssetFromPushNotification("a3", null);
        DisplayActivity a3 = AppTestSupport.startedActivity(a2, DisplayActivity.class);
        BackendServer.stop();
        a3.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        boolean[] requestDone = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... pNone) {
                return null;
            }

            @Override
            protected void onPostExecute(Void pNone) {
                requestDone[0] = true;
            }
        }.execute();
        AppTestSupport.waitFor("the bookmark request to fail", () -> requestDone[0]);
        assertEquals(View.GONE, a3.findViewById(R.id.pushSetting).getVisibility());
        assertEquals(List.of("a2:true", "a1:false"), localBookmarks(Bookmark.SortType.BY_DATE));
    }

    /** Taps the star and waits for the push-setting bar and the local bookmark ("assetId:push"). */
    private static void star(DisplayActivity pDisplay, String pBookmark) {
        View bar = pDisplay.findViewById(R.id.pushSetting);
        assertEquals(View.GONE, bar.getVisibility());
        pDisplay.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppTestSupport.waitFor("the push-setting bar", () -> bar.getVisibility() == View.VISIBLE
                && localBookmarks(Bookmark.SortType.BY_DATE).contains(pBookmark));
    }
}
