/*
 * Holds one asset's fields read from JSON, plus the layers it carries, and moves them across
 * Android parcels. The JSON constructor fills the id, title, preview URL, layer ids, layer objects
 * and the bookmarked and notify flags. Channel id, channel name and brand name are never read from
 * JSON and stay null until their setters assign them. writeToParcel and readFromParcel must handle
 * fields in the same order, so a new field has to be added at the same position in both. The
 * lookup methods scan the layer list, either by group type or by layer id.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asset info
 *
 */
public class AssetInfo implements Parcelable {

    private String  channelId;
    private String  assetId;
    private String  title;
    private String  previewUrl;
    private String channelName;
    private String brandName;
    private boolean bookmarked;
    private boolean pushEnabled;

    /**
     * layers is filled from the "layers" JSON array or replaced through setLayers. layerIds keeps
     * the raw id strings from "layerIds" in array order; nothing in this class links the two
     * lists.
     */
    private List<LayerInfo> layers;
    private List<String>    layerIds;

    public AssetInfo(Parcel pIn) {
        readFromParcel(pIn);
    }

    public AssetInfo(JSONObject pData) throws JSONException {
        // Null input is rejected as a JSONException, so callers handle it the same way as
        // malformed JSON.
        if (pData == null) throw new JSONException("Asset Data is null");


        // Both lists start empty rather than null, so an asset parsed from JSON with no "layers"
        // or "layerIds" key still has non-null lists.
        layers = new ArrayList<LayerInfo>();
        layerIds = new ArrayList<String>();

        // Every key is optional and a missing key leaves the field null or false. A present key
        // whose value can't be read as the requested type makes the whole constructor throw.
        if (pData.has("id"))
            assetId = pData.getString("id");

        if (pData.has("title"))
            title = pData.getString("title");

        if (pData.has("previewUrl"))
            previewUrl = pData.getString("previewUrl");

        if (pData.has("layerIds")) {
            JSONArray layerIdsArr = pData.getJSONArray("layerIds");
            if (layerIdsArr != null && layerIdsArr.length() > 0) {
                for (int i = 0; i < layerIdsArr.length(); i++) {
                    String nextString = layerIdsArr.getString(i);
                    // Empty strings are dropped, so ["a","","b"] becomes layerIds ["a","b"].
                    if (nextString != null && nextString.length() > 0) layerIds.add(nextString);
                }

            }
        }

        if (pData.has("layers")) {
            JSONArray layersData = pData.getJSONArray("layers");

            if (layersData != null && layersData.length() > 0) {
                for (int i = 0; i < layersData.length(); i++) {
                    JSONObject nextLayer = layersData.getJSONObject(i);
                    // Building each layer is delegated to LayerInfo.layerInfoFromData. An array
                    // element that isn't an object makes getJSONObject throw, which aborts the
                    // whole asset.
                    if (nextLayer != null) layers.add(LayerInfo.layerInfoFromData(nextLayer));
                }
            }
        }

        if (pData.has("bookmarked"))
            bookmarked = pData.getBoolean("bookmarked");

        // The JSON key "notify" feeds pushEnabled.
        if (pData.has("notify"))
            pushEnabled = pData.getBoolean("notify");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        // Parcel order is channelId, channelName, brandName, assetId, previewUrl, title, the two
        // flags as 1/0 ints, layers, then layerIds; readFromParcel must read in exactly this
        // order.
        pDest.writeString(channelId);
        pDest.writeString(channelName);
        pDest.writeString(brandName);
        pDest.writeString(assetId);
        pDest.writeString(previewUrl);
        pDest.writeString(title);
        pDest.writeInt(bookmarked ? 1 : 0);
        pDest.writeInt(pushEnabled ? 1 : 0);
        // Each layer writes itself through its own writeToParcel, and it is read back through
        // LayerInfo.CREATOR.
        pDest.writeTypedList(layers);
        pDest.writeStringList(layerIds);
    }

    private void readFromParcel(Parcel pIn){
        channelId = pIn.readString();
        channelName = pIn.readString();
        brandName = pIn.readString();
        assetId = pIn.readString();
        previewUrl = pIn.readString();
        title = pIn.readString();
        // Flags are restored by comparing with 1, matching the 1/0 encoding used when writing.
        bookmarked = pIn.readInt() == 1;
        pushEnabled = pIn.readInt() == 1;
        layers = pIn.createTypedArrayList(LayerInfo.CREATOR);
        layerIds = pIn.createStringArrayList();
    }

    public static final Parcelable.Creator<AssetInfo> CREATOR
            = new Parcelable.Creator<AssetInfo>() {
        @Override
        public AssetInfo createFromParcel(Parcel in) {
            return new AssetInfo(in);
        }

        @Override
        public AssetInfo[] newArray(int size) {
            return new AssetInfo[size];
        }
    };

    /**
     * Returns null rather than an empty list, both when the asset has no layers and when none
     * match, so callers must null-check. For example, layers with group types 4, 5, 4 and
     * pGroupType 4 give a two-element list in the original order.
     */
    public List<LayerInfo> layersForGroupType(int pGroupType) {
        if (layers == null || layers.isEmpty()) return null;

        List<LayerInfo> result = new ArrayList<LayerInfo>();

        for (LayerInfo nextLayer : layers) if (nextLayer != null && nextLayer.getLayerGroupType() == pGroupType) result.add(nextLayer);

        if (result.isEmpty()) result = null;

        return result;
    }

    /**
     * Stops at the first layer whose group type matches, and returns false for a null or empty
     * layer list.
     */
    public boolean containsLayerOfGroupType(int pGroupType) {
        boolean result = false;
        if (layers == null || layers.isEmpty()) return result;

        for (LayerInfo nextLayer : layers) {
            if (nextLayer != null && nextLayer.getLayerGroupType() == pGroupType) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Ids are compared ignoring case, so "ABC" finds a layer with id "abc". Returns the first
     * match, or null when pLayerId is null or nothing matches.
     */
    public LayerInfo getLayerForId(String pLayerId) {
        LayerInfo result = null;

        if (pLayerId == null) return result;

        if (layers != null && !layers.isEmpty()) {
            for (LayerInfo nextLayer : layers) {
                if (nextLayer != null && nextLayer.getLayerId().equalsIgnoreCase(pLayerId)) {
                    result = nextLayer;
                    break;
                }
            }
        }

        return result;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String pChannelId) {
        channelId = pChannelId;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getTitle() {
        return title;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    /**
     * Returns the internal list itself, so any change the caller makes alters this asset.
     */
    public List<LayerInfo> getLayers() {
        return layers;
    }

    public void setLayers(List<LayerInfo> pLayers) {
        layers = pLayers;
    }

    public List<String> getLayerIds() {
        return layerIds;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String pChannelName) {
        channelName = pChannelName;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String pBrandName) {
        brandName = pBrandName;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }
}
