/*
 * Shows one asset of a channel as bottom-bar tabs, where each tab holds a stack of fragments, and
 * sends navigation to other assets back to the calling activity through result intents. onCreate
 * restores or reads the channel and selected asset, then setUpBottomBar builds up to five tabs
 * from the asset's layer group types. showTab, showSubfragment and onBackPressed swap fragments in
 * R.id.fragment_container and keep activeFragmentIndex and activeFragmentTag in step for
 * onSaveInstanceState. Scanner, search, help and video screens are started for a result and
 * answered in onActivityResult, which either opens another DisplayActivity through
 * LoadChannelByAssetIdTask or finishes with RESULT_FIRST_USER so the caller loads the asset.
 */
package com.bratarel.print4d.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.AppLayerInfo;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.data.CalendarLayerInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.data.InfoLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.data.OfferLayerInfo;
import com.bratarel.print4d.android.data.PromotionLayerInfo;
import com.bratarel.print4d.android.data.PublishedAssetData;
import com.bratarel.print4d.android.data.SearchResponse;
import com.bratarel.print4d.android.data.WebsiteLayerInfo;
import com.bratarel.print4d.android.fragments.CalendarFragment;
import com.bratarel.print4d.android.fragments.ContactFragment;
import com.bratarel.print4d.android.fragments.DynamicFragment;
import com.bratarel.print4d.android.fragments.EventFragment;
import com.bratarel.print4d.android.fragments.GalerieFragment;
import com.bratarel.print4d.android.fragments.InfoFragment;
import com.bratarel.print4d.android.fragments.PromoListFragment;
import com.bratarel.print4d.android.fragments.PromotionFragment;
import com.bratarel.print4d.android.fragments.WebviewFragment;
import com.bratarel.print4d.android.util.AnimationUtil;
import com.bratarel.print4d.android.util.DisplayTab;
import com.bratarel.print4d.android.util.ForwardFileChooserResultListener;
import com.bratarel.print4d.android.util.ForwardScanResultListener;
import com.bratarel.print4d.android.util.OnFileChooserRequestedListener;
import com.bratarel.print4d.android.util.OnScanRequestedListener;
import com.bratarel.print4d.android.util.TopNavigationItem;
import com.bratarel.print4d.android.webservices.RequestCallback;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments call back into this activity through the listener interfaces it implements: calendar
 * events, other assets, promo layers, dynamic tiles, scan requests and file chooser requests each
 * lead to a subfragment, a new asset or a started activity. Bottom bar buttons reach it through
 * onClick.
 */
public class DisplayActivity extends BaseActivity implements View.OnClickListener, CalendarFragment.OnEventSelectedListener, InfoFragment.OnOtherAssetSelectedListener, PromoListFragment.OnPromoSelectedListener, DynamicFragment.OnDynamicTileSelectedListener, OnScanRequestedListener, OnFileChooserRequestedListener {

    private static final String TAG = "DisplayActivity";
    /**
     * Request code handed to PermissionActivity when the camera permission was refused; its result
     * re-checks the permission in onActivityResult.
     */
    public static final int REQUEST_CODE_PERMISSION_ACTIVITY = 24;
    /**
     * Request codes for the video screens, matched in onActivityResult, where RESULT_OK is treated
     * like a scanner result.
     */
    public static final int SHOW_STREAMING_VIDEO = 23;
    public static final int SHOW_YOUTUBE_VIDEO = 22;

    /**
     * Fragment tags passed to the FragmentManager; findFragmentByTag on them decides whether a
     * fragment is attached again or added fresh, and whether a restored fragment can be reused in
     * setUpBottomBar.
     */
    private static final String GALLERY_FRAGMENT_ROOT_TAG = "galleryfragtag";
    private static final String CONTACT_FRAGMENT_ROOT_TAG = "contactfragtag";
    private static final String CALENDAR_FRAGMENT_ROOT_TAG = "calendarfragtag";
    private static final String PROMO_FRAGMENT_ROOT_TAG = "promofragtag";
    private static final String INFO_FRAGMENT_ROOT_TAG = "infofragtag";
    private static final String PROMO_APP_FRAGMENT_TAG = "apptag";
    private static final String PROMO_PROMO_FRAGMENT_TAG = "promodettag";
    private static final String PROMO_OFFER_FRAGMENT_TAG = "offertag";
    private static final String CALENDAR_EVENT_FRAGMENT_TAG = "eventfragtag";
    /**
     * Private request codes for activities started for a result; each one has its own branch in
     * onActivityResult.
     */
    private static final int TRACKED_ITEM = 18;
    private static final int SHOW_NEW_ASSET = 19;
    private static final int SHOW_SEARCH_RESULT = 21;
    private static final int SHOW_HELP_AND_BOOKMARKS = 20;
    private static final int FILECHOOSER_RESULTCODE = 199;

    /**
     * Upper bound on bottom bar tabs; every tab kind after the info tab is added only while the
     * list is below this size.
     */
    private final int maxTabs = 5;
    private RelativeLayout contentLayout;

    /**
     * Position of the visible fragment inside the selected tab's stack, where 0 is the tab's root.
     * It is saved with activeFragmentTag, and a value above 0 on restore makes setUpBottomBar
     * rebuild that subfragment.
     */
    private int activeFragmentIndex;
    private String activeFragmentTag;

    /**
     * Tabs in bottom bar order; selectedTabIndex indexes into this list and is kept in step by
     * showTab.
     */
    private ArrayList<DisplayTab> tabs;
    private ChannelInfo data;
    /**
     * Id of the asset this activity shows; it is checked against data in onCreate and passed to
     * every root fragment.
     */
    private String selectedAssetId;
    private int selectedTabIndex;
    private LinearLayout bottomBar;
    /**
     * Set by onScanRequested when a fragment asked for a scan, read and cleared once in the
     * TRACKED_ITEM result branch so the scan result goes to that fragment instead of opening a new
     * asset.
     */
    private boolean forwardScanResult;
    /**
     * Guards against starting the scanner twice; it is cleared when the scanner result or a cancel
     * comes back.
     */
    private boolean isShowingScanner;
    /**
     * Guards against opening help and bookmarks twice; cleared in the SHOW_HELP_AND_BOOKMARKS
     * branch or on cancel.
     */
    private boolean isShowingHelpAndBookmarks;
    private View errorNetworkView;
    private TextView hudText;
    private TextView title;
    /**
     * Entries of the title dropdown set by setTitle; dialog positions at or past its size belong
     * to the appended cancel row.
     */
    private List<TopNavigationItem> topNavigationItems;

    // notification bar
    private View pushSettingView;
    /**
     * Switch in the push setting panel; a user toggle sends updateBookmark and disables the switch
     * until bookmarkCurrentAsset enables it again.
     */
    private SwitchCompat pushSwitchView;

    /**
     * Loaded lazily from application.properties the first time an unknown menu item is selected,
     * then kept for later menu lookups.
     */
    private Properties configFile;

    /**
     * A "change mainasset" broadcast finishes this activity and asks the caller to load the asset
     * in the "assetId" extra, with no layer.
     */
    private final BroadcastReceiver changeMainAssetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            goBackToMainAndLoad(pIntent.getStringExtra("assetId"),null);
        }
    };

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // Both receivers are registered before any early return below and unregistered in
        // onDestroy, so each create has a matching destroy.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("push message"));
        registerReceiver(changeMainAssetBroadcastReceiver, new IntentFilter("change mainasset"));
        setContentView(R.layout.activity_display);
        initViews();
        // With the custom font both the title and hud text get 18sp in that font; without it only
        // the title changes, to bold 16sp.
        Typeface titleFont = Print4DManager.getCustomRegularTypeface();
        if (titleFont != null) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(titleFont);
            hudText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            hudText.setTypeface(titleFont);
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTypeface(null, Typeface.BOLD);
        }

        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);

        // A saved state takes precedence over the launching intent, so after recreation the
        // channel, tab index and fragment position all come from the bundle.
        if (pSavedInstanceState != null) {
            data = pSavedInstanceState.getParcelable("data");
            selectedAssetId = pSavedInstanceState.getString("selectedAssetId");
            selectedTabIndex = pSavedInstanceState.getInt("selectedTabIndex");
            activeFragmentIndex = pSavedInstanceState.getInt("activeFragmentIndex");
            activeFragmentTag = pSavedInstanceState.getString("activeFragmentTag");
            // The title text saved by onSaveInstanceState is reused as is; when absent, the asset
            // title or an empty string is used.
            String currentTitle = pSavedInstanceState.getString("currentTitle");
            if (currentTitle != null) {
                setTitle(currentTitle,null);
            } else {
                AssetInfo asset = data.getAssetWithId(selectedAssetId);
                if (asset != null && asset.getTitle() != null) {
                    setTitle(asset.getTitle(),null);
                } else {
                    setTitle("",null);
                }
            }
        } else {
            Intent myIntent = getIntent();
            data = myIntent.getParcelableExtra("data");
            selectedAssetId = myIntent.getStringExtra("selectedAssetId");
        }

        // Without the channel or with an asset id the channel does not contain, the activity
        // finishes with the -192 result that onActivityResult treats as an error to pass further
        // down.
        if (data == null || data.getAssetWithId(selectedAssetId) == null) {
            goBackToMainAndShowError();
            return;
        }

        // setUpBottomBar must run before any showTab call because it fills tabs; setupToolbar
        // comes after it and reads the selected asset from data.
        setUpBottomBar(pSavedInstanceState);

        if (tabs.size() < selectedTabIndex) {
            selectedTabIndex = 0;
        }

        setupToolbar();

        // Only on a first launch, a selectedLayerId extra that names an app, promotion or offer
        // layer opens that layer straight away as a subfragment of the promo tab.
        if (pSavedInstanceState == null) {
            String selectedLayerId = this.getIntent().getStringExtra("selectedLayerId");
            if (selectedLayerId != null) {
                AssetInfo asset = data.getAssetWithId(selectedAssetId);
                LayerInfo layer = asset.getLayerForId(selectedLayerId);
                if (layer != null && (layer instanceof AppLayerInfo || layer instanceof PromotionLayerInfo || layer instanceof OfferLayerInfo)) {
                    // Find the tab with the promo data-layer in it
                    int promoTabIndex = selectedTabIndex;
                    for (DisplayTab nextTab : tabs) {
                        Fragment frag = nextTab.getActiveFragment();
                        if (frag != null && frag instanceof PromoListFragment) {
                            promoTabIndex = tabs.indexOf(nextTab);
                            break;
                        }
                    }
                    showTab(tabs.get(promoTabIndex));
                    onPromoSelectedLayer(layer);
                    // Returning here skips the default showTab below, which would otherwise switch
                    // away from the promo tab just shown.
                    return;
                }
            }
        }

        // showTab runs only when selectedTabIndex names an existing tab; with no tabs at all
        // nothing is placed in the fragment container.
        if (tabs.size() > selectedTabIndex) {
            showTab(tabs.get(selectedTabIndex));
        }
    }

    private void initViews() {
        // progressHUD is inherited from BaseActivity; setLoading below toggles it.
        progressHUD = (RelativeLayout) findViewById(R.id.loadingProgressHUD);
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        errorNetworkView = findViewById(R.id.view_network_error);
        // Retry only swaps the error view back to the content; it starts no new request.
        errorNetworkView.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentLayout.setVisibility(View.VISIBLE);
                errorNetworkView.setVisibility(View.GONE);
            }
        });
        setLoading(false);
        contentLayout.setVisibility(View.VISIBLE);
        title = (TextView) findViewById(R.id.title);
        hudText = (TextView) findViewById(R.id.hudText);

        // notification bar
        pushSettingView = findViewById(R.id.pushSetting);
        View closePushSettingView = pushSettingView.findViewById(R.id.close);
        closePushSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtil.collapse(pushSettingView);
            }
        });
        pushSwitchView = (SwitchCompat) pushSettingView.findViewById(R.id.switchView);
        // Each toggle sends the new state to the bookmark manager and collapses the panel once any
        // response arrives, whether or not it succeeded.
        pushSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                compoundButton.setEnabled(false);
                ManagerProvider.getBookmarkManager().updateBookmark(data, isChecked, new RequestCallback<Void>() {
                    @Override
                    public void onResponse(boolean isSuccessful, Void response) {
                        AnimationUtil.collapse(pushSettingView);
                    }
                });
            }
        });
    }

    /**
     * The action bar's up indicator is replaced by a bookmark star, so android.R.id.home in
     * onOptionsItemSelected acts as the bookmark button; the toolbar's own title is hidden because
     * the custom title TextView is used.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        boolean isBookmarked = data.getSelectedAsset().isBookmarked();
        setupBookmarkIcon(isBookmarked);
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
    }

    /**
     * A null argument means the stored state is asked for: hasPersistedBookmark on the selected
     * asset id decides the icon. True or false picks star_pressed or star_normal directly, tinted
     * with tint_color.
     */
    private void setupBookmarkIcon(Boolean isBookmarked) {
        if (getSupportActionBar() != null) {
            Drawable starDrawable = ContextCompat.getDrawable(this, (isBookmarked == null ? ManagerProvider.getBookmarkManager().hasPersistedBookmark(data.getSelectedAssetId()) : isBookmarked) ? R.drawable.star_pressed : R.drawable.star_normal);
            starDrawable.setColorFilter(ContextCompat.getColor(this, R.color.tint_color), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(starDrawable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing null re-reads the persisted bookmark state, so the star is current after
        // returning from screens that may have changed bookmarks.
        setupBookmarkIcon(null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mHandleMessageReceiver);
        unregisterReceiver(changeMainAssetBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void showAssetFromPushNotification(@NonNull final String assetId, @Nullable final String layerId) {
        // AsyncTask.execute has to be called on the main thread, and callers such as the dialog
        // and fragment callbacks reach this through runOnUiThread.
        runOnUiThread(new Runnable() {

            public void run() {
                String[] params = new String[]{assetId};
                if (null != layerId) {
                    params = new String[]{assetId, layerId};
                }
                LoadChannelByAssetIdTask task = new LoadChannelByAssetIdTask();
                task.execute(params);
            }
        });
    }

    /**
     * Replaces the dropdown items on each call; passing null or an empty list removes the dropdown
     * arrow and makes the title unclickable.
     */
    public void setTitle(String pTitle, List<TopNavigationItem> pTopNavigationItems) {
        this.topNavigationItems = pTopNavigationItems;
        title.setText(pTitle);

        if (topNavigationItems != null && topNavigationItems.size() > 0) {
            title.setClickable(true);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTopNavigationItems();
                }
            });
            setTitleDropdown(true);
        } else {
            title.setClickable(false);
            setTitleDropdown(false);
        }
    }

    private void setTitleDropdown(boolean enabled) {
        Drawable drawable = enabled ? ContextCompat.getDrawable(this, R.drawable.titledown) : null;
        // The arrow drawable is placed below the title text, the fourth position of
        // setCompoundDrawablesWithIntrinsicBounds.
        title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
    }

    /**
     * Expects a JSON object with a title under "t" and an item array under "i", where each item
     * has "t" (title), "a" (asset id) and optionally "r". A missing "t" or "i" throws
     * JSONException, which is logged and leaves the title unchanged.
     */
    public void parseAndShowTopNavigation(String pJSONStringTop) {
        try {
            JSONObject top = new JSONObject(pJSONStringTop);
            final String parsedTitle = top.getString("t");
            JSONArray topJSONItems = top.getJSONArray("i");
            ArrayList<TopNavigationItem> parsedTopNavigationItems = new ArrayList<>();
            if (topJSONItems != null && topJSONItems.length() > 0) {

                for (int i = 0; i < topJSONItems.length(); i++) {
                    JSONObject nObj = (JSONObject) topJSONItems.get(i);
                    // Items lacking a title or asset id are skipped rather than failing the whole
                    // list.
                    if (nObj != null && nObj.has("t") && nObj.has("a")) {
                        boolean root = false;
                        // Only an "r" value equal to "1", case ignored, marks a root item. For
                        // example {"t":"A","a":"x","r":"1"} becomes a root item A, and the same
                        // without "r" becomes a normal item.
                        if (nObj.has("r") && (nObj.getString("r")).equalsIgnoreCase("1")) {
                            root = true;
                        }

                        TopNavigationItem item = new TopNavigationItem(nObj.getString("t"), nObj.getString("a"), root);
                        parsedTopNavigationItems.add(item);

                    }
                }

            }
            if (parsedTitle != null) {

                // The title is posted to the UI thread because this method may be called from a
                // fragment's own callback thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setTitle(parsedTitle, parsedTopNavigationItems);
                    }
                });
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error parsing json ", ex);
        }
    }

    /**
     * Lists every navigation title followed by a cancel entry, so with three items position 3 is
     * cancel. A root item finishes this activity so the caller loads the asset; any other item
     * opens it in a new DisplayActivity.
     */
    private void showTopNavigationItems() {
        List<CharSequence> itemsArr = new ArrayList<>();
        for (TopNavigationItem nextTopItem : topNavigationItems) {
            itemsArr.add(nextTopItem.getTitle());
        }
        itemsArr.add(getString(R.string.action_cancel));

        CharSequence[] items = new CharSequence[itemsArr.size()];
        itemsArr.toArray(items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface pDialog, int pItem) {
                Log.i(TAG, "CLICKED: " + pItem);

                // The size check keeps the cancel position from indexing past the list; clicking
                // cancel just closes the dialog.
                if (topNavigationItems != null && pItem < topNavigationItems.size()) {
                    final String iAssetId = topNavigationItems.get(pItem).getAssetId();
                    if (topNavigationItems.get(pItem).isRoot()) {
                        goBackToMainAndLoad(iAssetId,null);
                    } else {
                        showAssetFromPushNotification(iAssetId,null);
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        // The dialog's list only exists once it is shown, so the adapter is wrapped in onShow:
        // each row gets restyled while every other adapter call is delegated to the original one.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface pAlert) {
                ListView listView = alert.getListView();
                final ListAdapter originalAdapter = listView.getAdapter();

                listView.setAdapter(new ListAdapter() {

                    public int getCount() {
                        return originalAdapter.getCount();
                    }

                    public Object getItem(int pId) {
                        return originalAdapter.getItem(pId);
                    }

                    public long getItemId(int pId) {
                        return originalAdapter.getItemId(pId);
                    }

                    public int getItemViewType(int pId) {
                        return originalAdapter.getItemViewType(pId);
                    }

                    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
                        final View view = originalAdapter.getView(pPosition, pConvertView, pParent);

                        TextView textView = (TextView) view;
                        textView.setTextColor(getResources().getColor(R.color.tint_color));
                        Typeface titleFont = Print4DManager.getCustomRegularTypeface();
                        if (titleFont != null) {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            textView.setTypeface(titleFont);
                        } else {
                            // Without a unit, setTextSize uses sp, matching the 16sp used for the
                            // title when no custom font exists.
                            textView.setTextSize(16);
                        }

                        textView.setGravity(Gravity.CENTER);

                        // Positions past the last navigation item are the cancel row; with three
                        // items, position 3 is drawn red.
                        if (topNavigationItems != null && pPosition > (topNavigationItems.size() - 1)) {
                            // Display the last items red!
                            textView.setTextColor(Color.RED);
                        }
                        return view;
                    }

                    public int getViewTypeCount() {
                        return originalAdapter.getViewTypeCount();
                    }

                    public boolean hasStableIds() {
                        return originalAdapter.hasStableIds();
                    }

                    public boolean isEmpty() {
                        return originalAdapter.isEmpty();
                    }

                    public void registerDataSetObserver(DataSetObserver pObserver) {
                        originalAdapter.registerDataSetObserver(pObserver);
                    }

                    public void unregisterDataSetObserver(DataSetObserver pObserver) {
                        originalAdapter.unregisterDataSetObserver(pObserver);
                    }

                    public boolean areAllItemsEnabled() {
                        return originalAdapter.areAllItemsEnabled();
                    }

                    public boolean isEnabled(int pPosition) {
                        return originalAdapter.isEnabled(pPosition);
                    }

                });
            }
        });
        alert.show();
    }



    /**
     * Builds the tabs in a fixed order: info (layer group 1), one tab per group 6 layer, then
     * gallery (2), contact (3), calendar (4) and promo (5), each stopping at maxTabs. For example
     * an asset with groups 1 and 2 and five group 6 layers gets info plus four dynamic tabs, and
     * the gallery is dropped.
     */
    private void setUpBottomBar(Bundle pSavedInstanceState) {
        tabs = new ArrayList<>();
        AssetInfo asset = data.getAssetWithId(selectedAssetId);

        FragmentManager manager = getSupportFragmentManager();

        // layer group type 1: info
        if (asset.containsLayerOfGroupType(1)) {
            Drawable buttonImage;
            Drawable selectedButtonImage;
            buttonImage = getResources().getDrawable(R.drawable.news_button);
            selectedButtonImage = getResources().getDrawable(R.drawable.news_button_selected);
            String tabTitle = getResources().getString(R.string.title_news);
            DisplayTab homeTab = new DisplayTab(this, buttonImage, selectedButtonImage, tabTitle);
            homeTab.getButton().setOnClickListener(this);

            InfoFragment infoFrag;
            // selectedTabIndex == tabs.size() is true for the tab about to be added at that index.
            // Only that tab can reuse a restored fragment, because onSaveInstanceState removed the
            // fragments of all other tabs.
            if (pSavedInstanceState != null && selectedTabIndex == tabs.size() && manager.findFragmentByTag(INFO_FRAGMENT_ROOT_TAG) != null) {
                infoFrag = (InfoFragment) manager.findFragmentByTag(INFO_FRAGMENT_ROOT_TAG);
            } else {
                infoFrag = new InfoFragment();
                Bundle args = new Bundle();
                args.putParcelable("channel", data);
                args.putString("selectedAssetId", selectedAssetId);
                infoFrag.setArguments(args);
            }
            homeTab.addFragment(infoFrag, INFO_FRAGMENT_ROOT_TAG);
            tabs.add(homeTab);
        }

        // layer group type 6: navigation tabs
        for (LayerInfo layer : asset.getLayers()) {
            // Each group 6 layer gets its own tab, so this loop can produce several tabs, up to
            // the remaining room below maxTabs.
            if (layer.getLayerGroupType() != 6) {
                continue;
            }
            if (tabs.size() >= maxTabs) {
                break;
            }
            Drawable buttonImage;
            Drawable selectedButtonImage;
            buttonImage = getResources().getDrawable(R.drawable.info_button);
            selectedButtonImage = getResources().getDrawable(R.drawable.info_button_selected);

            String tabTitle = layer.getTitle() != null ? layer.getTitle() : "";
            // Branches are tried top to bottom and the first match wins, either by icon id or by
            // title ignoring case. A layer with icon id 3 titled "Shop" gets the shop icon,
            // because the shop branch is tested first. Without any match the info icons set above
            // stay.
            if (layer.getIconId() == 1 || "Shop".equalsIgnoreCase(tabTitle)) {
                buttonImage = getResources().getDrawable(R.drawable.shop_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.shop_button_pressed);
            } else if (layer.getIconId() == 2 || "Home".equalsIgnoreCase(tabTitle)) {
                buttonImage = getResources().getDrawable(R.drawable.home_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.home_button_selected);
            } else if (layer.getIconId() == 3 || tabTitle.equalsIgnoreCase("News")) {
                buttonImage = getResources().getDrawable(R.drawable.news_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.news_button_selected);
            } else if (layer.getIconId() == 4 || tabTitle.equalsIgnoreCase("Mehr") || tabTitle.equalsIgnoreCase("More")) {
                buttonImage = getResources().getDrawable(R.drawable.more_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.more_button_selected);
            } else if (layer.getIconId() == 5  || tabTitle.equalsIgnoreCase("Donation") || tabTitle.equalsIgnoreCase("Spenden") || tabTitle.equalsIgnoreCase("Spende")) {
                buttonImage = getResources().getDrawable(R.drawable.donation_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.donation_button_pressed);
            } else if (layer.getIconId() == 6 || tabTitle.equalsIgnoreCase("Tips")) {
                buttonImage = getResources().getDrawable(R.drawable.tips_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.tips_button_selected);
            } else if (layer.getIconId() == 7 || tabTitle.equalsIgnoreCase("Lunch") || tabTitle.equalsIgnoreCase("Mittag")) {
                buttonImage = getResources().getDrawable(R.drawable.lunch_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.lunch_button_selected);
            } else if (layer.getIconId() == 8 || tabTitle.equalsIgnoreCase("Map") || tabTitle.equalsIgnoreCase("Karte")) {
                buttonImage = getResources().getDrawable(R.drawable.map_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.map_button_selected);
            } else if (layer.getIconId() == 9 || tabTitle.equalsIgnoreCase("Tour")) {
                buttonImage = getResources().getDrawable(R.drawable.tour_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.tour_button_selected);
            } else if (layer.getIconId() == 10 || tabTitle.equalsIgnoreCase("Schedule") || tabTitle.equalsIgnoreCase("Fahrplan")) {
                buttonImage = getResources().getDrawable(R.drawable.schedule_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.schedule_button_selected);
            } else if (layer.getIconId() == 11 || tabTitle.equalsIgnoreCase("Food") || tabTitle.equalsIgnoreCase("Speisen")) {
                buttonImage = getResources().getDrawable(R.drawable.food_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.food_button_selected);
            } else if (layer.getIconId() == 12 || tabTitle.equalsIgnoreCase("Offers") || tabTitle.equalsIgnoreCase("Angebote")) {
                buttonImage = getResources().getDrawable(R.drawable.offers_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.offers_button_selected);
            } else if (layer.getIconId() == 13 || tabTitle.equalsIgnoreCase("Contest") || tabTitle.equalsIgnoreCase("Gewinn")) {
                buttonImage = getResources().getDrawable(R.drawable.contest_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.contest_button_selected);
            } else if (layer.getIconId() == 14 || tabTitle.equalsIgnoreCase("Bicycle tour") || tabTitle.equalsIgnoreCase("Radtour")) {
                buttonImage = getResources().getDrawable(R.drawable.cyclist_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.cyclist_button_selected);
            } else if (layer.getIconId() == 15 || tabTitle.equalsIgnoreCase("Contact") || tabTitle.equalsIgnoreCase("Kontakt")) {
                buttonImage = getResources().getDrawable(R.drawable.contact_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.contact_button_selected);
            } else if (layer.getIconId() == 16 || tabTitle.equalsIgnoreCase("Facebook")) {
                buttonImage = getResources().getDrawable(R.drawable.facebook_button);
                selectedButtonImage = getResources().getDrawable(R.drawable.facebook_button_selected);
            }

            DisplayTab dynamicTab = new DisplayTab(this, buttonImage, selectedButtonImage, tabTitle);
            dynamicTab.getButton().setOnClickListener(this);

            // The layer id is the fragment tag, so restore lookups and back navigation rely on it
            // being distinct from every other tag in this activity.
            String dynamicFragmentTag = layer.getLayerId();
            DynamicFragment dynamicFragment;

            if (pSavedInstanceState != null && selectedTabIndex == tabs.size() && manager.findFragmentByTag(dynamicFragmentTag) != null) {
                dynamicFragment = (DynamicFragment) manager.findFragmentByTag(dynamicFragmentTag);
            } else {
                dynamicFragment = new DynamicFragment();
                Bundle args = new Bundle();
                args.putParcelable("channel", data);
                args.putString("selectedAssetId", selectedAssetId);
                args.putString("selectedLayerId", layer.getLayerId());
                dynamicFragment.setArguments(args);
            }
            dynamicTab.addFragment(dynamicFragment, dynamicFragmentTag);
            tabs.add(dynamicTab);

        }

        // layer group type 2: gallery
        if (asset.containsLayerOfGroupType(2) && tabs.size() < maxTabs) {
            Drawable buttonImage = getResources().getDrawable(R.drawable.galerie_button);
            Drawable selectedButtonImage = getResources().getDrawable(R.drawable.galerie_button_selected);
            String tabTitle = getResources().getString(R.string.title_gallery);
            DisplayTab galleryTab = new DisplayTab(this, buttonImage, selectedButtonImage, tabTitle);
            galleryTab.getButton().setOnClickListener(this);

            GalerieFragment galFrag;
            if (pSavedInstanceState != null && selectedTabIndex == tabs.size() && manager.findFragmentByTag(GALLERY_FRAGMENT_ROOT_TAG) != null) {
                galFrag = (GalerieFragment) manager.findFragmentByTag(GALLERY_FRAGMENT_ROOT_TAG);
            } else {
                galFrag = new GalerieFragment();
                Bundle args = new Bundle();
                args.putParcelable("channel", data);
                args.putString("selectedAssetId", selectedAssetId);
                galFrag.setArguments(args);
            }
            galleryTab.addFragment(galFrag, GALLERY_FRAGMENT_ROOT_TAG);
            tabs.add(galleryTab);
        }

        // layer group type 3: contact
        if (asset.containsLayerOfGroupType(3) && tabs.size() < maxTabs) {
            Drawable buttonImage = getResources().getDrawable(R.drawable.contact_button);
            Drawable selectedButtonImage = getResources().getDrawable(R.drawable.contact_button_selected);
            String tabTitle = getResources().getString(R.string.title_contact);
            DisplayTab contactTab = new DisplayTab(this, buttonImage, selectedButtonImage, tabTitle);
            contactTab.getButton().setOnClickListener(this);

            ContactFragment contFrag;
            if (pSavedInstanceState != null && selectedTabIndex == tabs.size() && manager.findFragmentByTag(CONTACT_FRAGMENT_ROOT_TAG) != null) {
                contFrag = (ContactFragment) manager.findFragmentByTag(CONTACT_FRAGMENT_ROOT_TAG);
            } else {
                contFrag = new ContactFragment();
                Bundle args = new Bundle();
                args.putParcelable("channel", data);
                args.putString("selectedAssetId", selectedAssetId);
                contFrag.setArguments(args);
            }
            contactTab.addFragment(contFrag, CONTACT_FRAGMENT_ROOT_TAG);
            tabs.add(contactTab);
        }

        // layer group type 4: calendar
        if (asset.containsLayerOfGroupType(4) && tabs.size() < maxTabs) {
            Drawable buttonImage = getResources().getDrawable(R.drawable.calendar_button);
            Drawable selectedButtonImage = getResources().getDrawable(R.drawable.calendar_button_selected);
            String tabTitle = getResources().getString(R.string.title_calendar);
            DisplayTab calendarTab = new DisplayTab(this, buttonImage, selectedButtonImage, tabTitle);
            calendarTab.getButton().setOnClickListener(this);

            CalendarFragment calFrag;
            if (pSavedInstanceState != null && selectedTabIndex == tabs.size() && manager.findFragmentByTag(CALENDAR_FRAGMENT_ROOT_TAG) != null) {
                calFrag = (CalendarFragment) manager.findFragmentByTag(CALENDAR_FRAGMENT_ROOT_TAG);
            } else {
                calFrag = new CalendarFragment();
                Bundle args = new Bundle();
                args.putParcelable("channel", data);
                args.putString("selectedAssetId", selectedAssetId);
                calFrag.setArguments(args);
            }
            calendarTab.addFragment(calFrag, CALENDAR_FRAGMENT_ROOT_TAG);
            tabs.add(calendarTab);
        }

        // layer group type 5: promotion
        if (asset.containsLayerOfGroupType(5) && tabs.size() < maxTabs) {
            Drawable buttonImage = getResources().getDrawable(R.drawable.promo_button);
            Drawable selectedButtonImage = getResources().getDrawable(R.drawable.promo_button_selected);
            String tabTitle = getResources().getString(R.string.title_promo);
            DisplayTab promoTab = new DisplayTab(this, buttonImage, selectedButtonImage, tabTitle);
            promoTab.getButton().setOnClickListener(this);

            PromoListFragment promoFrag;
            if (pSavedInstanceState != null && selectedTabIndex == tabs.size() && manager.findFragmentByTag(PROMO_FRAGMENT_ROOT_TAG) != null) {
                promoFrag = (PromoListFragment) manager.findFragmentByTag(PROMO_FRAGMENT_ROOT_TAG);
            } else {
                promoFrag = new PromoListFragment();
                Bundle args = new Bundle();
                args.putParcelable("channel", data);
                args.putString("selectedAssetId", selectedAssetId);
                promoFrag.setArguments(args);
            }
            promoTab.addFragment(promoFrag, PROMO_FRAGMENT_ROOT_TAG);
            tabs.add(promoTab);
        }

        // Buttons are added in list order, so a button's position in the bar equals its tab index.
        for (DisplayTab tab : tabs) {
            bottomBar.addView(tab.getButtonLayer());
        }

        // Marking the restored tab as selected makes showTab in onCreate skip it, which leaves the
        // fragment the FragmentManager restored in place instead of adding a second one.
        if (pSavedInstanceState != null) {
            DisplayTab tab = tabs.get(selectedTabIndex);
            if (tab != null) {
                tab.setSelected(true);
            }
        }

        // After a restore with a subfragment on top, that subfragment is found by its saved tag
        // and pushed over the tab's root. The root was removed in onSaveInstanceState and rebuilt
        // from arguments above, so the stack holds two entries and the index is reset to 1.
        if (activeFragmentIndex > 0 && activeFragmentTag != null) {
            bottomBar.setVisibility(View.GONE);
            DisplayTab currentTab = tabs.get(selectedTabIndex);
            Fragment subfragment = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);

            // If the saved subfragment did not survive, the activity finishes with the -192 error
            // result.
            if (subfragment == null) {
                goBackToMainAndShowError();
                return;
            }

            currentTab.addFragment(subfragment, activeFragmentTag);
            currentTab.setActiveFragment(subfragment);

            activeFragmentIndex = 1;
        }

        // With a single tab the bar is hidden; the same rule lets onBackPressed show it again only
        // when more than one tab exists.
        if (!displayTabBar()) {
            bottomBar.setVisibility(View.GONE);
        }
    }




    @Override
    public void onOtherAssetSelected(String pAssetId) {
        showAssetFromPushNotification(pAssetId,null);
    }

    /**
     * Removes every fragment except the selected tab's active one before saving, so only that
     * fragment is restored by the framework and all others are rebuilt from arguments in
     * setUpBottomBar.
     */
    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        ArrayList<Fragment> fragmentsToRemove = new ArrayList<>();

        for (DisplayTab tab : tabs) {
            if (!tab.isSelected()) {
                fragmentsToRemove.addAll(tab.getFragments());
            } else {
                for (Fragment frag : tab.getFragments()) {
                    if (tab.getActiveFragment() != frag) {
                        fragmentsToRemove.add(frag);
                    }
                }
            }
        }

        for (Fragment frag : fragmentsToRemove) {
            ft.remove(frag);
        }

        // Committing and executing before super.onSaveInstanceState makes the removals part of the
        // saved state and avoids a commit after the state is saved.
        ft.commit();
        manager.executePendingTransactions();
        super.onSaveInstanceState(pOutState);
        // These keys are the ones onCreate reads back; currentTitle keeps a title that came from a
        // subfragment or top navigation.
        pOutState.putParcelable("data", data);
        pOutState.putString("selectedAssetId", selectedAssetId);
        pOutState.putInt("selectedTabIndex", selectedTabIndex);
        pOutState.putInt("activeFragmentIndex", activeFragmentIndex);
        pOutState.putString("activeFragmentTag", activeFragmentTag);
        pOutState.putString("currentTitle", title.getText().toString());
    }

    /**
     * Returns null when the index lies past the tab list, for example when the asset produced no
     * tabs.
     */
    private DisplayTab getSelectedTab() {
        return tabs.size() > selectedTabIndex ? tabs.get(selectedTabIndex) : null;
    }

    /**
     * Pops one level off the selected tab's stack; at the root, or without a tab, it finishes and
     * returns the selected asset to the caller.
     */
    @Override
    public void onBackPressed() {
        DisplayTab currentTab = getSelectedTab();
        if (currentTab != null && currentTab.getActiveFragment() != null) {
            Fragment currentFragment = currentTab.getActiveFragment();
            String currentFragmentTag = currentTab.getTagForFragment(currentFragment);
            int currentFragmentIndex = currentTab.getCurrentlyActiveFragmentIndex();
            if (currentFragmentIndex > 0) {

                int newIndex = currentFragmentIndex - 1;
                // Going back to the root of a tab shows the bottom bar again, but only when more
                // than one tab exists.
                if (newIndex == 0 && displayTabBar()) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
                Fragment newActiveFragment = currentTab.getFragments().get(newIndex);
                String newActiveFragmentTag = currentTab.getTagForFragment(newActiveFragment);

                currentTab.setActiveFragment(newActiveFragment);
                activeFragmentIndex = newIndex;
                activeFragmentTag = newActiveFragmentTag;

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                // The animations mirror those of showSubfragment, so the screen slides the
                // opposite way when going back.
                ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);

                // The popped fragment is removed, not detached, because it will not be shown
                // again.
                if (currentFragment != null && manager.findFragmentByTag(currentFragmentTag) != null) {
                    ft.remove(currentFragment);
                }

                // The previous fragment was detached in showSubfragment and is attached again;
                // after a restore the root may be new and unknown to the manager, so it is added
                // instead.
                if (manager.findFragmentByTag(newActiveFragmentTag) == null) {
                    ft.add(R.id.fragment_container, newActiveFragment, newActiveFragmentTag);
                } else {
                    ft.attach(newActiveFragment);
                }
                ft.commit();
                manager.executePendingTransactions();

                currentTab.removeFragment(currentFragment);
                // The title is taken first from the dynamic fragment's top title, then from its
                // top navigation JSON, then from the asset title, and finally left empty.
                if (newActiveFragment instanceof DynamicFragment) {
                    String dynamicTitle = ((DynamicFragment) newActiveFragment).getTopTitle();
                    if (dynamicTitle != null) {
                        setTitle(dynamicTitle,null);
                    } else {
                        String dynamicTopJSON = ((DynamicFragment) newActiveFragment).getTopItemsJSON();
                        if (dynamicTopJSON != null) {
                            parseAndShowTopNavigation(dynamicTopJSON);
                        } else {
                            AssetInfo asset = data.getAssetWithId(selectedAssetId);
                            if (asset != null && asset.getTitle() != null) {
                                setTitle(asset.getTitle(),null);
                            } else {
                                setTitle("",null);
                            }
                        }
                    }
                } else {
                    AssetInfo asset = data.getAssetWithId(selectedAssetId);
                    if (asset != null && asset.getTitle() != null) {
                        setTitle(asset.getTitle(),null);
                    } else {
                        setTitle("",null);
                    }
                }
            } else {
                finishWithSelectedAsset();
            }
        } else {
            finishWithSelectedAsset();
        }
    }

    private boolean displayTabBar() {
        // True when more than one tab exists; a single tab has no reason for a bar.
        return tabs != null && tabs.size() > 1;
    }

    /**
     * Pushes a fragment onto the selected tab's stack and records its index and tag for saving. It
     * does nothing unless a tab with an active fragment is selected and both fragment and tag are
     * non-null.
     */
    private void showSubfragment(Fragment pSubFragment, String pSubFragmentTag, String pTitle) {
        DisplayTab currentTab = getSelectedTab();
        if (currentTab != null && currentTab.getActiveFragment() != null && pSubFragment != null && pSubFragmentTag != null) {

            Fragment currentFragment = currentTab.getActiveFragment();
            String currentFragmentTag = currentTab.getTagForFragment(currentFragment);

            currentTab.addFragment(pSubFragment, pSubFragmentTag);
            currentTab.setActiveFragment(pSubFragment);
            activeFragmentIndex = currentTab.getCurrentlyActiveFragmentIndex();
            activeFragmentTag = pSubFragmentTag;

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            if (currentFragment != null && manager.findFragmentByTag(currentFragmentTag) != null) {
                // The current fragment is detached rather than removed so onBackPressed can attach
                // it again without recreating it.
                ft.detach(currentFragment);
            }
            ft.add(R.id.fragment_container, pSubFragment, pSubFragmentTag);
            ft.commit();
            manager.executePendingTransactions();
            // A null title keeps the current title, for example when a promo layer has no title.
            if (pTitle != null) {
                setTitle(pTitle,null);
            }
        }
    }

    @Override
    public void onScanRequested() {
        if (startScanner()) {
            forwardScanResult = true;
        }
    }

    @Override
    public void onEventSelected(CalendarLayerInfo pEvent) {
        if (pEvent != null) {
            EventFragment eventFragment = new EventFragment();
            eventFragment.setData(pEvent);

            showSubfragment(eventFragment, CALENDAR_EVENT_FRAGMENT_TAG, pEvent.getTitle());
        }
    }

    /**
     * Opens app layers in a web view, promotion layers in a PromotionFragment and offer layers in
     * a DynamicFragment, all as subfragments of the current tab. Other layer types are ignored.
     */
    @Override
    public void onPromoSelectedLayer(LayerInfo pPromo) {
        if (pPromo != null) {
            boolean showAppFragment = pPromo != null && pPromo instanceof AppLayerInfo;
            boolean showPromoFragment = pPromo != null && pPromo instanceof PromotionLayerInfo;
            boolean showOfferFragment = pPromo != null && pPromo instanceof OfferLayerInfo;

            if (showAppFragment || showPromoFragment || showOfferFragment) {

                Fragment nextFragment;
                String nextFragmentTag;

                if (showAppFragment) {
                    nextFragment = new WebviewFragment();
                    nextFragmentTag = PROMO_APP_FRAGMENT_TAG;
                    String appUrl = pPromo.getUrl();
                    // Adds user, layer, asset and channel as query parameters; a layer url "u"
                    // with layer L, asset A and channel C becomes "u?user=<user
                    // id>&layer=L&asset=A&channel=C".
                    appUrl += "?user=" + Print4DManager.getUserid() + "&layer=" + pPromo.getLayerId() + "&asset=" + selectedAssetId + "&channel=" + data.getChannelId();
                    ((WebviewFragment) nextFragment).setUrl(appUrl);
                } else if (showPromoFragment) {
                    nextFragment = new PromotionFragment();
                    nextFragmentTag = PROMO_PROMO_FRAGMENT_TAG;
                    ((PromotionFragment) nextFragment).setPromoData((PromotionLayerInfo) pPromo);
                } else {
                    // Offer layers get a DynamicFragment built from the same arguments the tab
                    // roots use, with the offer layer as selected layer.
                    nextFragment = new DynamicFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("channel", data);
                    args.putString("selectedAssetId", selectedAssetId);
                    args.putString("selectedLayerId", pPromo.getLayerId());
                    nextFragment.setArguments(args);
                    nextFragmentTag = PROMO_OFFER_FRAGMENT_TAG;
                }
                showSubfragment(nextFragment, nextFragmentTag, pPromo.getTitle());
            }
        }
    }




    @Override
    public void onTileSelected(String pLayerId, String pAssetId) {
        // Find the Layer for the given pLayerId:
        if (pLayerId != null && pAssetId == null) {
            LayerInfo layer = null;
            // Layer ids are compared ignoring case; an id not found in the channel ends the call
            // without any change.
            for (LayerInfo nextLayer : data.getLayers()) {
                if (nextLayer.getLayerId().equalsIgnoreCase(pLayerId)) {
                    layer = nextLayer;
                    break;
                }
            }
            if (layer == null) {
                return;
            }

            String assetIdOfLayer = null;
            // The inner break leaves only the inner loop, so if several assets list the layer, the
            // last matching asset scanned sets assetIdOfLayer; it stays null if no asset lists it.
            for (AssetInfo nextAsset : data.getAssets()) {
                for (String nextAssetLayerId : nextAsset.getLayerIds()) {
                    if (nextAssetLayerId.equalsIgnoreCase(layer.getLayerId())) {
                        assetIdOfLayer = nextAsset.getAssetId();
                        break;
                    }
                }
            }

            Fragment nextFragment = null;

            // The fragment is chosen by the first matching test: website, info, gallery group
            // type, contact, calendar, then app, promotion or offer. Any other layer leaves
            // nextFragment null, which showSubfragment ignores.
            if (layer instanceof WebsiteLayerInfo) {
                nextFragment = new WebviewFragment();
                ((WebviewFragment) nextFragment).setUrl(((WebsiteLayerInfo) layer).getUrl());
            } else if (layer instanceof InfoLayerInfo) {
                nextFragment = new InfoFragment();
                Bundle args = new Bundle();
                args.putParcelable("layerData", layer);
                nextFragment.setArguments(args);
            } else if (layer.getLayerGroupType() == 2) {
                nextFragment = new GalerieFragment();
                Bundle args = new Bundle();
                args.putParcelable("singleLayer", layer);
                nextFragment.setArguments(args);
            } else if (layer instanceof ContactLayerInfo) {
                nextFragment = new ContactFragment();
                Bundle args = new Bundle();
                args.putParcelable("singleLayer", layer);
                nextFragment.setArguments(args);
            } else if (layer instanceof CalendarLayerInfo) {
                nextFragment = new EventFragment();
                ((EventFragment) nextFragment).setData((CalendarLayerInfo) layer);
            } else if (layer instanceof AppLayerInfo || layer instanceof PromotionLayerInfo || layer instanceof OfferLayerInfo){

                if (layer instanceof AppLayerInfo) {
                    nextFragment = new WebviewFragment();
                    String appUrl = layer.getUrl();
                    // Same query parameters as in onPromoSelectedLayer, except that the asset
                    // parameter is left out when no asset lists this layer.
                    appUrl += "?user=" + Print4DManager.getUserid() + "&layer=" + layer.getLayerId();
                    if (assetIdOfLayer != null) {
                        appUrl += "&asset=" + assetIdOfLayer;
                    }
                    appUrl += "&channel=" + data.getChannelId();
                    ((WebviewFragment) nextFragment).setUrl(appUrl);
                } else if (layer instanceof PromotionLayerInfo) {
                    nextFragment = new PromotionFragment();
                    ((PromotionFragment) nextFragment).setPromoData((PromotionLayerInfo) layer);
                } else {
                    nextFragment = new DynamicFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("channel", data);
                    // Here the selected asset is the one that owns the layer, which may differ
                    // from the asset this activity shows, or be null.
                    args.putString("selectedAssetId", assetIdOfLayer);
                    args.putString("selectedLayerId", layer.getLayerId());
                    nextFragment.setArguments(args);

                }
            }
            showSubfragment(nextFragment,layer.getLayerId(),layer.getTitle());
        } else {
            // When both ids are null nothing happens.
            if (pAssetId != null) {
                showAssetFromPushNotification(pAssetId, pLayerId);
            }
        }
    }



    @Override
    public void onClick(View pView) {
        // Memory info is printed before and after a switch, which brackets the garbage collection
        // that prepareTabSwitch requests.
        Print4DManager.printMemoryInfo();
        for (DisplayTab tab : tabs) {
            // Buttons are matched by identity, so only the tab that owns the clicked button is
            // shown.
            if (tab.getButton() == pView) {
                showTab(tab);
                break;
            }
        }
        Print4DManager.printMemoryInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_display_menu, menu);
        setupSearchFeature(menu);

        return true;
    }

    /**
     * Text changes are consumed without action; only a submitted query starts a SearchTask, whose
     * result goes through showScannerResult.
     */
    private void setupSearchFeature(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                new SearchTask().execute(query);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        int id = item.getItemId();

        String value;
        switch (id) {
            case android.R.id.home:
                // The star only creates bookmarks; pressing it on an already bookmarked asset does
                // nothing.
                if (!data.getSelectedAsset().isBookmarked()) {
                    bookmarkCurrentAsset();
                }
                break;
            case R.id.infovideo:
                value = getString(R.string.video_url);
                if (!TextUtils.isEmpty(value) && value.startsWith("youtube://")) {
                    String videoId = value.substring("youtube://".length());
                    if (videoId.length() > 0 && YouTubeIntents.canResolvePlayVideoIntent(this)) {
                        Intent youtubePlayer = new Intent(this, YoutubeActivity.class);
                        youtubePlayer.putExtra("videoId", videoId);
                        startActivityForResult(youtubePlayer, SHOW_YOUTUBE_VIDEO);
                    } else {
                        String youtubeUrl = "http://www.youtube.com/embed/" + videoId;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(youtubeUrl));
                        startActivity(i);
                    }
                } else {
                    Log.e(TAG, String.format("Missing video url from configuration '%s' required (e.g. video_url='youtube://hUNPtAPDnO4')", value));
                }
                break;
            case R.id.startpage:
                // The start asset is loaded by the caller after this activity finishes, using the
                // fallback asset id when no start asset id is set.
                String assetId = Print4DManager.getStartAssetId();
                if (assetId == null) {
                    assetId = Print4DManager.getFallbackAssetId();
                }
                goBackToMainAndLoad(assetId,null);
                break;
            case R.id.scanner:
                startScanner();
                break;
            case R.id.bookmarks:
                showHelpAndBookmarks(1);
                break;
            case R.id.help:
                showHelpAndBookmarks(0);
                break;
            default:
                try {
                    String itemTitle = item.getTitle().toString();

                    if (configFile == null) {
                        // The stream is closed by try-with-resources after loading; configFile is
                        // kept, so the file is read once per activity instance.
                        try (InputStream ims = getAssets().open("application.properties")) {
                            configFile = new Properties();
                            if (ims != null)
                                configFile.load(ims);
                        }
                    }

                    value = configFile.getProperty(itemTitle, null);
                    if (value != null && value.startsWith("asset://")) {
                        String assetId1 = value.substring("asset://".length());
                        showAssetFromPushNotification(assetId1,null);
                    } else if (value != null && (value.startsWith("http://") || value.startsWith("https://"))) {
                        WebviewFragment nextFragment = new WebviewFragment();
                        nextFragment.setUrl(value);
                        showSubfragment(nextFragment,value,itemTitle);
                    } else {
                        retval = super.onOptionsItemSelected(item);
                    }
                } catch (Exception ed) {
                    ed.printStackTrace();
                    retval = super.onOptionsItemSelected(item);
                }
        }
        return retval;
    }

    /**
     * On success, the star is set and the push setting panel slides in with the switch enabled and
     * checked. On failure nothing visible changes.
     */
    private void bookmarkCurrentAsset() {
        if (data != null && data.getSelectedAssetId() != null) {
            ManagerProvider.getBookmarkManager().createBookmark(data, true, new RequestCallback<Bookmark>() {
                @Override
                public void onResponse(boolean isSuccessful, Bookmark response) {
                    if (!isSuccessful) {
                        return;
                    }
                    pushSettingView.bringToFront();
                    setupBookmarkIcon(true);
                    pushSwitchView.setEnabled(true);
                    // setChecked fires the listener from initViews when the switch was unchecked,
                    // which sends updateBookmark with true and disables the switch until that
                    // response collapses the panel.
                    pushSwitchView.setChecked(true);
                    AnimationUtil.expand(pushSettingView);
                }
            });
        }
    }

    /**
     * Does nothing for the tab that is already selected. Otherwise it detaches the outgoing tab's
     * active fragment, keeping it for later, and attaches or adds the incoming tab's active
     * fragment, so each tab keeps its own stack across switches.
     */
    private void showTab(DisplayTab pTab) {
        if (!pTab.isSelected()) {

            Fragment currentFragment = null;
            String currentFragmentTag = null;

            // The outgoing fragment must be read before prepareTabSwitch clears every tab's
            // selection.
            DisplayTab selectedTab = getSelectedTab();
            if (selectedTab != null && selectedTab.getActiveFragment() != null) {
                currentFragment = selectedTab.getActiveFragment();
                currentFragmentTag = selectedTab.getTagForFragment(currentFragment);
            }

            prepareTabSwitch();
            pTab.setSelected(true);
            selectedTabIndex = tabs.indexOf(pTab);

            Fragment activeTabFragment = pTab.getActiveFragment();
            String activeTabFragmentTag = pTab.getTagForFragment(activeTabFragment);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            if (currentFragment != null && manager.findFragmentByTag(currentFragmentTag) != null) {
                ft.detach(currentFragment);
            }
            // A tab shown for the first time has a fragment the manager does not know yet, so it
            // is added; afterwards it is only attached again.
            if (manager.findFragmentByTag(activeTabFragmentTag) == null) {
                ft.add(R.id.fragment_container, activeTabFragment, activeTabFragmentTag);
            } else {
                ft.attach(activeTabFragment);
            }
            ft.commit();
            manager.executePendingTransactions();
            // The title rule matches onBackPressed: dynamic top title, then top navigation JSON,
            // then asset title, then empty.
            if (activeTabFragment instanceof DynamicFragment) {
                String dynamicTitle = ((DynamicFragment) activeTabFragment).getTopTitle();
                if (dynamicTitle != null) {
                    setTitle(dynamicTitle,null);
                } else {
                    String dynamicTopJSON = ((DynamicFragment) activeTabFragment).getTopItemsJSON();
                    if (dynamicTopJSON != null) {
                        parseAndShowTopNavigation(dynamicTopJSON);
                    } else {
                        AssetInfo asset = data.getAssetWithId(selectedAssetId);
                        if (asset != null && asset.getTitle() != null) {
                            setTitle(asset.getTitle(),null);
                        } else {
                            setTitle("",null);
                        }
                    }
                }
            } else {
                AssetInfo asset = data.getAssetWithId(selectedAssetId);
                if (asset != null && asset.getTitle() != null) {
                    setTitle(asset.getTitle(),null);
                } else {
                    setTitle("",null);
                }
            }


        }
    }

    /**
     * Hides the content and shows the network error view; its retry button only reveals the
     * content again.
     */
    private void showLoadingNewAssetError() {
        setLoading(false);
        contentLayout.setVisibility(View.GONE);
        errorNetworkView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showNoResult() {
        // Without a network connection the network error view replaces the parent class's
        // no-result handling.
        if (!Print4DManager.isNetworkAvailable()) {
            showLoadingNewAssetError();
        } else {
            super.showNoResult();
        }
    }

    /**
     * Opens the channel in a new DisplayActivity started for SHOW_NEW_ASSET; its
     * RESULT_FIRST_USER, cancel or -192 result decides in onActivityResult whether this activity
     * stays or finishes too.
     */
    private void displayNewAsset(ChannelInfo pChannel, String pSelectedAssetId, String pSelectedLayerId) {
        Intent displayIntent = getDisplayIntent();
        if (displayIntent != null && pChannel != null) {
            displayIntent.putExtra("data", pChannel);
            displayIntent.putExtra("selectedAssetId", pSelectedAssetId);
            if (pSelectedLayerId != null) {
                displayIntent.putExtra("selectedLayerId", pSelectedLayerId);
            }
            startActivityForResult(displayIntent, SHOW_NEW_ASSET);
        } else {
            showLoadingNewAssetError();
        }
    }

    /**
     * Public and overridable, so a subclass can change which activity displays a new asset or a
     * search result list.
     */
    public Intent getDisplayIntent() {
        return new Intent(this, DisplayActivity.class);
    }

    public Intent getSearchResultIntent() {
        return new Intent(this, SearchResultActivity.class);
    }

    @Override
    public void onFileChooserRequested() {
        // Any openable content of any MIME type can be chosen; the answer goes to the active
        // fragment in the FILECHOOSER_RESULTCODE branch.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        DisplayActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }


    /**
     * A -192 result is passed down by finishing with the same code. A cancel from any request
     * other than the file chooser and 45 cancels this activity too, so the stack unwinds. Other
     * results go through the switch, and branches that do not return fall through to the shared
     * RESULT_FIRST_USER handling at the end.
     */
    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);

        if (pResultCode == -192) {
            goBackToMainAndShowError();
        } else if (pResultCode == Activity.RESULT_CANCELED && pRequestCode != FILECHOOSER_RESULTCODE && pRequestCode != 45) {
            // All guard flags are reset because a cancel can come from the scanner or from help
            // and bookmarks.
            isShowingHelpAndBookmarks = false;
            isShowingScanner = false;
            forwardScanResult = false;
            cancelActivity();
        } else {
            switch (pRequestCode) {
                case TRACKED_ITEM:
                    isShowingScanner = false;
                    // The forward flag is read and cleared before the result is checked, so a
                    // failed scan does not leave the next scan forwarded.
                    boolean forward2Fragment = forwardScanResult;
                    forwardScanResult = false;
                    if (pResultCode == Activity.RESULT_OK) {
                        showScannerResult(pData, forward2Fragment);
                        return;
                    }
                    break;
                case SHOW_YOUTUBE_VIDEO:
                    if (pResultCode == Activity.RESULT_OK) {
                        showScannerResult(pData, false);
                        return;
                    }
                    break;
                case SHOW_STREAMING_VIDEO:
                    if (pResultCode == Activity.RESULT_OK) {
                        showScannerResult(pData, false);
                        return;
                    } else if (pResultCode == VideoPlayer.VIDEO_RESULT_ERROR) {
                        try {
                            String path = pData.getStringExtra("videoErrorPath");
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(path), "video/*");

                            startActivity(i);
                        } catch (Exception e) {
                            Log.e(TAG, "ERROR", e);
                        }
                        return;
                    }
                    break;
                case SHOW_SEARCH_RESULT:

                    break;
                case SHOW_HELP_AND_BOOKMARKS:
                    isShowingHelpAndBookmarks = false;
                    if (pResultCode == Activity.RESULT_OK) {
                        String itemAssetId = pData.getStringExtra("asset_id");
                        String itemLayerId = pData.getStringExtra("layer_id");
                        showAssetFromPushNotification(itemAssetId,itemLayerId);
                        return;
                    }
                    break;
                case FILECHOOSER_RESULTCODE:
                    // The uri is null when the chooser was cancelled or returned no data, and it
                    // is passed on even then.
                    Uri uri = (pData == null || pResultCode != RESULT_OK) ? null : pData.getData();

                    DisplayTab currentTab = getSelectedTab();
                    if (currentTab != null && currentTab.getActiveFragment() != null) {

                        Fragment currentFragment = currentTab.getActiveFragment();
                        if (currentFragment instanceof ForwardFileChooserResultListener) {
                            ((ForwardFileChooserResultListener) currentFragment).handleFileChooserResult(uri);
                        }
                        return;
                    }
                    break;
                case 45:
                    // back from viewing a download that the web tab started: it clears its downloads
                    DisplayTab viewerTab = getSelectedTab();
                    if (viewerTab != null && viewerTab.getActiveFragment() != null) {
                        viewerTab.getActiveFragment().onActivityResult(pRequestCode, pResultCode, pData);
                    }
                    break;
                case REQUEST_CODE_PERMISSION_ACTIVITY:
                    // Reached after PermissionActivity; the scanner starts only if the permission
                    // is now granted.
                    if (PermissionActivity.hasCameraPermission(this)) {
                        startScanner();
                    }
            }

            // RESULT_FIRST_USER comes from a child DisplayActivity. "done" means it finished with
            // its asset and this one just shows its content again; otherwise this activity
            // finishes too and forwards the asset and layer, so a load request travels down the
            // stack to the first caller.
            if (pResultCode == RESULT_FIRST_USER) {
                String action = pData.getStringExtra("action");
                if (action != null && action.equalsIgnoreCase("done")) {
                    setLoading(false);
                    contentLayout.setVisibility(View.VISIBLE);
                } else {
                    final String assetId = pData.getStringExtra("main load asset");
                    final String layerId = pData.getStringExtra("main load layer");
                    goBackToMainAndLoad(assetId,layerId);
                }
            } else {
                // Any other result just clears the loading state and shows the content.
                setLoading(false);
                contentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void cancelActivity() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * The "done" action tells a calling DisplayActivity to keep itself and show its content again.
     */
    private void finishWithSelectedAsset() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selected asset", selectedAssetId);
        returnIntent.putExtra("action", "done");
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    /**
     * The layer extra is set only when given; a calling DisplayActivity reads both extras and
     * passes them on in the same way.
     */
    private void goBackToMainAndLoad(final String pAssetId, String pLayerId) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("main load asset", pAssetId);
        if (pLayerId != null) {
            returnIntent.putExtra("main load layer", pLayerId);
        }
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    private void goBackToMainAndShowError() {
        Intent returnIntent = new Intent();
        // -192 is the error result this activity also checks for in onActivityResult, so an error
        // finishes every DisplayActivity in the stack.
        setResult(-192, returnIntent);
        finish();
    }

    /**
     * Reads the result extras asset_id, layer_id, channel from search and search result. In
     * forward mode the active fragment gets the asset id, or the first search hit's id if no asset
     * id is present. Otherwise a search response opens the result list, a missing channel loads
     * the asset by id, and a channel from search opens directly.
     */
    private void showScannerResult(Intent pData, boolean pForwardToCurrentFragment) {
        final String itemAssetId = pData.getStringExtra("asset_id");
        final String itemLayerId = pData.getStringExtra("layer_id");
        ChannelInfo channelFromSearch = pData.getParcelableExtra("channel from search");
        SearchResponse searchResponse = pData.getParcelableExtra("search result");

        if (pForwardToCurrentFragment) {
            DisplayTab currentTab = getSelectedTab();
            if (currentTab != null && currentTab.getActiveFragment() != null) {

                Fragment currentFragment = currentTab.getActiveFragment();
                // A fragment that does not implement ForwardScanResultListener gets nothing, and
                // the result is dropped.
                if (currentFragment instanceof ForwardScanResultListener) {
                    if (itemAssetId != null) {
                        ((ForwardScanResultListener) currentFragment).handleScannerResult(itemAssetId);
                    } else if (searchResponse != null) {
                        List<PublishedAssetData> assets = searchResponse.getAssets();
                        if (assets != null && assets.size() > 0) {
                            ((ForwardScanResultListener) currentFragment).handleScannerResult(assets.get(0).getAssetId());
                        }
                    }
                }
            }
        } else {
            if (searchResponse != null) {
                showSearchResultList(searchResponse);
            } else if (channelFromSearch == null) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        String[] params = new String[]{itemAssetId};
                        if (null != itemLayerId) {
                            params = new String[]{itemAssetId, itemLayerId};
                        }
                        LoadChannelByAssetIdTask task = new LoadChannelByAssetIdTask();
                        task.execute(params);
                    }
                });
            } else {
                displayNewAsset(channelFromSearch, itemAssetId, itemLayerId);
            }
        }
    }

    private void showSearchResultList(SearchResponse pSearchResponse) {
        if (pSearchResponse != null) {
            final Intent searchListIntent = getSearchResultIntent();
            if (searchListIntent != null) {
                searchListIntent.putExtra("search_response", pSearchResponse);
                startActivityForResult(searchListIntent, SHOW_SEARCH_RESULT);
            }
        }
    }

    /**
     * The argument selects the first tab of the help screen; the menu passes 1 for bookmarks and 0
     * for help.
     */
    private void showHelpAndBookmarks(final int pSelectedTab) {
        if (!isShowingHelpAndBookmarks) {
            isShowingHelpAndBookmarks = true;
            final Intent helpAndBookmarksIntent = new Intent(this, HelpAndBookmarksActivity.class);
            if (helpAndBookmarksIntent != null) {
                helpAndBookmarksIntent.putExtra("selectedTab", pSelectedTab);
                startActivityForResult(helpAndBookmarksIntent, SHOW_HELP_AND_BOOKMARKS);
            }
        }
    }

    /**
     * Returns true only when the scanner activity was started. Without a network the activity
     * finishes with an error; without camera permission a request is made and
     * onRequestPermissionsResult starts the scanner once it is granted.
     */
    private boolean startScanner() {
        boolean isScanning = false;
        if (!isShowingScanner) {
            if (!Print4DManager.isNetworkAvailable()) {
                goBackToMainAndShowError();
            } else {
                if (!PermissionActivity.hasCameraPermission(this)) {
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, PermissionActivity.REQUEST_CODE_CAMERA_PERMISSION);
                } else {
                    // The image cache is cleared before the scanner starts, and memory info is
                    // logged.
                    Print4DManager.clearImageCache();
                    Print4DManager.printMemoryInfo();

                    isShowingScanner = true;
                    ScannerActivity.startActivity(this, TRACKED_ITEM);
                    isScanning = true;
                }
            }
        }
        return isScanning;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case PermissionActivity.REQUEST_CODE_CAMERA_PERMISSION:
                // A refusal leads to PermissionActivity, whose result comes back under
                // REQUEST_CODE_PERMISSION_ACTIVITY and is checked again there.
                if (PermissionActivity.hasCameraPermission(this)) {
                    startScanner();
                } else {
                    PermissionActivity.startInstance(this, Manifest.permission.CAMERA, REQUEST_CODE_PERMISSION_ACTIVITY);
                }

                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onNewIntent(Intent pIntent) {
        // setIntent keeps getIntent current, and only ACTION_SEARCH intents start a search, with
        // the SearchManager query.
        setIntent(pIntent);
        if (Intent.ACTION_SEARCH.equals(pIntent.getAction())) {
            final String query = pIntent.getStringExtra(SearchManager.QUERY);
            runOnUiThread(new Runnable() {

                public void run() {
                    new SearchTask().execute(query);
                }
            });
        }
    }

    /**
     * Finalization and garbage collection are requested before switching, then every tab is
     * deselected so showTab can mark the new one.
     */
    private void prepareTabSwitch() {
        System.runFinalization();
        System.gc();
        for (DisplayTab tab : tabs) {
            tab.setSelected(false);
        }
    }

    /**
     * Runs a query off the main thread and turns the answer into an intent for showScannerResult,
     * with the loading view shown meanwhile. query is rewritten in the background to the asset id
     * that onPostExecute passes on.
     */
    private class SearchTask extends AsyncTask<String, Void, Parcelable> {

        private String query;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
            contentLayout.setVisibility(View.GONE);
        }

        @Override
        protected Parcelable doInBackground(String... pParams) {

            query = pParams[0];
            SearchResponse response = Print4DManager.searchWithQuery(query);
            Parcelable parcelable = response;
            // Several hits keep the whole response with the search string; exactly one hit returns
            // that asset alone with its id as query. For example, three hits open the result list,
            // while one hit opens its asset.
            if (parcelable != null && response.getAssets() != null && response.getAssets().size() > 0) {
                if (response.getAssets().size() > 1) {
                    response.setSearchString(query);
                } else {
                    PublishedAssetData asset = response.getAssets().get(0);
                    query = asset.getAssetId();
                    parcelable = asset;
                }
            } else {
                // With no hits, the query is tried as a reference id; a channel found this way
                // replaces query with its selected asset id, and a null channel stays null.
                ChannelInfo channelInfo = Print4DManager.loadChannelForReferenceId(query);
                if(channelInfo!=null){
                    query = channelInfo.getSelectedAssetId();
                }
                parcelable = channelInfo;
            }
            return parcelable;
        }

        protected void onPostExecute(Parcelable pResult) {
            super.onPostExecute(pResult);
            setLoading(false);
            contentLayout.setVisibility(View.VISIBLE);
            // A SearchResponse with hits opens the result list, a single asset is loaded by id,
            // and a channel opens directly only if it has a channel id and its first asset has
            // layers. Anything else shows the no-result handling.
            if (pResult != null && pResult instanceof SearchResponse && ((SearchResponse) pResult).getAssets() != null && ((SearchResponse) pResult).getAssets().size() > 0) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("search result", pResult);
                showScannerResult(returnIntent, false);
            } else if (pResult != null && pResult instanceof PublishedAssetData) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("asset_id", ((PublishedAssetData) pResult).getAssetId());
                showScannerResult(returnIntent, false);
            } else if (pResult != null && pResult instanceof ChannelInfo && ((ChannelInfo) pResult).getChannelId() != null &&
                    ((ChannelInfo) pResult).getAssets() != null && ((ChannelInfo) pResult).getAssets().size() > 0 && ((ChannelInfo) pResult).getAssets().get(0).getLayers() != null &&
                    ((ChannelInfo) pResult).getAssets().get(0).getLayers().size() > 0) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("asset_id", query);
                returnIntent.putExtra("channel from search", pResult);
                showScannerResult(returnIntent, false);
            } else {
                showNoResult();
            }
        }
    }

    /**
     * Loads the channel for an asset id, passed as the first parameter with an optional layer id
     * as the second, and opens it in a new DisplayActivity.
     */
    private class LoadChannelByAssetIdTask extends AsyncTask<String, Void, ChannelInfo> {

        private String loadingAssetId;
        private String selectedLayerId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
            contentLayout.setVisibility(View.GONE);
        }

        @Override
        protected ChannelInfo doInBackground(String... pParams) {
            ChannelInfo info = null;
            // Without a network the parameters are not read and null is returned, which shows the
            // network error view.
            if (Print4DManager.isNetworkAvailable()) {
                loadingAssetId = pParams[0];
                if (pParams.length > 1) {
                    selectedLayerId = pParams[1];
                }
                info = Print4DManager.loadChannelForAssetId(loadingAssetId);
            }
            return info;
        }

        protected void onPostExecute(ChannelInfo pResult) {
            super.onPostExecute(pResult);
            // A channel without a channel id counts as a failed load.
            if (pResult != null && pResult.getChannelId()!=null) {
                displayNewAsset(pResult, loadingAssetId, selectedLayerId);
            } else {
                showLoadingNewAssetError();
            }
        }
    }
}
