/*
 * A LayerInfo subclass that also keeps a YouTube id, read from the optional "youTubeId" key and
 * left null when that key is absent. Besides the base fields, the id is written to and read from a
 * Parcel.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeLayerInfo extends LayerInfo {
    private String youtubeId;

    public YoutubeLayerInfo(Parcel pIn) {
        super(pIn);
    }

    public YoutubeLayerInfo(JSONObject pData) throws JSONException {
        super(pData);
        layerType = 4;
        layerGroupType = 2;
        if (pData.has("youTubeId")) {
            youtubeId = pData.getString("youTubeId");
        }
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        // The base fields are written first and the id last. readFromParcel mirrors this order, so
        // both sides stay aligned.
        super.writeToParcel(pDest, pFlags);
        pDest.writeString(youtubeId);
    }

    @Override
    public void readFromParcel(Parcel pIn) {
        super.readFromParcel(pIn);
        youtubeId = pIn.readString();
    }

    @Override
    public int getParcelType() {
        return 2;
    }

    public String getYoutubeId() {
        return youtubeId;
    }
}
