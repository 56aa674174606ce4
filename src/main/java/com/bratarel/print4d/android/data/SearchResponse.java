/*
 * Holds a search string and the list of published assets returned for it, and passes both through
 * a Parcel. The asset list is built from a JSON "assets" array. JSON parsing fills only the list;
 * the search string is set through setSearchString or read from a Parcel.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResponse implements Parcelable {

    private String searchString;
    private List<PublishedAssetData> assets;

    public SearchResponse(Parcel pIn) {
        readFromParcel(pIn);
    }

    /**
     * After this constructor assets is never null, only empty when the "assets" key is absent. A
     * null object throws instead.
     */
    public SearchResponse(JSONObject pData) throws JSONException {
        if (pData != null) {
            assets = new ArrayList<>();
            if (pData.has("assets")) {
                JSONArray assetsArr = pData.getJSONArray("assets");
                JSONObject assetData;
                PublishedAssetData nextAsset;
                // Entries without an id are dropped. For example, three entries where the second
                // has no "id" key give a two-element list. An entry that is not an object makes
                // getJSONObject throw, which aborts the whole parse.
                for (int i = 0; i < assetsArr.length(); i++) {
                    assetData = assetsArr.getJSONObject(i);
                    nextAsset = new PublishedAssetData(assetData);
                    if (nextAsset.getAssetId() != null) {
                        assets.add(nextAsset);
                    }
                }
            }
        } else {
            throw new JSONException("SearchResponse Data is null");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        // The search string goes first and the typed list second, and readFromParcel reads them
        // back in the same order. writeTypedList hands each element to
        // PublishedAssetData.writeToParcel.
        pDest.writeString(searchString);
        pDest.writeTypedList(assets);
    }

    private void readFromParcel(Parcel pIn) {
        searchString = pIn.readString();
        // The list is rebuilt with PublishedAssetData.CREATOR, so each element is read with the
        // same field layout that PublishedAssetData writes.
        assets = pIn.createTypedArrayList(PublishedAssetData.CREATOR);
    }

    public static final Creator<SearchResponse> CREATOR = new Creator<SearchResponse>() {
        @Override
        public SearchResponse createFromParcel(Parcel pIn) {
            return new SearchResponse(pIn);
        }

        @Override
        public SearchResponse[] newArray(int pSize) {
            return new SearchResponse[pSize];
        }
    };

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String pSearchString) {
        searchString = pSearchString;
    }

    public List<PublishedAssetData> getAssets() {
        return assets;
    }

    public void setAssets(List<PublishedAssetData> pAssets) {
        assets = pAssets;
    }
}
