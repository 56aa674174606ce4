/*
 * Startup screen that checks network and GCM registration, reads a push payload from the launching
 * intent and, when that payload names an asset, loads the asset's channel in the background and
 * opens DisplayActivity for a result. Broadcasts about asset changes go through the same loader,
 * while a login-failed broadcast or a failed load shows the network error view, whose retry button
 * restarts the activity. The flags isLoading and isShowingDetails are shared by the receivers, the
 * load task and onActivityResult, so that only one load and one detail screen run at a time. The
 * result from the detail screen decides whether to load the start asset, load another asset or
 * finish. Receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.bratarel.print4d.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.NotificationHolder;

import org.json.JSONException;

public class MainActivity extends BaseActivity {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in showDetails and matched in
     * onActivityResult.
     */
    private static final int SHOW_DETAILS=19;

    private View networkErrorView;
    private View loadingView;
    /**
     * Set when a channel load is queued and cleared at the end of onPostExecute; loadDetails drops
     * requests while it is set.
     */
    private boolean isLoading;
    /**
     * True from starting DisplayActivity until its result arrives in onActivityResult, so only one
     * detail screen is open.
     */
    private boolean isShowingDetails;
    /**
     * Once set, the error view is not shown again by checkStateAndDisplayNoInternet; no code here
     * clears it, and the retry button replaces the activity instead.
     */
    private boolean isShowingNoInternetLayout;



    /**
     * Both asset receivers load the asset named by the "assetId" extra with no layer and no
     * preloaded channel; loadDetails ignores them while a load or detail screen is active.
     */
    private final BroadcastReceiver changeMainAssetBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context pContext, Intent pIntent) {

            loadDetails(pIntent.getStringExtra("assetId"),null,null);
        }
    };

    private final BroadcastReceiver sameAssetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            loadDetails(pIntent.getStringExtra("assetId"),null, null);
        }
    };

    private final BroadcastReceiver loginFailedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {

            // Only the presence of the extra is checked, not its value, and the error is skipped
            // while paused or already shown.
            String loginFailed = pIntent.getStringExtra("login failed");

            if ((loginFailed != null) && !MainActivity.this.isPaused() && !MainActivity.this.isShowingNoInternetLayout) {
                checkStateAndDisplayNoInternet();
            }
        }
    };



    @Override
    protected void onCreate(Bundle pSavedInstanceState) {

        super.onCreate(pSavedInstanceState);

        registerReceiver(MainActivity.this.loginFailedBroadcastReceiver, new IntentFilter("login failed"));

        registerReceiver(MainActivity.this.changeMainAssetBroadcastReceiver, new IntentFilter("change mainasset"));
        registerReceiver(MainActivity.this.sameAssetBroadcastReceiver, new IntentFilter("same asset"));



        setContentView(R.layout.activity_main);

        setupViewRefs();


        View bg = findViewById(R.id.mainBg);
        // The cast requires the mainBg background to be a bitmap drawable; REPEAT tiles it over
        // the whole view.
        BitmapDrawable bd = (BitmapDrawable) bg.getBackground();
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        TextView hudText = (TextView) findViewById( R.id.hudText);


        Typeface titleFont = Print4DManager.getCustomRegularTypeface();
        // Size and font change only when a custom typeface is available; otherwise the layout
        // defaults stay.
        if(titleFont!=null) {
            hudText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            hudText.setTypeface(titleFont);
        }
        // A push that names an asset replaces the normal start; otherwise Print4DManager.startApp
        // runs.
        if (!checkPush()) {
            startApp(true);
        }
    }

    private void startApp(boolean askPermissionIfNeeded) {
        Print4DManager.startApp();
    }

    private void setupViewRefs() {

        networkErrorView = findViewById(R.id.view_network_error);
        loadingView = findViewById(R.id.progressHUD);

        // Retry finishes this instance, calls Print4DManager.sleep and relaunches, so the new
        // instance starts with all flags false.
        networkErrorView.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity.this.finish();
                Print4DManager.sleep();
                // Reusing the current intent keeps its extras, but checkPush has already removed
                // "appMessage" from this same object, so a push is not replayed.
                Intent intent = MainActivity.this.getIntent();
                if (intent == null) {
                    intent = new Intent(MainActivity.this, MainActivity.class);
                }
                MainActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // When offline, the error view is shown and both GCM handling and push handling are
        // skipped.
        if (!Print4DManager.isNetworkAvailable()) {
            checkStateAndDisplayNoInternet();
        } else {
            boolean deviceGcmSupported = validateGCM();
            if (deviceGcmSupported) {
                String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
                // An empty registration id means the device is not registered yet, so registration
                // starts with the sender id from Print4DManager.
                if ("".equals(regId)) {
                    if (Print4DManager.isNetworkAvailable()) {
                        Print4DManager.setGCMRegisteringState();
                        GCMRegistrar.register(getApplicationContext(), Print4DManager.getGCMSenderId());
                    }
                } else {
                    // get version name
                    String appVersion;
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        appVersion = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG, e.getMessage());
                        // If the package lookup fails, "0" is compared against the saved version
                        // instead.
                        appVersion = "0";
                    }

                    String savedAppVersion = Print4DManager.getGCMRegData().getAppVersion();
                    String savedRegId = Print4DManager.getGCMRegData().getRegistrationId();
                    // Unregistering is triggered when the saved version is non-null and differs,
                    // or the saved id is null or differs, all compared ignoring case; for example
                    // saved "1.2" and current "1.3" unregisters. A null saved version alone does
                    // not trigger it. Otherwise the current id is handed to Print4DManager.
                    if ((savedAppVersion != null && !savedAppVersion.equalsIgnoreCase(appVersion)) || savedRegId == null || !savedRegId.equalsIgnoreCase(regId)) {
                        if (Print4DManager.isNetworkAvailable()) {
                            Print4DManager.setGCMRegisteringState();
                            GCMRegistrar.unregister(getApplicationContext());
                        }
                    } else {
                        Print4DManager.setGCMRegId(regId);
                    }
                }
            }
            // This catches push intents that arrive through onNewIntent. On first launch it runs
            // after the onCreate call, which has already removed the extra.
            checkPush();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the location request is handled here; once granted, the app starts.
        switch (requestCode) {
            case PermissionActivity.REQUEST_CODE_LOCATION_PERMISSION:
                if (PermissionActivity.hasLocationPermission(this)) {
                    startApp(true);
                } else {
                    // If location is still missing, the permission screen opens again. Its result
                    // arrives in onActivityResult as REQUEST_CODE_PERMISSION_ACTIVITY.
                    PermissionActivity.startInstance(this, android.Manifest.permission.ACCESS_FINE_LOCATION, DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the three receivers registered in onCreate, after GCM cleanup and clearing
        // the image cache.
        GCMRegistrar.onDestroy(getApplicationContext());
        Print4DManager.clearImageCache();
        unregisterReceiver(MainActivity.this.loginFailedBroadcastReceiver);
        unregisterReceiver(MainActivity.this.changeMainAssetBroadcastReceiver);
        unregisterReceiver(MainActivity.this.sameAssetBroadcastReceiver);
    }

    /**
     * check for push message in intent
     *
     * @return true if push message found
     */
    private boolean checkPush() {

        boolean result = false;
        // When offline, the intent is left untouched, so a pending push stays for a later call.
        if (Print4DManager.isNetworkAvailable()) {

            String pushMessage = null;

            if ((getIntent() != null) && (getIntent().getExtras() != null) && (getIntent().getExtras().getString("appMessage") != null)) {
                pushMessage = getIntent().getExtras().getString("appMessage");
            }

            // Removing the extra means each push is processed at most once per intent object, even
            // though checkPush runs from both onCreate and onResume.
            getIntent().removeExtra("appMessage");

            if (pushMessage != null) {
                result = processPushMessage(pushMessage);
            }
        }

        return result;
    }

    /**
     * process push data. show asset if asset id given
     *
     * @param pPushMessage push json data
     * @return true if asset id given
     */
    private boolean processPushMessage(String pPushMessage) {
        try {
            // NotificationHolder parses the payload as JSON; a parse error is logged and treated
            // as "no asset", returning false.
            NotificationHolder notification = new NotificationHolder(pPushMessage);

            if (notification.hasAssetId()) {
                showAssetFromPushNotification(notification.getAssetId(), notification.getLayerId());
                return true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "ERROR", e);
        }
        return false;
    }

    @Override
    public void showAssetFromPushNotification(@NonNull final String assetId, @Nullable final String layerId) {

        // Unlike loadDetails, this path does not check isShowingDetails or isLoading first; it
        // sets isLoading so broadcast loads are ignored until the task finishes.
        isLoading = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // doInBackground reads the parameters by position: the asset id first, then the
                // layer id only when one was given.
                String[] params = {assetId};
                if (layerId != null) {
                    params = new String[] {assetId, layerId};
                }
                // A null channel makes the task fetch the channel through Print4DManager.
                LoadChannelByAssetIdTask task = new LoadChannelByAssetIdTask(null);
                task.execute(params);
            }
        });
    }

    /**
     * check for gcm compatibility
     * @return true if compatible
     */
    private boolean validateGCM() {

        try {
            // Any exception from checkDevice is logged and reported as unsupported, so GCM
            // registration is skipped and checkManifest is not run.
            GCMRegistrar.checkDevice(MainActivity.this);
        } catch (Exception pE) {
            Log.e(TAG, pE.getMessage(), pE);
            return false;
        }

        GCMRegistrar.checkManifest(MainActivity.this);
        return true;
    }

    /**
     * display no internet error
     */
    private void checkStateAndDisplayNoInternet() {

        if (!isShowingNoInternetLayout) {
            isShowingNoInternetLayout = true;
            showNetworkError();
        }
    }

    /**
     * show network error, hide loading screen
     */
    private void showNetworkError() {
        this.networkErrorView.setVisibility(View.VISIBLE);
        this.loadingView.setVisibility(View.GONE);
    }

    /*
    * (non-Javadoc)
    * @see android.app.Activity#onNewIntent(android.content.Intent)
    */
    @Override
    protected void onNewIntent(Intent pIntent) {
        super.onNewIntent(pIntent);
        // Storing the new intent lets the following onResume read its "appMessage" extra instead
        // of the old intent's.
        this.setIntent(pIntent);

    }

    @Override
    protected void onDeclinedOfflineMode() {
        super.onDeclinedOfflineMode();
        // Shows the error directly, without setting isShowingNoInternetLayout.
        this.showNetworkError();
    }

    /**
     * return from detail or permission screen
     *
     * @param pRequestCode request code of the finished screen
     * @param pResultCode  result of the finished screen
     * @param pData        contains detail back action parameter
     */
    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        // A result code of -192 from any request shows the network error before the request code
        // is looked at.
        if (pResultCode == -192) {
            this.checkStateAndDisplayNoInternet();
        } else {
            switch (pRequestCode) {
                // REQUEST_CODE_PERMISSION_ACTIVITY is the request code passed to
                // PermissionActivity.startInstance in onRequestPermissionsResult.
                case DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY:
                    startApp(false);
                    break;
                case SHOW_DETAILS:
                    this.isShowingDetails = false;

                    // A cancelled result only clears the detail flag; of the other result codes,
                    // only RESULT_FIRST_USER is acted on.
                    if (pResultCode != RESULT_CANCELED) {
                        if (pResultCode == RESULT_FIRST_USER) {
                            String action = pData.getStringExtra("action");

                            // On "done", if the selected asset differs from the start asset
                            // ignoring case, the start asset is reloaded, for example selected "B"
                            // and start "A" loads "A". If they are equal or either is null, the
                            // activity finishes.
                            if (action != null && action.equalsIgnoreCase("done")) {
                                String assetId = pData.getStringExtra("selected asset");
                                String startAssetId = Print4DManager.getStartAssetId();
                                if ((assetId != null) && (startAssetId != null) && !startAssetId.equalsIgnoreCase(assetId)) {
                                    this.loadDetails(startAssetId, null, null);
                                } else {
                                    this.finish();
                                }
                            } else {
                                // For other actions, the asset and optional layer named by the
                                // detail screen are loaded; a missing asset id shows the network
                                // error.
                                String assetId = pData.getStringExtra("main load asset");
                                String layerId = pData.getStringExtra("main load layer");
                                if (assetId != null) {
                                    this.loadDetails(assetId, layerId, null);
                                } else {
                                    this.checkStateAndDisplayNoInternet();
                                }
                            }
                        }
                    }
                    break;
                default:
                    // Results for any other request code close this activity.
                    finish();
                    break;
            }
        }
    }

    /**
     * start detail screen, called from async task if loading finished.
     * @param pData detail data
     * @param pSelectedAssetId action asset
     * @param pSelectedLayerId action layer
     */
    private void showDetails(ChannelInfo pData, String pSelectedAssetId, String pSelectedLayerId) {
        // The flag is cleared when the SHOW_DETAILS result arrives; the only caller,
        // onPostExecute, passes non-null data.
        if (!this.isShowingDetails) {
            Print4DManager.printMemoryInfo();
            this.isShowingDetails = true;
            Intent displayIntent = new Intent(MainActivity.this, DisplayActivity.class);
            if (pData != null) {
                displayIntent.putExtra("data", pData);
                displayIntent.putExtra("selectedAssetId", pSelectedAssetId);
                if (pSelectedLayerId != null) {
                    displayIntent.putExtra("selectedLayerId", pSelectedLayerId);
                }
                startActivityForResult(displayIntent, SHOW_DETAILS);
            }
        }
    }

    /**
     * load details of given asset, start activity
     *
     * @param pAssetId asset id
     * @param pLayerId layer id
     */
    private void loadDetails(final String pAssetId, final String pLayerId, final ChannelInfo pChannelFromSearch) {
        // Requests made while loading or showing details are dropped, not queued. isLoading is set
        // before posting, so a second call in the meantime is also rejected.
        if (!this.isShowingDetails && !isLoading) {
            isLoading=true;
            // The task is started from the main thread; callers such as the receivers already run
            // there.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    String[] params = {pAssetId};
                    if (pLayerId != null) {
                        params = new String[] {pAssetId, pLayerId};
                    }
                    LoadChannelByAssetIdTask task = new LoadChannelByAssetIdTask(pChannelFromSearch);
                    task.execute(params);
                }
            });
        }
    }

    /**
     * Async task to load {@link ChannelInfo channel}.
     * Shows detail layer on success, shows error on failure
     */
    private class LoadChannelByAssetIdTask extends AsyncTask<String, Void, ChannelInfo> {

        /**
         * Set only when a second parameter is given; passed on to showDetails.
         */
        private String selectedLayerId;
        private String loadingAssetId;
        private ChannelInfo channelFromSearch;

        LoadChannelByAssetIdTask(ChannelInfo pChannelFromSearch) {
            super();
            this.channelFromSearch = pChannelFromSearch;
        }

        @Override
        protected ChannelInfo doInBackground(String... pParams) {

            // When offline, null is returned before the parameters are read, so onPostExecute
            // shows the network error.
            if (!Print4DManager.isNetworkAvailable()) {

                return null;
            }

            // initialize parameters
            this.loadingAssetId = pParams[0];
            if (pParams.length > 1) {
                this.selectedLayerId = pParams[1];
            }

            // A channel supplied up front is returned as is and skips the network load; the asset
            // and layer ids still come from the parameters.
            return channelFromSearch != null
                    ? channelFromSearch
                    : Print4DManager.loadChannelForAssetId(loadingAssetId);
        }

        @Override
        protected void onPostExecute(ChannelInfo pResult) {
            super.onPostExecute(pResult);

            // A null result or a result without a channel id counts as a failed load.
            if ((pResult != null) && (pResult.getChannelId() != null)) {
                showDetails(pResult, loadingAssetId, selectedLayerId);
            } else {
                checkStateAndDisplayNoInternet();
            }

            // isLoading is cleared last, after showDetails has set isShowingDetails, so a
            // broadcast cannot start another load in between.
            isLoading=false;
        }

    }
}
