package com.bratarel.print4d.android.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple wrapper class that can handle the content of a notification.
 *
 */
public class NotificationHolder {

    public static final String MESSAGE_KEY          = "message";
    public static final String ASSET_ID_KEY         = "assetId";
    public static final String LAYER_ID_KEY         = "layerId";
    public static final String NOTIFICATION_ID_KEY  = "notification_id";

    private String messageText;
    private String assetId;
    private String layerId;
    private int notificationId;

    /**
     * Default/No Argument Constructor
     */
    public NotificationHolder() {
        // -1 marks that no notification id is known.
        notificationId = -1;
    }

    /**
     * Constructor takes JSON formatted meta data
     * @param jsonString
     * @throws JSONException
     */
    public NotificationHolder(String jsonString) throws JSONException {
        notificationId = -1;

        // A null or empty string gives an empty holder instead of an exception. Malformed JSON
        // still throws JSONException.
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject json = new JSONObject(jsonString);

            if (json.has(MESSAGE_KEY)) {
                messageText = json.getString(MESSAGE_KEY);
            }
            if (json.has(ASSET_ID_KEY)) {
                assetId = json.getString(ASSET_ID_KEY);
            }
            if (json.has(LAYER_ID_KEY)) {
                layerId = json.getString(LAYER_ID_KEY);
            }
            // Numeric strings are accepted here, but a non-numeric value throws JSONException and
            // aborts the whole constructor.
            if (json.has(NOTIFICATION_ID_KEY)) {
                notificationId = json.getInt(NOTIFICATION_ID_KEY);
            }
        }
    }

    /**
     * Get the message text of the notification.
     * @return The message text.
     */
    public String getMessageText() {
        return messageText;
    }

    /**
     * Set the message text of the notification.
     * @param messageText The message text.
     */
    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    /**
     * Check if the notification has message text set.
     * @return True if there is a message, otherwise false.
     */
    public boolean hasMessage() {
        // An empty string counts as no message, the same as null.
        return !TextUtils.isEmpty(messageText);
    }

    /**
     * Get the asset id of this notification.
     * @return The asset id.
     */
    public String getAssetId() {
        return assetId;
    }

    /**
     * Set the asset id for this notification.
     * @param assetId The asset id.
     */
    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    /**
     * Check if the notification specifies an asset id.
     * @return True if an asset id has been set, otherwise false.
     */
    public boolean hasAssetId() {
        // An empty asset id counts as unset, the same as null.
        return !TextUtils.isEmpty(assetId);
    }

    /**
     * Get the associated layer id.
     * @return The associated layer id.
     */
    public String getLayerId() {
        return layerId;
    }

    /**
     * Set the associated layer id.
     * @param layerId The layer id.
     */
    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    /**
     * Get the associated notification id.
     * @return The notification id.
     */
    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Set the associated notification id.
     * @param notificationId The notification id.
     */
    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

}
