package com.bratarel.print4d.android.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.NotificationHolder;

import org.json.JSONException;

/**
 * Base of the app's screens: loading HUD, "no result" message, pause state and the dialog for push
 * messages. Subclasses register {@link #mHandleMessageReceiver} for the "push message" action.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /** Loading overlay, assigned by the subclasses after setContentView */
    protected RelativeLayout progressHUD;

    /** Used to prevent multiple push messages */
    protected boolean isShowingDialog;

    private boolean isPaused;

    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;

        Print4DManager.registerActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();

        isPaused = true;

        Print4DManager.unregisterActivity();
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Shows or hides the loading overlay, if the screen has one
     */
    protected void setLoading(boolean pLoading) {
        if (progressHUD != null) {
            progressHUD.setVisibility(pLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tells the user that a scan or search found nothing
     */
    protected void showNoResult() {
        Toast.makeText(this, getString(R.string.no_search_result), Toast.LENGTH_LONG).show();
    }

    /**
     * Called when the user declines to go on without a network connection
     */
    protected void onDeclinedOfflineMode() {
    }

    /**
     * Shows the asset (and optionally the layer) named by a push notification
     */
    public abstract void showAssetFromPushNotification(String pAssetId, String pLayerId);

    /**
     * Cancels a notifcation with the specified id. Does nothing if notifcationId is -1
     */
    private void cancelNotification(int pNotificationId) {
        if (pNotificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(pNotificationId);
        }
    }

    /**
     * This is automatically called when a push notifcation is received
     */
    protected final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context pContext, Intent pIntent) {
            String message = pIntent.getStringExtra("message");
            if (message != null && !isShowingDialog && !isPaused) {
                try {
                    final NotificationHolder notification = new NotificationHolder(message);

                    if (notification.hasMessage()) {
                        final int notificationId = notification.getNotificationId();

                        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
                        builder.setMessage(notification.getMessageText())
                               .setCancelable(false);

                        DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface pDialog, int pId) {
                                cancelNotification(notificationId);
                                pDialog.cancel();
                                isShowingDialog = false;
                            }
                        };

                        if (notification.hasAssetId()) {
                            final String assetId = notification.getAssetId();
                            final String layerId = notification.getLayerId();
                            builder.setPositiveButton(pContext.getString(R.string.gcm_message_show_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface pDialog, int pId) {
                                    cancelNotification(notificationId);
                                    isShowingDialog = false;
                                    showAssetFromPushNotification(assetId, layerId);
                                }
                            });
                            builder.setNegativeButton(pContext.getString(R.string.gcm_message_close_button), closeListener);
                        } else {
                            builder.setPositiveButton(pContext.getString(R.string.gcm_message_close_button), closeListener);
                        }

                        builder.create().show();
                        isShowingDialog = true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    };
}
