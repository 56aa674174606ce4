/*
 * Shows the contact layers of a channel asset, or of one stand-alone layer, as swipeable pages,
 * each page listing one contact's name, position, address, numbers, email, website and picture.
 * The outer fragment restores its source from saved state or arguments, and its pager adapter
 * rebuilds the filtered list of contact layers from those fields on every call. Each page is a
 * nested DetailsFragment built from one layer. Tapping a page's name, address or website opens an
 * action dialog, a maps query or a browser. Adding to the address book first checks the contacts
 * write permission and retries after the permission flow returns.
 */
package com.bratarel.print4d.android.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.PermissionActivity;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds its source in one of two modes: a channel plus the id of the selected asset, or a single
 * layer that belongs to no channel.
 */
public class ContactFragment extends Fragment {

    /**
     * When non-null, the adapter takes its layers from this channel's asset with selectedAssetId,
     * and singleLayer is not consulted.
     */
    private ChannelInfo channel;
    private String selectedAssetId;
    /**
     * Read by the adapter only while channel is null; if both are null the pager has no pages.
     */
    private LayerInfo singleLayer; //Not in a channel!

    /**
     * Assigned in onCreateView, so getVisibleLayer must not be called before the view exists.
     */
    private ViewPager mPager;
    private PageIndicator mIndicator;

    public ContactFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle pSavedInstanceState) {
        // Only the active mode is written: channel with its asset id, or else the single layer, so
        // after a restore the other mode's keys read back as null.
        super.onSaveInstanceState(pSavedInstanceState);
        if (channel != null) {
            pSavedInstanceState.putParcelable("channel", channel);
            pSavedInstanceState.putString("selectedAssetId", selectedAssetId);
        } else {
            pSavedInstanceState.putParcelable("singleLayer", singleLayer);
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {

        // Saved state takes priority over the arguments, and both use the same three keys; on
        // first creation the arguments bundle must be present.
        if (pSavedInstanceState != null) {
            channel = (ChannelInfo) pSavedInstanceState.getParcelable("channel");
            selectedAssetId = pSavedInstanceState.getString("selectedAssetId");
            singleLayer = (LayerInfo) pSavedInstanceState.getParcelable("singleLayer");
        } else {
            channel = (ChannelInfo) getArguments().getParcelable("channel");
            selectedAssetId = getArguments().getString("selectedAssetId");
            singleLayer = (LayerInfo) getArguments().getParcelable("singleLayer");
        }

        View view = pInflater.inflate(R.layout.contact_layout, pContainer, false);

        mPager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager is passed because the detail pages are fragments nested
        // inside this fragment.
        mPager.setAdapter(new ContactsAdapter(getChildFragmentManager()));

        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        // CirclePageIndicator.setViewPager needs the pager to already have an adapter, so the
        // adapter must be set first.
        mIndicator.setViewPager(mPager);

        return view;
    }

    //Clear the child fragment manager so it is not reused after detaching
    @Override
    public void onDetach() {
        super.onDetach();
        // The private field is reached through reflection and set to null; any failure, such as a
        // missing field, is only logged and detaching still completes.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            Log.e("Contact Fragment", "ERROR", e);
        }
    }

    /**
     * Rebuilds the adapter's list and returns the entry for the current page, or null when there
     * are no contact layers or the index is not below the list size.
     */
    public ContactLayerInfo getVisibleLayer() {
        ContactsAdapter adapter = (ContactsAdapter)mPager.getAdapter();
        return adapter.getLayerforIndex(mPager.getCurrentItem());
    }



    /**
     * Holds no list of its own: every call derives the pages from the outer fragment's channel,
     * selectedAssetId and singleLayer, so changing those fields changes what the next call sees.
     */
    public class ContactsAdapter extends FragmentPagerAdapter {

        public ContactsAdapter(FragmentManager pFm) {
            super(pFm);
        }

        /**
         * Returns null rather than an empty list whenever nothing qualifies: no source, an unknown
         * asset id, an asset without layers, or no matching layer, so callers only need a null
         * test.
         */
        private List<ContactLayerInfo> getContactLayers() {

            AssetInfo currentAssetInfo = null;
            List<LayerInfo> data = null;
            List<ContactLayerInfo> result = null;

            if (channel == null) {
                //Use single layer
                if (singleLayer == null) {
                    return null;
                }

                data = new ArrayList<LayerInfo>();
                data.add(singleLayer);
            } else {
                currentAssetInfo = channel.getAssetWithId(selectedAssetId);
                if (currentAssetInfo == null) {
                    return null;
                }

                data = currentAssetInfo.getLayers();
            }

            if (data != null && data.size() > 0) {
                result = new ArrayList<ContactLayerInfo>();
                for (LayerInfo nextLayer : data) {
                    // A layer is kept only when getLayerType() is 5 and it is a ContactLayerInfo;
                    // for example an asset with layers [contact of type 5, other layer, contact of
                    // type 5] yields a list of two, so the pager gets two pages in that order.
                    if (nextLayer.getLayerType() == 5 && nextLayer instanceof ContactLayerInfo) {
                        result.add((ContactLayerInfo) nextLayer);
                    }
                }
                if (result.isEmpty()) {
                    result = null;
                }
            }

            return result;
        }

        @Override
        public int getCount() {
            List<ContactLayerInfo> contacts = getContactLayers();
            // A null list counts as zero pages.
            return contacts != null ? contacts.size() : 0;
        }

        public ContactLayerInfo getLayerforIndex(int pIndex) {
            List<ContactLayerInfo> contacts = getContactLayers();
            // Guards against an index past the end, which getCurrentItem can return as 0 when the
            // pager has no pages.
            if (contacts != null && contacts.size() > pIndex) {
                return contacts.get(pIndex);
            }
            return null;
        }

        @Override
        public Fragment getItem(int pPosition) {

            // The pager asks only for positions below getCount, so the list is non-null here; each
            // page receives its own layer through newInstance.
            return DetailsFragment.newInstance(getContactLayers().get(pPosition));
        }
    }


    /**
     * One pager page for one contact layer: fills the labels, wires touches on the name, address
     * and website areas, and runs the address-book insert with its permission round trip.
     */
    public static class DetailsFragment extends Fragment {

        /**
         * Read from the arguments in onCreateView and cleared in onDestroyView; addContact and the
         * address touch listener use it while the view exists.
         */
        private ContactLayerInfo data;
        /**
         * Kept so onDestroyView can reset the scroll view's background to transparent.
         */
        private ScrollView bgScroll;

        //Cached
        private String websiteUrl = null;
        /**
         * These four are filled in onCreateView from the first non-empty contact entry of each
         * type, and onDestroyView does not clear them, so a recreated view keeps the values found
         * first; showContactActions reads phone, mobile and email, the website listener reads
         * websiteUrl.
         */
        private String phoneNumber = null;
        private String mobileNumber = null;
        private String emailAddress = null;

        /**
         * With a null layer no arguments bundle is attached to the new fragment.
         */
        public static DetailsFragment newInstance(ContactLayerInfo pLayer) {
            DetailsFragment f = new DetailsFragment();

            if (pLayer != null) {
                Bundle args = new Bundle();
                args.putParcelable("data", pLayer);
                f.setArguments(args);
            }

            return f;
        }

        @Override
        public void onDestroyView() {
            this.data = null;
            if (bgScroll != null) {
                bgScroll.setBackgroundColor(Color.TRANSPARENT);
            }
            super.onDestroyView();
        }

        private void showContactActions() {

            List<CharSequence> itemsArr = new ArrayList<>();
            // The list order is fixed: the add-to-address-book entry first, then whichever of
            // phone, mobile and email are set, then cancel; with none set the dialog has two
            // entries.
            itemsArr.add(0, getString(R.string.contact_button_add_to_addressbook));

            if (phoneNumber != null) {
                itemsArr.add(phoneNumber);
            }
            if (mobileNumber != null) {
                itemsArr.add(mobileNumber);
            }
            if (emailAddress != null) {
                itemsArr.add(emailAddress);
            }
            itemsArr.add(getString(R.string.action_cancel));

            final CharSequence[] items = new CharSequence[itemsArr.size()];
            itemsArr.toArray(items);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Clicks are dispatched by the text of the chosen entry rather than its position,
            // tested in order: the add-to-address-book label, a phone number, then an email
            // address; text matching none of them does nothing beyond the dialog closing.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface pDialog, int pItem) {

                    if (items.length > pItem) {
                        if (getString(R.string.contact_button_add_to_addressbook).equalsIgnoreCase(items[pItem].toString())) {
                            addContact();

                        } else if (isPhoneNrValid(items[pItem].toString())) {
                            // Phone is tested before email, so a text matching both would dial;
                            // the tel URI carries the unmodified item text, slashes included, even
                            // though isPhoneNrValid checked a copy without them.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + items[pItem].toString()));
                            startActivity(callIntent);

                        } else if (isValidEmail(items[pItem].toString())) {
                            // The address goes into EXTRA_EMAIL as a one-element array, and the
                            // message/rfc822 type plus a chooser let the user pick the mail app.
                            Intent email = new Intent(Intent.ACTION_SEND);
                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{items[pItem].toString()});
                            email.setType("message/rfc822");
                            startActivity(Intent.createChooser(email, getString(R.string.choose_email_client)));
                        }
                    }
                }
            });
            AlertDialog alert = builder.create();
            // The dialog's list view and its adapter exist only once the dialog is shown, so the
            // restyling is done in onShow by swapping in a wrapping adapter.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface alert) {
                    final ListView listView = ((AlertDialog) alert).getListView();
                    final ListAdapter originalAdapter = listView.getAdapter();
                    // Every method delegates to the dialog's original adapter except getView,
                    // which restyles each row after the original builds it.
                    final ListAdapter newAdapter = new ListAdapter() {
                        @Override
                        public int getCount() {
                            return originalAdapter.getCount();
                        }

                        @Override
                        public Object getItem(int id) {
                            return originalAdapter.getItem(id);
                        }

                        @Override
                        public long getItemId(int id) {
                            return originalAdapter.getItemId(id);
                        }

                        @Override
                        public int getItemViewType(int id) {
                            return originalAdapter.getItemViewType(id);
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = originalAdapter.getView(position, convertView, parent);
                            // The cast assumes each row the original adapter builds is a TextView.
                            TextView textView = (TextView) v;
                            textView.setTextColor(getResources().getColor(R.color.tint_color));

                            Typeface titleFont = Print4DManager.getCustomRegularTypeface();
                            if (titleFont != null) {
                                // With the custom font the size is 18sp; without it,
                                // setTextSize(16) uses its default unit, which is also sp.
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                textView.setTypeface(titleFont);
                            } else {
                                textView.setTextSize(16);
                            }

                            textView.setGravity(Gravity.CENTER);
                            return v;
                        }

                        @Override
                        public int getViewTypeCount() {
                            return originalAdapter.getViewTypeCount();
                        }

                        @Override
                        public boolean hasStableIds() {
                            return originalAdapter.hasStableIds();
                        }

                        @Override
                        public boolean isEmpty() {
                            return originalAdapter.isEmpty();
                        }

                        @Override
                        public void registerDataSetObserver(DataSetObserver observer) {
                            originalAdapter.registerDataSetObserver(observer);
                        }

                        @Override
                        public void unregisterDataSetObserver(DataSetObserver observer) {
                            originalAdapter.unregisterDataSetObserver(observer);
                        }

                        @Override
                        public boolean areAllItemsEnabled() {
                            return originalAdapter.areAllItemsEnabled();
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            return originalAdapter.isEnabled(position);
                        }
                    };
                    listView.setAdapter(newAdapter);
                }
            });
            alert.show();
        }

        private void addContact() {

            // When the permission is missing, the request is sent with this fragment's request
            // code, and the insert is retried from onRequestPermissionsResult.
            if (PermissionActivity.hasWriteContactsPermission(this.getContext())) {
                //Have Permissions, Do the thing!
                String errorMessage = Print4DManager.addContact(data);
                // A null return means the insert succeeded; any other string is shown after the
                // failure text in a long toast.
                if (errorMessage == null) {
                    Toast.makeText(getActivity(), getString(R.string.contact_added_text), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.contact_not_added_text) + ": " + errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                //Ask for permissions
                this.requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, PermissionActivity.REQUEST_CODE_WRITE_CONTACTS_PERMISSION);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               @NonNull String permissions[], @NonNull int[] grantResults) {
            // The outcome is read from the current permission state, not from grantResults; if
            // still missing, PermissionActivity is started under DisplayActivity's request code,
            // which onActivityResult handles, and if granted addContact runs again and now takes
            // the insert path.
            switch (requestCode) {
                case PermissionActivity.REQUEST_CODE_WRITE_CONTACTS_PERMISSION:
                    if (!PermissionActivity.hasWriteContactsPermission(this.getContext()) ) {
                        PermissionActivity.startInstance(this, Manifest.permission.WRITE_CONTACTS, DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY);
                    } else {
                        this.addContact();
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // resultCode and the returned intent are ignored; only the permission state after
            // returning decides whether the insert is retried.
            switch (requestCode) {
                case DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY:
                    if (PermissionActivity.hasWriteContactsPermission(this.getContext())) {
                        //have
                        this.addContact();
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }

        private boolean isValidEmail(String pTarget) {
            // Null gives false; otherwise the whole string must match Patterns.EMAIL_ADDRESS.
            return pTarget == null ? false : Patterns.EMAIL_ADDRESS.matcher(pTarget).matches();
        }

        private boolean isPhoneNrValid(String pTarget) {
            boolean nrIsValid = false;
            if (pTarget != null) {
                // Slashes are removed and the ends trimmed before Patterns.PHONE has to match the
                // whole text; for example " 089/123 456" is tested as "089123 456". Null gives
                // false.
                String target = pTarget.replace("/", "");
                nrIsValid = Patterns.PHONE.matcher(target.trim()).matches();
            }
            return nrIsValid;
        }

        @Override
        public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
            View v = null;

            // The arguments bundle must exist here, which newInstance guarantees only for a
            // non-null layer.
            data = (ContactLayerInfo) getArguments().getParcelable("data");

            // With no container or no contact data the page returns no view at all.
            if (pContainer == null || data == null) {
                return v;
            }

            v = pInflater.inflate(R.layout.contact_detail_layout, pContainer, false);

            bgScroll = (ScrollView) v.findViewById(R.id.bgScroll);
            ImageView userIcon = (ImageView) v.findViewById(R.id.userIcon);

            TextView firstLastName = (TextView) v.findViewById(R.id.firstLastName);
            TextView posCompanyLabel = (TextView) v.findViewById(R.id.posCompanyLabel);

            TextView phoneNrLabel = (TextView) v.findViewById(R.id.phoneNrLabel);
            TextView mobileNrLabel = (TextView) v.findViewById(R.id.mobileNrLabel);
            TextView emailLabel = (TextView) v.findViewById(R.id.emailLabel);
            TextView streetNr = (TextView) v.findViewById(R.id.streetNr);
            TextView postCity = (TextView) v.findViewById(R.id.postCity);
            TextView websiteLabel = (TextView) v.findViewById(R.id.websiteLabel);

            RelativeLayout nameLayout = (RelativeLayout) v.findViewById(R.id.nameLayout);
            RelativeLayout addressLayout = (RelativeLayout) v.findViewById(R.id.addressLayout);
            RelativeLayout websiteLayout = (RelativeLayout) v.findViewById(R.id.websiteLayout);

            ImageView webIcon = (ImageView) v.findViewById(R.id.webIcon);
            // Both icons are recolored with the tint color from the app resources.
            webIcon.setColorFilter(getActivity().getResources().getColor(R.color.tint_color));
            ImageView userIconPlaceholder = (ImageView) v.findViewById(R.id.userIconPlaceholder);
            userIconPlaceholder.setColorFilter(getActivity().getResources().getColor(R.color.tint_color));

            //SetListeners for the actions!
            nameLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent pEvent) {

                    // Acting only on ACTION_UP and returning true for every event consumes the
                    // whole gesture, so one tap opens the dialog once, on release.
                    if (pEvent.getAction() == MotionEvent.ACTION_UP) {
                        showContactActions();
                    }
                    return true;
                }
            });

            addressLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent pEvent) {

                    if (pEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The layer's maps query is parsed as a complete URI for ACTION_VIEW; a
                        // null or empty query leaves the tap without effect.
                        String query = data.getMapsQuery();

                        if (query != null && query.length() > 0) {

                            Uri uriUrl = Uri.parse(query);
                            Intent launchExternal = new Intent(Intent.ACTION_VIEW, uriUrl);
                            startActivity(launchExternal);
                        }
                    }
                    return true;
                }
            });

            websiteLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent pEvent) {

                    if (pEvent.getAction() == MotionEvent.ACTION_UP) {
                        String query = websiteUrl;

                        if (query != null && query.length() > 0) {

                            if (!query.startsWith("http")) {
                                query = "http://" + query;
                            }

                            Uri uriUrl = Uri.parse(query);
                            Intent launchExternal = new Intent(Intent.ACTION_VIEW, uriUrl);
                            startActivity(launchExternal);
                        }
                    }
                    return true;
                }
            });

            //Apply custom fonts
            Typeface dinRoundProBold = Print4DManager.getCustomBoldTypeface();
            Typeface dinRoundRegular = Print4DManager.getCustomRegularTypeface();

            // Without the bold custom font, the name falls back to the default typeface in bold;
            // without the regular one, the other labels keep the layout's font.
            if (dinRoundProBold != null) {
                firstLastName.setTypeface(dinRoundProBold);
            } else {
                firstLastName.setTypeface(null, Typeface.BOLD);
            }

            if (dinRoundRegular != null) {
                posCompanyLabel.setTypeface(dinRoundRegular);
                phoneNrLabel.setTypeface(dinRoundRegular);
                mobileNrLabel.setTypeface(dinRoundRegular);
                emailLabel.setTypeface(dinRoundRegular);
                websiteLabel.setTypeface(dinRoundRegular);
                streetNr.setTypeface(dinRoundRegular);
                postCity.setTypeface(dinRoundRegular);
            }

            // The name reads last name first: both present give "Last, First", and either alone
            // appears without the comma.
            StringBuffer nameLine = new StringBuffer("");
            if (data.getLastName() != null && data.getLastName().length() > 0) {
                nameLine.append(data.getLastName());
            }

            if (data.getFirstName() != null && data.getFirstName().length() > 0) {
                if (nameLine.length() > 0) {
                    nameLine.append(", ");
                }
                nameLine.append(data.getFirstName());
            }

            // The label is hidden when the joined text is empty or only whitespace.
            if (nameLine.toString().trim().length() > 0) {
                firstLastName.setText(nameLine.toString());
                firstLastName.setVisibility(View.VISIBLE);
            } else {
                firstLastName.setVisibility(View.GONE);
            }

            // Built the same way as the name line: position, then company, joined by ", " only
            // when both are present.
            StringBuffer positionCompanyLine = new StringBuffer("");
            if (data.getPosition() != null && data.getPosition().length() > 0) {
                positionCompanyLine.append(data.getPosition());
            }

            if (data.getCompany() != null && data.getCompany().length() > 0) {
                if (positionCompanyLine.length() > 0) {
                    positionCompanyLine.append(", ");
                }
                positionCompanyLine.append(data.getCompany());
            }

            if (positionCompanyLine.toString().trim().length() > 0) {
                posCompanyLabel.setText(positionCompanyLine.toString());
                posCompanyLabel.setVisibility(View.VISIBLE);
            } else {
                posCompanyLabel.setVisibility(View.GONE);
            }

            // Set when either the street line or the postcode/city line is shown; with neither,
            // the whole address block, including its touch target, is hidden.
            boolean hasAddress = false;
            if (data.getStreet() != null && data.getStreet().length() > 0) {
                streetNr.setVisibility(View.VISIBLE);
                streetNr.setText(data.getStreet());
                hasAddress = true;
            } else {
                streetNr.setVisibility(View.GONE);
            }

            // Postcode comes first, then city, joined by ", "; a city alone shows without the
            // separator.
            StringBuffer postCodeCityLine = new StringBuffer("");
            if (data.getPostCode() != null && data.getPostCode().length() > 0) {
                postCodeCityLine.append(data.getPostCode());
            }

            if (data.getCity() != null && data.getCity().length() > 0) {
                if (postCodeCityLine.length() > 0) {
                    postCodeCityLine.append(", ");
                }
                postCodeCityLine.append(data.getCity());
            }

            if (postCodeCityLine.toString().trim().length() > 0) {
                postCity.setVisibility(View.VISIBLE);
                postCity.setText(postCodeCityLine.toString());
                hasAddress = true;
            } else {
                postCity.setVisibility(View.GONE);
            }

            if (hasAddress) {
                addressLayout.setVisibility(View.VISIBLE);
            } else {
                addressLayout.setVisibility(View.GONE);
            }

            //Contacts
            if (data.getContacts() != null && data.getContacts().size() > 0) {

                // Type 1 fills phoneNumber, 2 mobileNumber, 4 emailAddress and 5 websiteUrl; other
                // types are ignored, empty details are skipped, and only the first non-empty value
                // of each type is kept, so entries [1:"111", 1:"222"] leave phoneNumber as "111".
                for (int i = 0; i < data.getContacts().size(); i++) {
                    int nextType = data.getContacts().get(i).getType();


                    String nextValue = data.getContacts().get(i).getDetail();

                    if (nextValue == null || nextValue.length() == 0) {
                        continue;
                    }

                    switch (nextType) {
                        case 1:
                            if (phoneNumber == null) {
                                phoneNumber = nextValue;
                            }
                            break;
                        case 2:
                            if (mobileNumber == null) {
                                mobileNumber = nextValue;
                            }
                            break;
                        case 4:
                            if (emailAddress == null) {
                                emailAddress = nextValue;
                            }
                            break;
                        case 5:
                            if (websiteUrl == null) {
                                websiteUrl = nextValue;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // A website consisting only of whitespace counts as absent and hides the whole website
            // block; otherwise the block and its icon are shown.
            if (websiteUrl != null && websiteUrl.trim().length() > 0) {
                websiteLabel.setText(websiteUrl);
                websiteLayout.setVisibility(View.VISIBLE);
                webIcon.setVisibility(View.VISIBLE);
            } else {
                websiteLayout.setVisibility(View.GONE);
            }

            // Each number or address label is shown only when its cached value has non-whitespace
            // content.
            if (phoneNumber != null && phoneNumber.trim().length() > 0) {
                phoneNrLabel.setText(phoneNumber);
                phoneNrLabel.setVisibility(View.VISIBLE);
            } else {
                phoneNrLabel.setVisibility(View.GONE);
            }

            if (mobileNumber != null && mobileNumber.trim().length() > 0) {
                mobileNrLabel.setText(mobileNumber);
                mobileNrLabel.setVisibility(View.VISIBLE);
            } else {
                mobileNrLabel.setVisibility(View.GONE);
            }

            if (emailAddress != null && emailAddress.trim().length() > 0) {
                emailLabel.setText(emailAddress);
                emailLabel.setVisibility(View.VISIBLE);
            } else {
                emailLabel.setVisibility(View.GONE);
            }

            // The picture is loaded from the preview URL through Print4DManager.displayImage with
            // the user icon drawable passed as the fallback resource; without a URL the image view
            // is hidden.
            String prevUrl = data.getPreviewUrl();
            if (prevUrl != null && prevUrl.length() > 0) {
                userIcon.setVisibility(View.VISIBLE);
                Print4DManager.displayImage(prevUrl, userIcon, R.drawable.contacts_user_icon);
            } else {
                userIcon.setVisibility(View.GONE);
            }
            
            return v;
        }
    }
}
