/*
 * Shows the results of a search in a SearchResultListFragment, with the search string as title.
 * The results come from the launch intent, or from the saved state under "search_response".
 * Picking an asset, or a push notification, starts a LoadChannelByAssetIdTask, which loads the
 * asset's channel through Print4DManager and opens DisplayActivity for a result. A failed load
 * hides the list behind a network error view. onActivityResult then either finishes this screen
 * and passes the display's outcome up, or shows the list again.
 */
package com.bratarel.print4d.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.PublishedAssetData;
import com.bratarel.print4d.android.data.SearchResponse;
import com.bratarel.print4d.android.fragments.SearchResultListFragment;

public class SearchResultActivity extends BaseActivity implements SearchResultListFragment.OnAssetSelectedListener
{
    public static final String TAG = SearchResultActivity.class.getSimpleName();
    /**
     * Request code for DisplayActivity; onActivityResult treats only this code specially.
     */
    private static final int SHOW_NEW_ASSET = 19;
    private TextView title;
    private RelativeLayout contentLayout;
    private View errorNetworkView;
    private SearchResponse searchResponse;

    /**
     * A "change mainasset" broadcast closes this screen with RESULT_FIRST_USER and the asset id
     * under "main load asset".
     */
    private final BroadcastReceiver changeMainAssetBroadcastReceiver = new BroadcastReceiver()
           {
               @Override
               public void onReceive(Context pContext, Intent pIntent)
               {
                   String assetId = pIntent.getStringExtra("assetId");
                   goBackToMainAndLoad(assetId, null);
               }
           };
           /**
            * Obtained when the object is built, before onCreate runs; showSearchResponse uses it.
            */
           private FragmentManager fm = getSupportFragmentManager();

    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);

        registerReceiver(mHandleMessageReceiver, new IntentFilter("push message"));
        registerReceiver(changeMainAssetBroadcastReceiver, new IntentFilter("change mainasset"));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search_result);

        setupToolbar();

        progressHUD = (RelativeLayout) findViewById(R.id.loadingProgressHUD);
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        errorNetworkView = findViewById(R.id.view_network_error);
        // Retry does not repeat the failed load. It only swaps the error view back for the list,
        // so the user can pick again.
        errorNetworkView.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                contentLayout.setVisibility(View.VISIBLE);
                errorNetworkView.setVisibility(View.GONE);
            }
        });
        setLoading(false);
        contentLayout.setVisibility(View.VISIBLE);

        View bg = findViewById(R.id.srBg);
        //Set background repeating
        BitmapDrawable bd = (BitmapDrawable) bg.getBackground();
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        title = (TextView) findViewById(R.id.title);
        TextView hudText = (TextView) findViewById(R.id.hudText);

        // With the custom font, both the title and the loading text get 18sp in that font. Without
        // it, only the title changes, to 16sp bold.
        Typeface titleFont = Print4DManager.getCustomRegularTypeface();
        if (titleFont != null)
        {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(titleFont);
            hudText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            hudText.setTypeface(titleFont);
        }
        else
        {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTypeface(null, Typeface.BOLD);
        }

        // After recreation, the response saved in onSaveInstanceState is used instead of the
        // launch intent; both use the key "search_response". A null response leaves the title and
        // list unset, because showSearchResponse then does nothing.
        if (pSavedInstanceState != null)
        {
            searchResponse = pSavedInstanceState.getParcelable("search_response");
        }
        else
        {
            searchResponse = getIntent().getParcelableExtra("search_response");
        }
        showSearchResponse();
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
    }

    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", "done");
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState)
    {
        pOutState.putParcelable("search_response", searchResponse);
        super.onSaveInstanceState(pOutState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mHandleMessageReceiver);
        unregisterReceiver(changeMainAssetBroadcastReceiver);
    }

    @Override
    public void showAssetFromPushNotification(@NonNull final String assetId, @Nullable final String layerId)
    {
        // AsyncTask must be started on the main thread. runOnUiThread posts the start there when
        // this is called from another thread, and runs it at once when already on the main thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The array has one element when there is no layer and two otherwise;
                // doInBackground reads the layer only when the length is above 1.
                String[] params = {assetId};
                if (layerId != null)
                    params = new String[]{assetId, layerId};

                LoadChannelByAssetIdTask task = new LoadChannelByAssetIdTask();
                task.execute(params);
            }
        });
    }

    private void showSearchResponse()
    {
        if (searchResponse != null)
        {
            title.setText(searchResponse.getSearchString());
            FragmentTransaction ft = fm.beginTransaction();
            SearchResultListFragment frag;
            // After recreation the fragment manager has already restored the tagged fragment. It
            // is reused, so no second fragment is built with fresh arguments.
            if (fm.findFragmentByTag("search_list") == null)
            {
                SearchResultListFragment searchListFragment = new SearchResultListFragment();
                Bundle args = new Bundle();
                args.putParcelable("response", searchResponse);
                searchListFragment.setArguments(args);
                ft.replace(R.id.content_fragment, searchListFragment, "search_list");
            }
            else
            {
                frag = (SearchResultListFragment) fm.findFragmentByTag("search_list");
                ft.replace(R.id.content_fragment, frag, "search_list");
            }
            ft.commit();
        }
    }

    @Override
    public void onAssetSelected(PublishedAssetData pData)
    {

        // A pick from the list takes the same load-and-display path as a push, without a layer.
        showAssetFromPushNotification(pData.getAssetId(), null);
    }

    private void showLoadingNewAssetError()
    {
        setLoading(false);
        // The list stays hidden until the retry button brings it back.
        contentLayout.setVisibility(View.GONE);
        errorNetworkView.setVisibility(View.VISIBLE);
    }

    private void displayNewAsset(ChannelInfo pChannel, String pSelectedAssetId, String pSelectedLayerId)
    {
        Intent displayIntent = getDisplayIntent();

        // getDisplayIntent is public and can be overridden, so a null intent is handled too. A
        // null intent or a null channel shows the network error view instead of opening the
        // display.
        if (displayIntent != null && pChannel != null)
        {
            displayIntent.putExtra("data", pChannel);
            displayIntent.putExtra("selectedAssetId", pSelectedAssetId);
            if (pSelectedLayerId != null)
            {
                displayIntent.putExtra("selectedLayerId", pSelectedLayerId);
            }
            // The display's outcome arrives in onActivityResult under SHOW_NEW_ASSET.
            startActivityForResult(displayIntent, SHOW_NEW_ASSET);
        }
        else
        {
            showLoadingNewAssetError();
        }
    }

    public Intent getDisplayIntent()
    {
        return new Intent(this, DisplayActivity.class);
    }

    private void goBackToMainAndShowError()
    {
        Intent returnIntent = new Intent();
        // Result code -192 with an empty intent, the same code ScannerActivity returns without a
        // network. onActivityResult forwards it from any child.
        setResult(-192, returnIntent);
        finish();
    }

    /**
     * -192 is forwarded unchanged to this activity's caller. From the display, RESULT_CANCELED
     * cancels this screen too. RESULT_FIRST_USER without "action" "done" passes the requested
     * asset and layer up. Every other case returns to the list.
     */
    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData)
    {
        if (pResultCode == -192)
        {
            goBackToMainAndShowError();
        }
        else
        {
            switch (pRequestCode)
            {
                case SHOW_NEW_ASSET:
                    if (pResultCode == RESULT_CANCELED)
                    {
                        cancelActivity();
                        return;
                    }
                    else if (pResultCode == RESULT_FIRST_USER)
                    {
                        // RESULT_FIRST_USER is expected to carry an intent, because pData is read
                        // without a null check.
                        String action = pData.getStringExtra("action");
                        // Example: the display finishes with RESULT_FIRST_USER and an intent
                        // holding "main load asset" "a1" and no "action". action is null, so "a1"
                        // is passed up and this activity finishes. If action were "Done", the
                        // case-insensitive match would fall out of the switch back to the list.
                        if (action == null || !action.equalsIgnoreCase("done"))
                        {
                            String assetId = pData.getStringExtra("main load asset");
                            String layerId = pData.getStringExtra("main load layer");
                            goBackToMainAndLoad(assetId, layerId);
                            return;
                        }
                    }
            }
            // Undoes what LoadChannelByAssetIdTask.onPreExecute did: it clears the loading state
            // and shows the list that was hidden.
            setLoading(false);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void goBackToMainAndLoad(String pAssetId, String pLayerId)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("main load asset", pAssetId);
        if (pLayerId != null)
        {
            returnIntent.putExtra("main load layer", pLayerId);
        }
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    private void cancelActivity()
    {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * One task is made per asset. The ids stored in doInBackground are read back in onPostExecute,
     * which AsyncTask runs on the main thread after the background work ends.
     */
    private class LoadChannelByAssetIdTask extends AsyncTask<String, Void, ChannelInfo>
    {
        private String loadingAssetId;
        private String selectedLayerId;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            setLoading(true);
            contentLayout.setVisibility(View.GONE);
        }

        @Override
        protected ChannelInfo doInBackground(String... pParams)
        {
            ChannelInfo info = null;
            // Without a network nothing is stored and null is returned; onPostExecute turns that
            // into the error view.
            if (!Print4DManager.isNetworkAvailable())
            {
                return info;
            }
            else
            {
                loadingAssetId = pParams[0];

                if (pParams.length > 1)
                {
                    selectedLayerId = pParams[1];
                }
                info = Print4DManager.loadChannelForAssetId(loadingAssetId);
            }
            return info;
        }

        @Override
        protected void onPostExecute(ChannelInfo pResult)
        {
            super.onPostExecute(pResult);
            // A channel without an id counts as a failed load, the same as a null result.
            if (pResult == null || pResult.getChannelId() == null)
            {
                showLoadingNewAssetError();
            }
            else
            {
                displayNewAsset(pResult, loadingAssetId, selectedLayerId);
            }
        }
    }
}
