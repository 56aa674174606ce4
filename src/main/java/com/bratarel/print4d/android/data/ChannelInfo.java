/*
 * Builds a channel from JSON: its id, title, version, brand, selected asset id, a flat list of
 * layers and the assets that use them. When an asset's layer ids match channel layers, the asset's
 * list is replaced by those same channel LayerInfo objects. Because of this, layers must be parsed
 * before assets. Parcelling writes the scalar fields, then the layers, then the assets, and reads
 * them back in that order. After a round trip, each asset holds its own parcelled layer objects.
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
 * Channel Info data deserialized from JSON
 */
public class ChannelInfo implements Parcelable {

    private List<LayerInfo> layers;
    private List<AssetInfo> assets;

    private String channelId;
    private String title;
    private int    version;

    private String selectedAssetId;

    private String brandName;

    public ChannelInfo(Parcel pIn) {
        readFromParcel(pIn);
    }

    public ChannelInfo(JSONObject pData) throws JSONException {
        if (pData == null) throw new JSONException("Channel Info Data is null");

        if (pData.has("id"))
            channelId = pData.getString("id");

        if (pData.has("title")) title = pData.getString("title");

        if (pData.has("version"))
            version = pData.getInt("version");

        if (pData.has("brandName"))
            brandName = pData.getString("brandName");

        if(pData.has("selectedAssetId"))
            selectedAssetId = pData.getString("selectedAssetId");

        // layers is filled before the asset loop because getLayersForIds searches it; parsing
        // assets first would hit a null list.
        layers = new ArrayList<LayerInfo>();

        if (pData.has("layers")) {
            JSONArray layersArr = pData.getJSONArray("layers");

            if (layersArr != null && layersArr.length() > 0) {
                for (int i = 0; i < layersArr.length(); i++) {
                    JSONObject nextLayer = layersArr.getJSONObject(i);
                    if (nextLayer != null) layers.add(LayerInfo.layerInfoFromData(nextLayer));
                }
            }
        }

        assets = new ArrayList<AssetInfo>();

        if (pData.has("assets")) {
            JSONArray assetsArr = pData.getJSONArray("assets");

            // Each element must be an object. A bad element makes the whole channel fail to parse.
            for (int i = 0; i < assetsArr.length(); i++) {
                JSONObject assetData = assetsArr.getJSONObject(i);

                AssetInfo nextAsset = new AssetInfo(assetData);
                // When getLayersForIds finds no match, it returns null and the asset keeps the
                // layers parsed from its own "layers" array.
                if (nextAsset.getLayerIds() != null) {
                    List<LayerInfo> layersForAsset = getLayersForIds(nextAsset.getLayerIds());
                    if (layersForAsset != null) nextAsset.setLayers(layersForAsset);
                }

                assets.add(nextAsset);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {

        // Write order is channelId, title, selectedAssetId, version, brandName, layers, assets;
        // readFromParcel must follow it exactly.
        pDest.writeString(channelId);
        pDest.writeString(title);
        pDest.writeString(selectedAssetId);
        pDest.writeInt(version);
        pDest.writeString(brandName);

        pDest.writeTypedList(layers);
        pDest.writeTypedList(assets);
    }

    private void readFromParcel(Parcel pIn){
        channelId = pIn.readString();
        title = pIn.readString();
        selectedAssetId = pIn.readString();
        version = pIn.readInt();
        brandName = pIn.readString();

        layers = pIn.createTypedArrayList(LayerInfo.CREATOR);
        assets = pIn.createTypedArrayList(AssetInfo.CREATOR);
    }

    /**
     * For each id, takes the first channel layer whose id matches ignoring case. Result order
     * follows pIds and unknown ids are skipped: ids ["b","x","a"] over layers a and b give [b, a].
     * A repeated id adds the same layer twice. Returns null for null or empty input, or when
     * nothing matches.
     */
    private List<LayerInfo> getLayersForIds(List<String> pIds) {
        List<LayerInfo> result = null;

        if (pIds == null || pIds.isEmpty()) return result;

        result = new ArrayList<LayerInfo>();

        for (String nextId : pIds) {
            for (LayerInfo nextLayer : layers) {
                if (nextLayer.getLayerId().equalsIgnoreCase(nextId)) {
                    result.add(nextLayer);
                    break;
                }
            }
        }

        if (result.isEmpty()) result = null;

        return result;
    }

    public static final Parcelable.Creator<ChannelInfo> CREATOR
            = new Parcelable.Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };

    /**
     * True only for two or more assets.
     */
    public boolean hasMultipleAssets() {
        return assets != null && assets.size() >= 2;
    }

    /**
     * Asset ids are matched ignoring case and the first hit is returned. Returns null for an empty
     * list, a null pAssetId, or no match.
     */
    public AssetInfo getAssetWithId(String pAssetId) {
        if (assets == null || assets.isEmpty()) return null;

        if (pAssetId == null) return null;

        for (AssetInfo nextAsset : assets)
            if (nextAsset != null && nextAsset.getAssetId() != null && nextAsset.getAssetId().equalsIgnoreCase(pAssetId))
                return nextAsset;

        return null;
    }

    /**
     * Null when selectedAssetId is absent or names no asset in this channel.
     */
    public AssetInfo getSelectedAsset() { return getAssetWithId(getSelectedAssetId()); }

    public String getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public String getSelectedAssetId() {
        return selectedAssetId;
    }

    public int getVersion() {
        return version;
    }

    public String getBrandName() {
        return brandName;
    }

    /**
     * Returns the internal lists, so caller changes affect this channel.
     */
    public List<LayerInfo> getLayers() {
        return layers;
    }

    public List<AssetInfo> getAssets() {
        return assets;
    }

}
