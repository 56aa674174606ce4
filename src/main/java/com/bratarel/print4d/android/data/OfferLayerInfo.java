/*
 * Offer layer: it adds an image URL plus a start and end time, parsed from UTC strings into epoch
 * milliseconds. It sets layerType 12 and group 5, and appends these three fields to the parcel
 * after the base fields under parcel code 12.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;
import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LayerInfo implementation specific for `offer` type layers.
 *
 */
public class OfferLayerInfo extends LayerInfo {

    private String imageUrl;
    private long startTimestamp;
    private long endTimestamp;

    public OfferLayerInfo(JSONObject pData) throws JSONException {
        super(pData);

        layerType = 12;
        layerGroupType = 5;

        if (pData.has("imageUrl")) {
            imageUrl = pData.getString("imageUrl");
        }

        String startData;
        String endData;

        // The trailing 'Z' is a literal, so setting the time zone to UTC is what makes the parsed
        // text count as UTC. Parsing uses the locale from Print4DManager.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Print4DManager.getLocale());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Any failure, including a string that does not match the pattern, is logged and leaves
        // this timestamp at 0; the other timestamp is still parsed.
        if (pData.has("start")) {
            try {
                startData = pData.getString("start");
                if (startData != null) {
                    startTimestamp = df.parse(startData).getTime();
                }
            } catch(Exception ex) {
                Log.e(getClass().getName(), ex.getMessage());
            }
        }

        if (pData.has("end")) {
            try {
                endData = pData.getString("end");
                if (endData != null) {
                    endTimestamp = df.parse(endData).getTime();
                }
            } catch(Exception ex) {
                Log.e(getClass().getName(), ex.getMessage());
            }
        }
    }

    public OfferLayerInfo(Parcel pIn) {
        super(pIn);
    }

    @Override
    public int getParcelType() {
        return 12;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        super.writeToParcel(pDest, pFlags);
        // Written after the base fields; readFromParcel reads the same three values in the same
        // order.
        pDest.writeString(imageUrl);
        pDest.writeLong(startTimestamp);
        pDest.writeLong(endTimestamp);
    }

    @Override
    public void readFromParcel(Parcel pIn) {
        super.readFromParcel(pIn);
        imageUrl = pIn.readString();
        startTimestamp = pIn.readLong();
        endTimestamp = pIn.readLong();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

}
