/*
 * Holds one published asset's id, title and preview URL. It is filled either from a JSON object or
 * from a Parcel, and written back to a Parcel so it can be passed between Android components.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishedAssetData implements Parcelable {
    private String assetId;
    private String assetTitle;
    private String previewUrl;

    /**
     * Each key is optional, and an absent id, title or previewUrl leaves that field null. A null
     * object throws JSONException instead of producing an empty instance.
     */
    public PublishedAssetData(JSONObject pData) throws JSONException {
        if (pData != null) {
            if (pData.has("id")) {
                assetId = pData.getString("id");
            }
            if (pData.has("title")) {
                assetTitle = pData.getString("title");
            }
            if (pData.has("previewUrl")) {
                previewUrl = pData.getString("previewUrl");
            }


        } else {
            throw new JSONException("PublishedAssetData Data is null");
        }
    }

    /**
     * Rebuilds an instance through readFromParcel; CREATOR uses this constructor when
     * unparcelling.
     */
    public PublishedAssetData(Parcel pIn) {
        readFromParcel(pIn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        // A Parcel has no keys, so readFromParcel must read the fields in exactly this order: id,
        // title, preview URL. Null fields are written as null strings and come back as null.
        pDest.writeString(assetId);
        pDest.writeString(assetTitle);
        pDest.writeString(previewUrl);

    }

    private void readFromParcel(Parcel pIn) {
        assetId = pIn.readString();
        assetTitle = pIn.readString();
        previewUrl = pIn.readString();

    }

    /**
     * SearchResponse also uses this CREATOR to rebuild its typed asset list.
     */
    public static final Creator<PublishedAssetData> CREATOR = new Creator<PublishedAssetData>() {
        @Override
        public PublishedAssetData createFromParcel(Parcel pIn) {
            return new PublishedAssetData(pIn);
        }

        @Override
        public PublishedAssetData[] newArray(int pSize) {
            return new PublishedAssetData[pSize];
        }
    };

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetTitle() {
        return assetTitle;
    }

    public void setAssetTitle(String assetTitle) {
        this.assetTitle = assetTitle;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
