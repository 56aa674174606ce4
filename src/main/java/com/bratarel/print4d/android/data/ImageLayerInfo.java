/*
 * Image layer that keeps only the base fields, sets layerType 1 and group 2, and is parcelled
 * under code 5 so that CREATOR rebuilds it as ImageLayerInfo.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LayerInfo implementation specific for `image` type layers.
 *
 */
public class ImageLayerInfo extends LayerInfo {

    public ImageLayerInfo(JSONObject pData) throws JSONException {
        super(pData);

        layerType = 1;
        layerGroupType = 2;
    }

    public ImageLayerInfo(Parcel pIn) {
        super(pIn);
    }

    @Override
    public int getParcelType() {
        return 5;
    }

}
