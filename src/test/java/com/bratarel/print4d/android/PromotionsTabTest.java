/*
 * Checks the promotions tab against a running backend, with the default zone set to UTC and
 * restored in tearDown. The first test opens each list row in turn. It checks the app layer's
 * WebView URL, the redeem flow through the confirm dialog into the database, the countdown, the
 * expired promotion across a tab switch, and the offer's web tab. The second test writes
 * CachedLayerState rows by hand through DatabaseHelper and opens promotions with
 * onPromoSelectedLayer, so each redeem time maps to one subtitle. The rows and texts helpers wait
 * for the views to fill before reading them.
 */
package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.data.CachedLayerState;
import com.bratarel.print4d.android.data.PromotionLayerInfo;
import com.bratarel.print4d.android.fragments.DynamicFragment;
import com.bratarel.print4d.android.fragments.PromotionFragment;
import com.bratarel.print4d.android.fragments.WebviewFragment;
import com.bratarel.print4d.android.util.DatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

/**
 * Use promotions: the Offers tab lists the start asset's app, promotion and offer layers with
 * their subtitles; the app opens its URL with user, layer, asset and channel, the running promotion
 * redeems after the confirm dialog and counts its minute down, the expired one says so, the offer
 * opens as a web tab. Then the promotion's states from the cached layer state. The device runs in UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTabTest {

    /**
     * Saved so that tearDown can restore it.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        deviceZone = TimeZone.getDefault();
        // UTC keeps end times such as 2020-12-31T23:59:59Z on 31.12 in the labels.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
        AppTestSupport.stopBackend();
    }

    @Test
    public void promotionsListAndScreens() throws Exception {
        String base = AppTestSupport.backendUrl();
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        AppTestSupport.tapTab(display, R.string.title_promo);
        // Row 0, the app layer, has no subtitle. Dates use two-digit years, as the 2020-12-31 end
        // showing as 31.12.20 in the second test proves.
        assertEquals(List.of(List.of("Festival Planner"), List.of("Free Drink", "Valid until - Thu, 31.12.99"),
                List.of("Early Bird Ticket", "Valid until - Thu, 31.12.20"), List.of("Festival T-Shirt", "Valid until - Thu, 31.12.99")), rows(display));

        open(display, 0);
        WebView app = AppTestSupport.shownFragment(display, WebviewFragment.class).getView().findViewById(R.id.webView);
        // The app's URL carries the user id, the layer id, the asset id and the channel as query
        // parameters.
        assertEquals(base + "layers/a1/app1?user=" + Print4DManager.getUserid() + "&layer=app1&asset=a1&channel=ch1",
                shadowOf(app).getLastLoadedUrl());
        display.onBackPressed();

        // the running promotion: the confirm dialog's Cancel leaves it, its Redeem starts the minute
        open(display, 1);
        View promotion = AppTestSupport.shownFragment(display, PromotionFragment.class).getView();
        assertEquals(List.of("Free Drink", "Valid until - Thu, 31.12.99", "Show this screen at the bar for a free drink.", "Redeem"),
                texts(promotion));
        View redeem = promotion.findViewById(R.id.redeemButton);
        redeem.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(display.getString(R.string.promotion_redeem_accept), shadowOf(confirm).getMessage().toString());
        // Cancel stores nothing: promotion1 has no cached state afterwards.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(new DatabaseHelper(display).getCachedLayerState("promotion1"));
        redeem.performClick();
        // Confirming the redeem stores the state, and a countdown replaces the validity line.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView subtitle = promotion.findViewById(R.id.subtitle);
        AppTestSupport.waitFor("the count down", () -> subtitle.getText().toString().startsWith("Valid for another"));
        int first = secondsLeft(subtitle);
        // The range of 55 to 60 seconds allows for the time taken to reach this line.
        assertTrue(first <= 60 && first >= 55);
        assertEquals(View.GONE, redeem.getVisibility());
        CachedLayerState stored = new DatabaseHelper(display).getCachedLayerState("promotion1");
        // State 1 marks the redeem, and stateSet holds the redeem time in milliseconds, close to
        // now.
        assertEquals(1, stored.getState());
        assertTrue(System.currentTimeMillis() - stored.getStateSet() < 10000);
        // The remaining time is taken from the wall clock against stateSet, so a real second must
        // pass. The looper is then idled so the scheduled tick runs.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppTestSupport.waitFor("the next second", () -> secondsLeft(subtitle) < first);
        display.onBackPressed();
        // Back on the list, the redeemed row reads "Already redeemed" even while its countdown
        // still runs.
        assertEquals(List.of("Free Drink", "Already redeemed"), rows(display).get(1));

        open(display, 2);
        View expired = AppTestSupport.shownFragment(display, PromotionFragment.class).getView();
        // The end in 2020 has passed, so the screen shows "Expired" with the end date and no
        // Redeem among its texts.
        assertEquals(List.of("Early Bird Ticket", "Expired - Thu, 31.12.20", "Ten percent off for early birds."), texts(expired));
        // another tab and back: the same promotion again
        AppTestSupport.tapTab(display, R.string.title_news);
        AppTestSupport.tapTab(display, R.string.title_promo);
        assertEquals(List.of("Early Bird Ticket", "Expired - Thu, 31.12.20", "Ten percent off for early birds."),
                texts(AppTestSupport.shownFragment(display, PromotionFragment.class).getView()));
        display.onBackPressed();

        open(display, 3);
        // The offer opens as a DynamicFragment whose WebView loads the layer's backend page.
        WebView offer = AppTestSupport.shownFragment(display, DynamicFragment.class).getView().findViewById(R.id.webView);
        assertEquals(base + "layers/a1/offer1", shadowOf(offer).getLastLoadedUrl());
    }

    @Test
    public void promotionStatesFromTheCachedLayerState() throws Exception {
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        AppTestSupport.tapTab(display, R.string.title_promo);
        // One reference time serves all three cases, and each redeem time is set relative to it.
        long now = System.currentTimeMillis();
        // (without a teaser image the screen shows no headline)

        // redeemed 55 seconds ago: 5 seconds left
        View screen = promotionScreen(display, "counting", now - 55000, "2099-12-31T23:59:59Z");
        // Sixty seconds minus the 55 already elapsed leaves 0:05. The pattern accepts down to 0:02
        // for time that passes before the label is read, and the message shows the actual text on
        // failure.
        assertTrue(texts(screen).get(0), texts(screen).get(0).matches("Valid for another 0:0[2-5] minutes"));
        assertEquals(View.GONE, screen.findViewById(R.id.redeemButton).getVisibility());

        // redeemed two minutes ago: the redeem time is over
        screen = promotionScreen(display, "over", now - 120000, "2099-12-31T23:59:59Z");
        // One hundred twenty seconds after the redeem is past the 60-second window, so only
        // "Already redeemed" shows.
        assertEquals(List.of("Already redeemed"), texts(screen));

        // expired after a redeem: says so and forgets the redeem
        screen = promotionScreen(display, "expired", now - 10000, "2020-12-31T23:59:59Z");
        // An end in the past takes precedence over a redeem made only 10 seconds ago.
        assertEquals(List.of("Expired - Thu, 31.12.20"), texts(screen));
        // The stored state is removed asynchronously, so the test polls until the database no
        // longer holds it.
        AppTestSupport.waitFor("the cached state to go", () -> new DatabaseHelper(display).getCachedLayerState("expired") == null);
    }

    /** Stores the layer's redeem time as the app does, then shows the promotion as its list does. */
    private static View promotionScreen(DisplayActivity pDisplay, String pId, long pRedeemed, String pEnd) throws Exception {
        CachedLayerState state = new CachedLayerState();
        state.setLayerId(pId);
        state.setState(1);
        state.setStateSet(pRedeemed);
        new DatabaseHelper(pDisplay).addCachedLayerState(state);
        // A start in 2020 has passed in every case, so only the end and the redeem time decide
        // what the screen shows.
        pDisplay.onPromoSelectedLayer(new PromotionLayerInfo(new JSONObject().put("id", pId).put("type", "promotion").put("title", pId)
                .put("start", "2020-01-01T00:00:00Z").put("end", pEnd)));
        return AppTestSupport.shownFragment(pDisplay, PromotionFragment.class).getView();
    }

    private static void open(DisplayActivity pDisplay, int pRow) {
        ListView list = pDisplay.findViewById(R.id.listOfPromos);
        shadowOf(list).performItemClick(pRow);
    }

    private static List<List<String>> rows(DisplayActivity pDisplay) {
        ListView list = pDisplay.findViewById(R.id.listOfPromos);
        // Reads the rows only once every adapter item has a child view, since the list fills after
        // the tab loads.
        AppTestSupport.waitFor("the promotions list", () -> list.getChildCount() == list.getAdapter().getCount());
        List<List<String>> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppTestSupport.visibleTexts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The screen's texts (trimmed) once its subtitle is set. */
    private static List<String> texts(View pScreen) {
        TextView subtitle = pScreen.findViewById(R.id.subtitle);
        AppTestSupport.waitFor("the subtitle", () -> subtitle.getText().length() > 0);
        return AppTestSupport.visibleTexts(pScreen).stream().map(String::trim).collect(java.util.stream.Collectors.toList());
    }

    private static int secondsLeft(TextView pSubtitle) {
        // Keeps only digits and colons, so "Valid for another 0:58 minutes" becomes "0:58", which
        // is read as 0*60+58 = 58 seconds.
        String[] minutesSeconds = pSubtitle.getText().toString().replaceAll("[^0-9:]", "").split(":");
        return Integer.parseInt(minutesSeconds[0]) * 60 + Integer.parseInt(minutesSeconds[1]);
    }
}
