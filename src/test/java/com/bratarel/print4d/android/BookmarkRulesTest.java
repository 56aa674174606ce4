/*
 * Each test drives the database helper or the bookmark manager directly and compares the results
 * as "assetId:push" strings, both from the backend and from the local database. Callback results
 * are collected as strings in a list shared by the tests and their helper. The failure tests reuse
 * one helper that fires delete, push update and create together and then expects exactly two
 * failure callbacks. After that, the local rows must be as they were before.
 */
package com.bratarel.print4d.android;

import static com.bratarel.print4d.android.AppTestSupport.backendBookmarks;
import static com.bratarel.print4d.android.AppTestSupport.localBookmarks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bratarel.print4d.android.activity.HelpAndBookmarksActivity;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.util.DatabaseHelper;
import com.bratarel.print4d.android.webservices.manager.BookmarkManager;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmark rules that bookmarking and the bookmark list rest on: the local database's order
 * by date and by brand and the rows it skips, the list's brand headers, and BookmarkManager when the backend refuses a request
 * or is down (nothing stored or removed locally; callbacks as the manager describes them).
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRulesTest {

    /**
     * Shared by failEverything and the test methods, so a test clears it before a new phase and
     * reads its entries in the order the callbacks arrived.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The backend must be up before any manager call in a test; tearDown stops it again.
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void databaseSortsSkipsAndListGroupsByBrand() {
        // Writes straight into the local database without the backend, so rows can carry ids,
        // brands and dates the backend never sends.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.addBookmark(bookmark("b1", "Festival Company", 3000, true));
        db.addBookmark(bookmark("b2", "City Museum Trust", 2000, false));
        db.addBookmark(bookmark("b3", "festival company", 1000, true));
        db.addBookmark(bookmark("b4", null, 4000, true));
        // The rows with an empty and a null asset id get the newest dates, 5000 and 6000, yet both
        // lists below leave them out.
        db.addBookmark(bookmark("", "Empty Id", 5000, true));
        db.addBookmark(bookmark(null, "No Id", 6000, true));
        // Newest first: the date offsets 4000, 3000, 2000 and 1000 give b4, b1, b2, b3, and the
        // two rows without a usable id are skipped even though they are newer.
        assertEquals(List.of("b4:true", "b1:true", "b2:false", "b3:true"), localBookmarks(Bookmark.SortType.BY_DATE));
        // By brand, the bookmark without a brand is left out as well.
        assertEquals(List.of("b2:false", "b1:true", "b3:true"), localBookmarks(Bookmark.SortType.BY_BRAND));

        // Opens the screen with "selectedTab" 1, where the action button and its dialog below act
        // on the bookmark list.
        HelpAndBookmarksActivity list = Robolectric.buildActivity(HelpAndBookmarksActivity.class,
                new Intent().putExtra("selectedTab", 1)).setup().get();
        list.getActionButton().performClick();
        // Item 1 of the sort dialog switches to brand order, as the headers in the result show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Eight texts are two brand headers, three titles and three date lines; the filter below
        // drops each text matching two digits, dot, two digits, dot, four digits.
        AppTestSupport.waitFor("the list by brand", () -> AppTestSupport.visibleTexts(list.findViewById(R.id.list_view)).size() == 8);
        List<String> texts = AppTestSupport.visibleTexts(list.findViewById(R.id.list_view));
        texts.removeIf(t -> t.matches(".*\\d\\d\\.\\d\\d\\.\\d{4}.*"));
        // A brand differing only in case gets no header of its own.
        assertEquals(List.of("City Museum Trust", "T-b2", "Festival Company", "T-b1", "T-b3"), texts);
    }

    @Test
    public void refusedRequestsChangeNothingLocally() throws Exception {
        // a1 and a2 exist on the backend and locally, while a3 is only loaded, so failEverything
        // has a channel to create a new bookmark for.
        Bookmark a1 = create("a1", true);
        Bookmark a2 = create("a2", true);
        ChannelInfo a3 = Print4DManager.loadChannelForAssetId("a3");
        Bookmark unknown = bookmark("zz", "Nobody", 1, false);
        // zz exists only in the local database, so the backend answers requests for it with the
        // 404 named below.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).addBookmark(unknown);

        // Unknown asset (404): only the known bookmark is deleted and called back.
        manager().deleteBookmarks(List.of(unknown, a2), (ok, b) -> callbacks.add(ok + ":" + b.getAssetId()));
        manager().updateBookmark(unknown, true, (ok, b) -> callbacks.add(ok + ":" + b));
        AppTestSupport.waitFor("delete and update", () -> callbacks.size() == 2);
        // The delete callback arrives first and the update of zz fails with a null bookmark. a2 is
        // then gone on both sides, while zz stays locally because its delete failed.
        assertEquals(List.of("true:a2", "false:null"), callbacks);
        assertEquals(List.of("a1:true"), backendBookmarks());
        assertEquals(List.of("a1:true", "zz:false"), localBookmarks(Bookmark.SortType.BY_DATE));

        // A restarted backend has lost the app's session (401) and refuses everything.
        AppTestSupport.startBackend();
        // Cleared so that failEverything's exact comparison sees only the callbacks of its own
        // calls.
        callbacks.clear();
        failEverything(a1, a3);
        assertEquals(List.of("a1:true", "zz:false"), localBookmarks(Bookmark.SortType.BY_DATE));
    }

    @Test
    public void backendDownChangesNothingLocally() {
        Bookmark a1 = create("a1", true);
        ChannelInfo a1Channel = Print4DManager.loadChannelForAssetId("a1");
        // Loaded after a1 was bookmarked and while the backend is up, which lets the final
        // createBookmark see a1 as bookmarked already.
        ChannelInfo a3 = Print4DManager.loadChannelForAssetId("a3");
        AppTestSupport.stopBackend();
        failEverything(a1, a3);
        assertEquals(List.of("a1:true"), localBookmarks(Bookmark.SortType.BY_DATE));
        // An asset bookmarked already is reported at once, without the backend.
        manager().createBookmark(a1Channel, false, (ok, b) -> callbacks.add(ok + ":" + b.getAssetId()));
        // Checked without any wait, because the callback for an asset bookmarked already has run
        // before createBookmark returns.
        assertEquals("true:a1", callbacks.get(callbacks.size() - 1));
        assertEquals(List.of("a1:true"), localBookmarks(Bookmark.SortType.BY_DATE));
    }

    /** Delete, push update and a new bookmark (a3) that the backend does not take. */
    private void failEverything(Bookmark pBookmarked, ChannelInfo pA3) {
        // A delete callback would add a "deleted …" entry, so the exact list below also proves
        // that no delete callback has come by then.
        manager().deleteBookmarks(List.of(pBookmarked), (ok, b) -> callbacks.add("deleted " + b.getAssetId()));
        manager().updateBookmark(pBookmarked, false, (ok, b) -> callbacks.add(ok + ":" + b));
        manager().createBookmark(pA3, true, (ok, b) -> callbacks.add(ok + ":" + b));
        // Waits for at least two entries, then demands exactly the update and create failures,
        // each with a null bookmark.
        AppTestSupport.waitFor("update and create", () -> callbacks.size() >= 2);
        assertEquals(List.of("false:null", "false:null"), callbacks);
        // The refused create must leave the channel's selected asset unmarked.
        assertFalse(pA3.getSelectedAsset().isBookmarked());
    }

    private Bookmark create(String pAssetId, boolean pPush) {
        Bookmark[] created = new Bookmark[1];
        // The wait ends only on a non-null bookmark, so this helper suits only creates the backend
        // accepts.
        manager().createBookmark(Print4DManager.loadChannelForAssetId(pAssetId), pPush, (ok, b) -> created[0] = b);
        AppTestSupport.waitFor("bookmark " + pAssetId, () -> created[0] != null);
        return created[0];
    }

    private static BookmarkManager manager() {
        return ManagerProvider.getBookmarkManager();
    }

    private static Bookmark bookmark(String pAssetId, String pBrand, long pDate, boolean pPush) {
        Bookmark b = new Bookmark();
        b.setAssetId(pAssetId);
        b.setTitle("T-" + pAssetId);
        b.setBrandName(pBrand);
        // Every date is one fixed base plus pDate, so the order by date follows pDate alone.
        b.setCreationDate(1600000000000L + pDate);
        b.setPushEnabled(pPush);
        return b;
    }
}
