/*
 * Builds NotificationHolder from push JSON strings and checks what its getters return for a full
 * message, an empty asset id, an empty message, empty input, and two malformed inputs that must
 * throw JSONException.
 */
package com.bratarel.print4d.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The push JSON the app hands from GCMService to its screens: which fields it reads, an empty
 * message or asset id counting as none, and malformed JSON refused.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHolderTest {

    @Test
    public void readsThePushJson() throws Exception {
        NotificationHolder full = new NotificationHolder(
                "{\"message\":\"Free drink\",\"assetId\":\"a1\",\"layerId\":\"promotion1\",\"notification_id\":\"-42\",\"sound\":\"x\"}");
        assertEquals("Free drink", full.getMessageText());
        assertTrue(full.hasMessage());
        assertTrue(full.hasAssetId());
        assertEquals("a1", full.getAssetId());
        assertEquals("promotion1", full.getLayerId());
        assertEquals(-42, full.getNotificationId());

        NotificationHolder noAsset = new NotificationHolder("{\"message\":\"Hello\",\"assetId\":\"\"}");
        assertTrue(noAsset.hasMessage());
        assertFalse(noAsset.hasAssetId());
        assertNull(noAsset.getLayerId());
        // Without a notification_id, the id is -1.
        assertEquals(-1, noAsset.getNotificationId());

        assertFalse(new NotificationHolder("{\"message\":\"\",\"assetId\":\"a2\"}").hasMessage());
        // An empty string does not throw; it yields no message, no asset and an id of -1.
        NotificationHolder none = new NotificationHolder("");
        assertFalse(none.hasMessage());
        assertFalse(none.hasAssetId());
        assertEquals(-1, none.getNotificationId());

        assertThrows(JSONException.class, () -> new NotificationHolder("{\"message\":\"Free"));
        // A non-numeric notification_id throws instead of falling back to -1.
        assertThrows(JSONException.class, () -> new NotificationHolder("{\"message\":\"Hi\",\"notification_id\":\"soon\"}"));
    }
}
