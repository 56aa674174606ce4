/*
 * Shows a help page and a bookmark list in one fragment container, switched with two tab buttons,
 * and keeps the chosen tab across recreation. Each way out finishes the screen with a result for
 * its caller: a chosen asset gives RESULT_OK, a "change mainasset" broadcast gives
 * RESULT_FIRST_USER with "main load asset", and back gives RESULT_FIRST_USER with "action" "done".
 * The bookmark list sets the shared action button's icon through getActionButton, and a click on
 * that button goes to the list's onActionClick.
 */
package com.bratarel.print4d.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.adapter.BookmarkAdapter;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.fragments.BookmarksListFragment;
import com.bratarel.print4d.android.fragments.HelpDetailsFragment;

/**
 * Two tabs, help (0) and bookmarks (1); the intent extra "selectedTab" picks the first one shown.
 * A tapped bookmark or a shown push returns RESULT_OK with "asset_id" (and "layer_id"); back
 * returns RESULT_FIRST_USER with "action" "done".
 */
public class HelpAndBookmarksActivity extends BaseActivity implements BookmarkAdapter.OnBookmarkClickListener {

    private static final String HELP_PATH = "file:///android_asset/help.html";
    private static final int TAB_HELP = 0;
    private static final int TAB_BOOKMARKS = 1;

    private int selectedTab;
    private View helpTab;
    private View bookmarksTab;
    private ImageButton actionButton;

    /**
     * A "change mainasset" broadcast ends this screen and passes the intent's "assetId" extra back
     * under the key "main load asset".
     */
    private final BroadcastReceiver changeMainAssetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            goBackToMainAndLoad(pIntent.getStringExtra("assetId"));
        }
    };

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // Paired with the unregister calls in onDestroy.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("push message"));
        registerReceiver(changeMainAssetBroadcastReceiver, new IntentFilter("change mainasset"));

        setContentView(R.layout.activity_help_and_bookmarks);

        helpTab = findViewById(R.id.helpTab);
        bookmarksTab = findViewById(R.id.bookmarksTab);
        actionButton = (ImageButton) findViewById(R.id.actionButton);
        // A new bookmark list has no selection, so the button starts as sort button.
        actionButton.setImageResource(R.drawable.sort_button_states);

        helpTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_HELP);
            }
        });
        bookmarksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_BOOKMARKS);
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is looked up by tag on each click, so a click while no bookmark list is
                // attached does nothing.
                Fragment frag = getSupportFragmentManager().findFragmentByTag(BookmarksListFragment.TAG);
                if (frag != null) {
                    ((BookmarksListFragment) frag).onActionClick();
                }
            }
        });

        // A recreated activity goes back to the tab it last showed; a fresh start takes the intent
        // extra and falls back to help, e.g. an extra of 1 opens the bookmarks.
        if (pSavedInstanceState != null) {
            selectedTab = pSavedInstanceState.getInt("selectedTab");
        } else {
            selectedTab = getIntent().getIntExtra("selectedTab", TAB_HELP);
        }
        showTab(selectedTab);
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        pOutState.putInt("selectedTab", selectedTab);
        super.onSaveInstanceState(pOutState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mHandleMessageReceiver);
        unregisterReceiver(changeMainAssetBroadcastReceiver);
    }

    /**
     * The button whose icon the bookmark list sets (sort or delete) and whose click calls its
     * onActionClick
     */
    public ImageButton getActionButton() {
        return actionButton;
    }

    private void showTab(int pTab) {
        selectedTab = pTab;
        // The shown tab's button is disabled, the action button belongs to the bookmarks only.
        helpTab.setEnabled(pTab != TAB_HELP);
        bookmarksTab.setEnabled(pTab != TAB_BOOKMARKS);
        actionButton.setVisibility(pTab == TAB_BOOKMARKS ? View.VISIBLE : View.GONE);

        String tag = pTab == TAB_BOOKMARKS ? BookmarksListFragment.TAG : HelpDetailsFragment.TAG;
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under its tag,
        // so skipping the replace keeps it from being added twice. A tab switch removes the other
        // fragment through replace, so going back to that tab builds a new one.
        if (fm.findFragmentByTag(tag) == null) {
            Fragment frag;
            if (pTab == TAB_BOOKMARKS) {
                frag = new BookmarksListFragment();
                // A new list has no selection, so the icon is reset to sort.
                actionButton.setImageResource(R.drawable.sort_button_states);
            } else {
                frag = HelpDetailsFragment.newInstance(HELP_PATH);
            }
            fm.beginTransaction().replace(R.id.fragment_container, frag, tag).commit();
        }
    }

    @Override
    public void onBookmarkClick(Bookmark pBookmark, int pPosition) {
        // A bookmark tap takes the same exit as a push with no layer, so the caller gets only
        // "asset_id".
        showAssetFromPushNotification(pBookmark.getAssetId(), null);
    }

    @Override
    public void showAssetFromPushNotification(@NonNull String assetId, @Nullable String layerId) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("asset_id", assetId);
        // "layer_id" is only put when a layer is given, so the caller can treat a missing extra as
        // no layer.
        if (layerId != null) {
            returnIntent.putExtra("layer_id", layerId);
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void goBackToMainAndLoad(String pAssetId) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("main load asset", pAssetId);
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so the screen finishes itself with a result code that the caller
        // can tell apart from RESULT_OK.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", "done");
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }
}
