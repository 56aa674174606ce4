/*
 * Info layer: it adds an optional banner URL to the base fields, sets layerType 7 and group 1, and
 * parcels under code 1, which CREATOR maps back to this class.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LayerInfo implementation specific for `info` type layers.
 *
 */
public class InfoLayerInfo extends LayerInfo {

    private String bannerUrl;

    public InfoLayerInfo(Parcel pIn) {
        super(pIn);
    }

    public InfoLayerInfo(JSONObject pData) throws JSONException {
        super(pData);

        layerType = 7;
        layerGroupType = 1;

        if (pData.has("bannerUrl")) {
            bannerUrl = pData.getString("bannerUrl");
        }
    }

    @Override
    public int getParcelType() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        super.writeToParcel(pDest, pFlags);
        // Appended after the base fields; readFromParcel reads it back at the same position.
        pDest.writeString(bannerUrl);
    }

    @Override
    public void readFromParcel(Parcel pIn) {
        super.readFromParcel(pIn);
        bannerUrl = pIn.readString();
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

}
