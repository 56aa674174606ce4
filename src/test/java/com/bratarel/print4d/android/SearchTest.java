/*
 * Runs queries through the display screen's toolbar search field against a backend that is started
 * before each test and stopped after it. Each query asserts which screen opens, its title, or the
 * no-result toast.
 */
package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.SearchResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Search: the toolbar's search field asks the backend; several hits list in
 * SearchResultActivity (a pick opens the asset), one hit opens it, none falls back to the reference
 * id, and nothing at all shows the no-result message.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        // Every test needs the backend before the app starts, so it is started here.
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        // Stops the backend even when an assertion fails.
        AppTestSupport.stopBackend();
    }

    @Test
    public void searchListsOpensFallsBackOrSaysNothingFound() {
        DisplayActivity display = AppTestSupport.startAppToDisplay();

        search(display, "summer");
        SearchResultActivity results = AppTestSupport.startedActivity(display, SearchResultActivity.class);
        assertEquals("summer", title(results));
        ListView list = results.findViewById(R.id.listOfResults);
        assertEquals(List.of("Summer Festival Guide", "Summer Food Market"), AppTestSupport.visibleTexts(list));
        // Row positions start at zero, so position 1 is the second row, "Summer Food Market".
        shadowOf(list).performItemClick(1);
        assertEquals("Summer Food Market", title(AppTestSupport.startedActivity(results, DisplayActivity.class)));

        search(display, "museum");
        assertEquals("Museum Night", title(AppTestSupport.startedActivity(display, DisplayActivity.class)));

        // "1002" matches no text, so the reference-id lookup resolves it to Summer Food Market.
        search(display, "1002");
        assertEquals("Summer Food Market", title(AppTestSupport.startedActivity(display, DisplayActivity.class)));

        search(display, "zzz");
        AppTestSupport.waitFor("the no-result message", () -> display.getString(R.string.no_search_result).equals(ShadowToast.getTextOfLatestToast()));
        // A search with nothing found must start no screen.
        assertEquals(null, shadowOf(display).getNextStartedActivity());
    }

    /**
     * Passing true to setQuery submits the query, just as a user pressing search would.
     */
    private static void search(DisplayActivity pDisplay, String pQuery) {
        Toolbar toolbar = pDisplay.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(pQuery, true);
    }

    private static String title(Activity pActivity) {
        return ((TextView) pActivity.findViewById(R.id.title)).getText().toString();
    }
}
