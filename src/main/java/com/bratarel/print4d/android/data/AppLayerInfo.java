package com.bratarel.print4d.android.data;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Layer to store app info
 *
 */
public class AppLayerInfo extends LayerInfo {

    /**
     * Runs after super(), so these values replace any type or group type the base constructor set:
     * every instance is layer type 8 in group 5.
     */
    public AppLayerInfo(JSONObject pData) throws JSONException {
        super(pData);

        // app layer type and app layer group type
        layerType = 8;
        layerGroupType = 5;
    }

    public AppLayerInfo(Parcel pIn) {
        super(pIn);
    }
    @Override
    public int getParcelType() {
        return 8;
    }
}
