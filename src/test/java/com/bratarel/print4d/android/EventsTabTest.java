/*
 * Drives the event screens of the app under Robolectric against a test backend and checks the
 * texts, intents and outside requests they produce. setUp starts the backend, pins the default
 * time zone to UTC and hands outsideRequests to AppTestSupport.noteOutsideRequests, keeping the
 * ProxySelector it returns. tearDown puts the selector and the zone back and stops the backend, so
 * every test sees the same clock labels and network setup. The first test walks the list, both
 * event screens and their taps; the second feeds built events into EventListAdapter; the third
 * calls onEventSelected with hand-made JSON to see which location the map uses.
 */
package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.data.CalendarLayerInfo;
import com.bratarel.print4d.android.fragments.EventFragment;
import com.bratarel.print4d.android.fragments.EventListAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ProxySelector;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * See events: the Events tab lists the start asset's events by start; an event's screen shows
 * date, time and place, requests its map image and opens the map, the registration page and the
 * calendar's insert screen. Then the rules of the date and time labels and of the event's map.
 * The device runs in UTC; requests for outside servers are noted, not sent out.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTabTest {

    /**
     * Expected static map image URL, filled by String.format with the same location twice: once as
     * the center and once as the marker. The doubled %%7C makes format emit %7C, the URL encoding
     * of the '|' that separates marker options. For example, format(MAP, "52.5163,13.3777",
     * "52.5163,13.3777") ends in label:S%7C52.5163,13.3777&sensor=false.
     */
    private static final String MAP = "http://maps.googleapis.com/maps/api/staticmap?center=%s&zoom=16&size=WxH"
            + "&maptype=roadmap&markers=color:red%%7Clabel:S%%7C%s&sensor=false";

    /**
     * Default zone from before setUp, restored in tearDown so UTC does not carry over into later
     * test classes.
     */
    private TimeZone deviceZone;
    /**
     * ProxySelector that noteOutsideRequests replaced; tearDown sets it back as the default.
     */
    private ProxySelector deviceProxies;
    /**
     * Synchronized because requests may be noted on another thread while waitFor polls the list
     * from the test thread; a test clears it between screens so each assertion sees only that
     * screen's requests.
     */
    private final List<String> outsideRequests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        deviceZone = TimeZone.getDefault();
        // With UTC, labels follow the raw timestamps, so 2030-07-12T18:00:00Z shows as 18:00
        // whatever zone the machine runs in.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        deviceProxies = AppTestSupport.noteOutsideRequests(outsideRequests);
    }

    @After
    public void tearDown() {
        // Undone in reverse order of setUp, with the backend stopped last.
        ProxySelector.setDefault(deviceProxies);
        TimeZone.setDefault(deviceZone);
        AppTestSupport.stopBackend();
    }

    @Test
    public void eventsListAndEventScreens() throws Exception {
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        AppTestSupport.tapTab(display, R.string.title_calendar);
        ListView list = display.findViewById(R.id.listOfEvents);
        // The start asset has two events, listed by start: the concert on 12.07 comes before the
        // market on 13.07.
        assertEquals(2, list.getChildCount());
        // A one-day event shows a single date. A multi-day event shows a range in which the first
        // date drops its year when both dates share it, as "Sat, 13.07 to Sun, 14.07.2030" shows.
        assertEquals(List.of("Opening Concert", "Fri, 12.07.2030", "from 18:00 to 23:00", "Lake Road 1, 10557 Berlin"),
                AppTestSupport.visibleTexts(list.getChildAt(0)));
        // The market row shows only "from 10:00", yet its calendar insert below still carries an
        // end of 14.07 16:00, so the end is only hidden, not missing.
        assertEquals(List.of("Food Market Day", "Sat, 13.07 to Sun, 14.07.2030", "from 10:00", "Market Square 1, 10117 Berlin"),
                AppTestSupport.visibleTexts(list.getChildAt(1)));

        shadowOf(list).performItemClick(1);
        View event = AppTestSupport.shownFragment(display, EventFragment.class).getView();
        assertEquals("Food Market Day", ((TextView) display.findViewById(R.id.title)).getText().toString());
        // The event screen puts the place's name above its address, shows the description followed
        // by two newlines, and adds the Register button.
        assertEquals(List.of("Food Market Day", "Sat, 13.07 to Sun, 14.07.2030", "from 10:00", "Market Square\nMarket Square 1, 10117 Berlin",
                "Regional food from forty stands.\n\n", "Register"), AppTestSupport.visibleTexts(event));
        // The map image loads asynchronously, so the test waits until its request has been noted
        // before comparing.
        AppTestSupport.waitFor("the map image request", () -> !outsideRequests.isEmpty());
        // With both coordinates present, the map is centered and marked on "lat,lng".
        assertEquals(List.of(String.format(MAP, "52.5163,13.3777", "52.5163,13.3777")), outsideRequests);
        // Tapping the map opens the map site at the same coordinates, using ll= with the comma
        // encoded as %2C.
        assertEquals("http://maps.google.com/?ll=52.5163%2C13.3777", started(display, event, R.id.mapimg).getDataString());
        // Register opens the event's page on the backend, at layers/<asset id>/<layer id>.
        assertEquals(AppTestSupport.backendUrl() + "layers/a1/event1", started(display, event, R.id.registerButton).getDataString());
        assertEquals(View.VISIBLE, event.findViewById(R.id.calendarButton).getVisibility());
        // The calendar button starts an ACTION_INSERT intent with the event MIME type, which opens
        // the calendar's new-event editor.
        Intent insert = started(display, event, R.id.calendarButton);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("vnd.android.cursor.item/event", insert.getType());
        // The description is trimmed so that trailing whitespace, like the newlines on the screen,
        // does not matter. The location is the place name alone, without the address.
        assertEquals(List.of("Food Market Day", "Regional food from forty stands.", "Market Square"), List.of(insert.getStringExtra(Events.TITLE),
                insert.getStringExtra(Events.DESCRIPTION).trim(), insert.getStringExtra(Events.EVENT_LOCATION)));
        // Begin and end are the epoch millis of the raw start and end. The end is passed even
        // though the list hides its time.
        assertEquals(Instant.parse("2030-07-13T10:00:00Z").toEpochMilli(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Instant.parse("2030-07-14T16:00:00Z").toEpochMilli(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // Back returns to the list, where row 0 is the concert.
        display.onBackPressed();
        shadowOf(list).performItemClick(0);
        event = AppTestSupport.shownFragment(display, EventFragment.class).getView();
        assertEquals(List.of("Opening Concert", "Fri, 12.07.2030", "from 18:00 to 23:00", "Main Stage\nLake Road 1, 10557 Berlin",
                "The festival opens with the city orchestra.\n\n", "Register"), AppTestSupport.visibleTexts(event));
        // For the same-day concert, the begin (18:00) and end (23:00) match its time label.
        insert = started(display, event, R.id.calendarButton);
        assertEquals(Instant.parse("2030-07-12T18:00:00Z").toEpochMilli(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Instant.parse("2030-07-12T23:00:00Z").toEpochMilli(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void dateAndTimeLabels() throws Exception {
        // A bare Activity is enough as the adapter's context; this test needs no DisplayActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each case gives a title, a start, an end, and whether the start time and the end time
        // are to be shown.
        List<CalendarLayerInfo> events = List.of(
                event("same day, end time only", "2030-07-12T18:00:00Z", "2030-07-12T23:00:00Z", false, true),
                event("over new year", "2030-12-31T20:00:00Z", "2031-01-01T02:00:00Z", false, true),
                event("no end", "2030-07-13T10:00:00Z", null, true, false),
                event("no end, end time only", "2030-07-13T10:00:00Z", null, false, true),
                event("no times", "2030-07-13T10:00:00Z", "2030-07-14T16:00:00Z", false, false),
                event("no start", null, "2030-07-14T16:00:00Z", true, true));
        EventListAdapter adapter = new EventListAdapter(activity, R.id.listOfEvents, events);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time. Rows with fewer
            // texts have labels that are not visible.
            rows.add(AppTestSupport.visibleTexts(adapter.getView(i, null, null)));
        }
        // Worked cases: the same day shows one date and "from 18:00 to 23:00". Over new year shows
        // two dates, each with its year, and with only the end flag set the label is "to 02:00".
        // No end with the start flag gives "from 10:00". No end with only the end flag gives no
        // time label. Neither flag gives a date range but no time. No start shows neither date nor
        // time, even with both flags set.
        assertEquals(List.of(List.of("same day, end time only", "Fri, 12.07.2030", "from 18:00 to 23:00"),
                List.of("over new year", "Tue, 31.12.2030 to Wed, 01.01.2031", "to 02:00"),
                List.of("no end", "Sat, 13.07.2030", "from 10:00"),
                List.of("no end, end time only", "Sat, 13.07.2030"),
                List.of("no times", "Sat, 13.07 to Sun, 14.07.2030"),
                List.of("no start")), rows);
    }

    @Test
    public void mapFromCoordinatesElseAddressElsePlaceName() throws Exception {
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        AppTestSupport.tapTab(display, R.string.title_calendar);

        // no coordinates: the full address, with its country
        display.onEventSelected(new CalendarLayerInfo(new JSONObject("{'type':'event','title':'Address','start':'2030-07-13T10:00:00Z',"
                + "'address':{'street':'Lake Road 1','postCode':'10557','city':'Berlin','country':'Germany'}}")));
        // onEventSelected shows EventFragment directly, without going through the list.
        View event = AppTestSupport.shownFragment(display, EventFragment.class).getView();
        // Without coordinates, the map query is street, post code, city and country joined with ",
        // " and form-encoded: spaces become + and commas become %2C.
        String address = "Lake+Road+1%2C+10557%2C+Berlin%2C+Germany";
        AppTestSupport.waitFor("the map image request", () -> !outsideRequests.isEmpty());
        // The same encoded address fills both the center and the marker.
        assertEquals(List.of(String.format(MAP, address, address)), outsideRequests);
        // The tap now opens a q= search instead of an ll= position.
        assertEquals("http://maps.google.com/?q=" + address, started(display, event, R.id.mapimg).getDataString());
        // The shown place leaves the country out and follows the form "street, postCode city".
        assertEquals("Lake Road 1, 10557 Berlin", ((TextView) event.findViewById(R.id.place)).getText().toString());

        // one coordinate only and no post code: the place's name
        outsideRequests.clear();
        // A latitude alone does not count as coordinates, and this address has no post code, so
        // the place's title becomes the map query.
        display.onEventSelected(new CalendarLayerInfo(new JSONObject("{'type':'event','title':'Place','start':'2030-07-13T10:00:00Z',"
                + "'address':{'title':'Main Stage','latitude':52.5,'street':'Lake Road 1','city':'Berlin'}}")));
        event = AppTestSupport.shownFragment(display, EventFragment.class).getView();
        AppTestSupport.waitFor("the map image request", () -> !outsideRequests.isEmpty());
        assertEquals(List.of(String.format(MAP, "Main+Stage", "Main+Stage")), outsideRequests);
        assertEquals("http://maps.google.com/?q=Main+Stage", started(display, event, R.id.mapimg).getDataString());
        // The place label then shows only the title, not the street and city.
        assertEquals("Main Stage", ((TextView) event.findViewById(R.id.place)).getText().toString());

        // nothing to place, no start and no registration: no map, no register button, nothing to add
        outsideRequests.clear();
        // An event with only a title: it has no start, no address and no registration.
        display.onEventSelected(new CalendarLayerInfo(new JSONObject("{'type':'event','title':'Nowhere'}")));
        event = AppTestSupport.shownFragment(display, EventFragment.class).getView();
        // Only the title is visible; the date, time, place and Register are all hidden.
        assertEquals(List.of("Nowhere"), AppTestSupport.visibleTexts(event));
        assertEquals(View.GONE, event.findViewById(R.id.mapLayout).getVisibility());
        // Without a start, tapping the calendar button starts no activity.
        event.findViewById(R.id.calendarButton).performClick();
        assertNull(shadowOf(display).getNextStartedActivity());
        // No map image was requested either.
        assertEquals(List.of(), outsideRequests);
    }

    /**
     * Builds event JSON with start and end added through putOpt, which leaves a key out when its
     * value is null. startTime and endTime are always put as booleans.
     */
    private static CalendarLayerInfo event(String pTitle, String pStart, String pEnd, boolean pStartTime, boolean pEndTime) throws Exception {
        JSONObject data = new JSONObject().put("type", "event").put("title", pTitle).put("startTime", pStartTime).put("endTime", pEndTime);
        return new CalendarLayerInfo(data.putOpt("start", pStart).putOpt("end", pEnd));
    }

    /** Taps the view and returns the activity the app then starts. */
    private static Intent started(DisplayActivity pDisplay, View pScreen, int pViewId) {
        pScreen.findViewById(pViewId).performClick();
        // getNextStartedActivity takes the next recorded intent off the queue, or returns null if
        // the tap started none.
        return shadowOf(pDisplay).getNextStartedActivity();
    }
}
