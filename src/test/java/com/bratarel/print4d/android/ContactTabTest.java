/*
 * Drives the display screen's Contact tab through touch-ups and the actions dialog. The intents
 * the app starts are read from Robolectric's shadow of the activity rather than launched. The
 * address-book path runs through a denied permission request, the permission screen's result and a
 * granted permission. It then turns the content-provider operations back into short texts. A
 * second test builds contact layers from JSON alone to check how the maps query is formed.
 */
package com.bratarel.print4d.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.PermissionActivity;
import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.fragments.ContactFragment;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Use a contact: the Contact tab shows the start asset's contact cards; the address and the
 * website open outside; the card's actions call, mail and, after the contacts permission was first
 * refused and then granted on the permission screen, add the contact through the contacts provider.
 * Then the rule of the maps query.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTabTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend();
    }

    @Test
    public void contactCardsCallMailMapAndAddToAddressBook() throws Exception {
        String base = AppTestSupport.backendUrl();
        DisplayActivity display = AppTestSupport.startAppToDisplay();
        AppTestSupport.tapTab(display, R.string.title_contact);
        // The two contact cards are pages 0 and 1 of the fragment's pager.
        Fragment contacts = AppTestSupport.shownFragment(display, ContactFragment.class);
        View anna = AppTestSupport.pagerPage(contacts, 0);
        View grounds = AppTestSupport.pagerPage(contacts, 1);
        // The first card shows name, role with company, two phones, mail, street, post code with
        // city and website. The second card has no role, mail or website, and its list simply
        // lacks those rows.
        assertEquals(List.of("Berger, Anna", "Press Officer, Festival Company", "030/1234567", "+49 170 1234567",
                "press@festival.example", "Park Street 5", "10115, Berlin", base + "layers/a1/website1"), AppTestSupport.visibleTexts(anna));
        assertEquals(List.of("Festival Grounds", "030/7654321", "Lake Road 1", "10557, Berlin"), AppTestSupport.visibleTexts(grounds));

        // map and website open outside
        assertEquals("http://maps.google.com/?q=loc:52.52%2C13.405", viewed(display, anna.findViewById(R.id.addressLayout)));
        assertEquals(base + "layers/a1/website1", viewed(display, anna.findViewById(R.id.websiteLayout)));
        // The second card gives no coordinates, so its query joins street, post code, city and
        // country, with spaces encoded as plus and commas as %2C.
        assertEquals("http://maps.google.com/?q=Lake+Road+1%2C+10557%2C+Berlin%2C+Germany", viewed(display, grounds.findViewById(R.id.addressLayout)));

        // the actions list what the card has; Cancel only closes
        assertArrayEquals(new CharSequence[]{"Add to address book", "030/7654321", "Cancel"}, actions(grounds).getItems());
        // The items are the add action, each phone, the mail address and Cancel, in that order, so
        // index 4 here is Cancel and nothing is started.
        ShadowAlertDialog annaActions = actions(anna);
        assertArrayEquals(new CharSequence[]{"Add to address book", "030/1234567", "+49 170 1234567", "press@festival.example", "Cancel"},
                annaActions.getItems());
        annaActions.clickOnItem(4);
        assertNull(shadowOf(display).getNextStartedActivity());
        // Index 2 is the second phone; the dial intent carries it as a tel URI with its spaces
        // kept.
        actions(anna).clickOnItem(2);
        Intent call = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+49 170 1234567", call.getDataString());
        actions(anna).clickOnItem(3);
        // The started intent carries the send intent under EXTRA_INTENT, as a chooser does, and
        // the address goes into EXTRA_EMAIL as a one-element array.
        Intent mail = shadowOf(display).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"press@festival.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // add to the address book: asked, refused, the permission screen, granted there, added
        actions(anna).clickOnItem(0);
        // Index 0 first asks for WRITE_CONTACTS rather than writing at once.
        ShadowActivity.PermissionsRequest request = shadowOf(display).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS}, request.requestedPermissions);
        // A denial opens PermissionActivity for a result, and the check below shows nothing has
        // gone to the contacts provider yet.
        display.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult explain = shadowOf(display).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), explain.intent.getComponent().getClassName());
        assertTrue(shadowOf(display.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
        shadowOf(display.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // With the permission granted and RESULT_OK back from that screen, the app writes the
        // contact and shows the added toast.
        shadowOf(display).receiveResult(explain.intent, Activity.RESULT_OK, null);
        assertEquals(display.getString(R.string.contact_added_text), ShadowToast.getTextOfLatestToast());

        List<ContentProviderOperation> ops = shadowOf(display.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        List<String> written = new ArrayList<>();
        // A fake result for operation 0 whose URI ends in raw contact id 7; each later operation
        // must resolve its back reference to "7".
        ContentProviderResult[] rawContact = {new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/7"))};
        // Starts at 1 because operation 0 inserts the raw contact itself, as its URI is checked
        // below.
        for (int i = 1; i < ops.size(); i++) {
            ContentValues values = ops.get(i).resolveValueBackReferences(rawContact, i);
            assertEquals("7", values.getAsString(ContactsContract.Data.RAW_CONTACT_ID));
            String mime = values.getAsString(ContactsContract.Data.MIMETYPE);
            // Each data row becomes one text: given and family name, role and company, or street
            // and city. Any other kind is named by the last segment of its MIME type, such as
            // phone_v2, followed by DATA1.
            written.add(mime.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    ? values.getAsString(CommonDataKinds.StructuredName.GIVEN_NAME) + " " + values.getAsString(CommonDataKinds.StructuredName.FAMILY_NAME)
                    : mime.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    ? values.getAsString(CommonDataKinds.Organization.TITLE) + ", " + values.getAsString(CommonDataKinds.Organization.COMPANY)
                    : mime.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    ? values.getAsString(CommonDataKinds.StructuredPostal.STREET) + ", " + values.getAsString(CommonDataKinds.StructuredPostal.CITY)
                    : mime.substring(mime.lastIndexOf('/') + 1) + " " + values.getAsString(ContactsContract.Data.DATA1));
        }
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
        assertEquals(List.of("Anna Berger", "Press Officer, Festival Company", "Park Street 5, Berlin", "phone_v2 030/1234567",
                "phone_v2 +49 170 1234567", "email_v2 press@festival.example", "website " + base + "layers/a1/website1"), written);
    }

    @Test
    public void mapsQueryFromBothCoordinatesElseTheAddressPartsThere() throws Exception {
        String maps = "http://maps.google.com/?q=";
        // Only latitude is given, so the coordinates are not used and street, post code, city and
        // country are joined instead.
        assertEquals(maps + "Park+Street+5%2C+10115%2C+Berlin%2C+Germany",
                contact("'latitude':'52.52','street':'Park Street 5','postCode':'10115','city':'Berlin','country':'Germany'").getMapsQuery());
        // An empty street and a missing post code are left out of the query.
        assertEquals(maps + "Berlin%2C+Germany", contact("'street':'','city':'Berlin','country':'Germany'").getMapsQuery());
        // Longitude alone is not enough either, so the post code, the only address part, becomes
        // the query.
        assertEquals(maps + "10115", contact("'postCode':'10115','longitude':'13.405'").getMapsQuery());
        // Two coordinates that are not numbers, together with no address parts, give null.
        assertNull(contact("'latitude':'north','longitude':'east'").getMapsQuery());
    }

    private static ContactLayerInfo contact(String pAddress) throws Exception {
        // org.json accepts single quotes, so the fields need no escaping; they are wrapped in an
        // address-type contact layer.
        return new ContactLayerInfo(new JSONObject("{'type':'address','contact':{'address':{" + pAddress + "}}}"));
    }

    /** Lifts a finger on the view and returns the address that the app then shows outside. */
    private static String viewed(DisplayActivity pDisplay, View pView) {
        AppTestSupport.touchUp(pView);
        // The next started activity must be a view intent, and its data string is what the app
        // showed outside.
        Intent view = shadowOf(pDisplay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** Taps the card's name block and returns the actions dialog. */
    private static ShadowAlertDialog actions(View pCard) {
        AppTestSupport.touchUp(pCard.findViewById(R.id.nameLayout));
        // The dialog opened by the touch is the latest alert dialog Robolectric recorded.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog);
    }
}
