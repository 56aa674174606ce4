/*
 * Runs the bookmark list end to end from the display screen: bookmarks are created through the
 * manager, and the list is opened from the display's menu. Rows are found among the list's
 * laid-out children by their title text. The texts are read with date lines filtered out, so
 * assertions see only brand headers and titles. Each change is checked on the backend, in the
 * local database and on screen.
 */
package com.bratarel.print4d.android;

import static com.bratarel.print4d.android.AppTestSupport.backendBookmarks;
import static com.bratarel.print4d.android.AppTestSupport.localBookmarks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.HelpAndBookmarksActivity;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Manage bookmarks: menu Bookmarks lists them by date or by brand (with brand headers); the push
 * toggle, long-press and delete act on the backend and the local database; a tap opens the asset.
 * Writes target/screens/3-bookmarks.png and 4-bookmarks-selected.png (Sort, then Delete).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksListTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void listSortToggleDeleteAndOpen() throws Exception {
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        // Created in the order a1, a3, a2 with push on, off, on. Newest first, the list therefore
        // reads a2 "Summer Food Market", a3 "Museum Night", a1 "Summer Festival Guide".
        bookmark("a1", true);
        bookmark("a3", false);
        bookmark("a2", true);
        HelpAndBookmarksActivity list = openBookmarks(display);
        assertEquals(List.of("Summer Food Market", "Museum Night", "Summer Festival Guide"), titles(list));
        // Once a bookmark exists, the empty-state view stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.no_bookmarks_layout).getVisibility());
        AppTestSupport.saveScreen(list, "3-bookmarks");

        list.getActionButton().performClick();
        // Item 1 of the sort dialog switches to brand order; the wait ends when the first visible
        // text is the "City Museum Trust" header.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTestSupport.waitFor("the list by brand", () -> AppTestSupport.visibleTexts(list.findViewById(R.id.list_view)).get(0).equals("City Museum Trust"));
        assertEquals(List.of("City Museum Trust", "Museum Night", "Festival Company", "Summer Festival Guide", "Summer Food Market"),
                titlesAndHeaders(list));

        // a3 was created with push off, so a tap on its row's push control must turn push on at
        // the backend and locally and show the control as selected.
        row(list, "Museum Night").findViewById(R.id.pushSetting).performClick();
        AppTestSupport.waitFor("a3 push on", () -> backendBookmarks().contains("a3:true")
                && localBookmarks(Bookmark.SortType.BY_DATE).contains("a3:true")
                && row(list, "Museum Night").findViewById(R.id.pushSetting).isSelected());

        // The long press starts selection with a2, and in that mode the tap on a3 selects it
        // instead of opening it. The action button then deletes both rows.
        row(list, "Summer Food Market").performLongClick();
        row(list, "Museum Night").performClick();
        AppTestSupport.saveScreen(list, "4-bookmarks-selected");
        list.getActionButton().performClick();
        // Only a1 remains, with push still on, on both sides and in the list.
        AppTestSupport.waitFor("two deleted", () -> List.of("a1:true").equals(backendBookmarks())
                && List.of("a1:true").equals(localBookmarks(Bookmark.SortType.BY_DATE)) && titles(list).equals(List.of("Summer Festival Guide")));

        // the row below a deleted one opens its own bookmark
        row(list, "Summer Festival Guide").performClick();
        // A tap on a row ends the list with a result instead of showing the asset there.
        assertTrue(list.isFinishing());
        // Robolectric does not pass the result back by itself, so the list's result code and
        // intent are handed to the display, which then starts the chosen asset.
        shadowOf(display).receiveResult(new Intent(display, HelpAndBookmarksActivity.class), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        DisplayActivity opened = AppTestSupport.startedActivity(display, DisplayActivity.class);
        assertEquals("Summer Festival Guide", ((TextView) opened.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void emptyListShowsNoBookmarksView() {
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        HelpAndBookmarksActivity list = openBookmarks(display);
        // With no bookmarks, the empty-state view is shown and the list holds no titles.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_bookmarks_layout).getVisibility());
        assertEquals(List.of(), titles(list));
    }

    private static void bookmark(String pAssetId, boolean pPush) {
        boolean[] done = new boolean[1];
        // The wait ends on the callback's ok flag, so a refused create leaves it unmet.
        ManagerProvider.getBookmarkManager().createBookmark(Print4DManager.loadChannelForAssetId(pAssetId), pPush, (ok, b) -> done[0] = ok);
        AppTestSupport.waitFor("bookmark " + pAssetId, () -> done[0]);
    }

    private static HelpAndBookmarksActivity openBookmarks(DisplayActivity pDisplay) {
        pDisplay.onOptionsItemSelected(new RoboMenuItem(R.id.bookmarks));
        return AppTestSupport.startedActivity(pDisplay, HelpAndBookmarksActivity.class);
    }

    private static List<String> titlesAndHeaders(Activity pList) {
        // A condition that is already true: the call is made only for what waitFor does besides
        // checking, before the texts are read.
        AppTestSupport.waitFor("layout", () -> true);
        List<String> texts = AppTestSupport.visibleTexts(pList.findViewById(R.id.list_view));
        // Date lines are recognised by the two-digit, two-digit, four-digit pattern and removed,
        // leaving brand headers and titles.
        texts.removeIf(t -> t.matches(".*\\d\\d\\.\\d\\d\\.\\d{4}.*"));
        return texts;
    }

    private static List<String> titles(Activity pList) {
        List<String> texts = titlesAndHeaders(pList);
        // Only the two brand names of this test's data are removed, by exact text.
        texts.removeIf(t -> t.equals("City Museum Trust") || t.equals("Festival Company"));
        return texts;
    }

    private static View row(Activity pList, String pTitle) {
        RecyclerView listView = pList.findViewById(R.id.list_view);
        // Searches only the children the list has laid out, so a row outside them raises the error
        // below.
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView title = listView.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(pTitle)) {
                return listView.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + pTitle);
    }
}
