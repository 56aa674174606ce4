/*
 * A LayerInfo subclass that sets fixed layer and group type codes after the base JSON parsing and
 * returns its own parcel type value.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoLayerInfo extends LayerInfo {
    public VideoLayerInfo(JSONObject pData) throws JSONException {
        super(pData);
        layerType = 2;
        layerGroupType = 2;
    }

    public VideoLayerInfo(Parcel pIn) {
        super(pIn);
    }

    @Override
    public int getParcelType() {
        return 4;
    }

}
