/*
 * Holds the fields every layer shares (id, icon, position and size, URLs, preview size, title and
 * description), and chooses, builds and restores the right subclass. layerInfoFromData maps the
 * JSON "type" string to a subclass. That subclass's constructor calls the JSON constructor here
 * and then sets its own layerType and layerGroupType. writeToParcel writes the getParcelType code
 * first, and CREATOR reads it to pick the subclass. Each subclass's readFromParcel reads the base
 * fields through super before its own, so the write and read orders must match field for field.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class to represent layer information.
 * Layers have different types and information depending on their type the Print4D app needs to interact with it
 * in a specific way.
 *
 * This is the baseclass that handles all common interactions and data entries.
 * LayerInfo implementations will store additional information and define the specific behaviour.
 *
 */
public class LayerInfo implements Parcelable {

    /**
     * Set by the JSON constructors: base 0/0, tabs 10/6 and 11/6, image 1/2, contact 5/3, info
     * 7/1, promotion 9/5 and offer 12/5. These values are separate from the parcel code.
     */
    protected int layerType;
    protected int layerGroupType;

    private String layerId;
    private int iconId;
    private float x;
    private float y;
    private float width;
    private float height;
    private String url;
    /**
     * Protected so that ContactLayerInfo can replace it with its pictureUrl.
     */
    protected String previewUrl;
    private float previewWidth;
    private float previewHeight;
    private String extra;
    private String title;
    private String description;

    /**
     * Expects the type code to have been read already by CREATOR. readFromParcel is virtual, so in
     * a subclass this call also reads that subclass's own fields.
     */
    public LayerInfo(Parcel pIn) {
        readFromParcel(pIn);
    }

    public LayerInfo(JSONObject pData) throws JSONException {
        // Guard so that a null layer entry raises a JSONException; otherwise the has() call below
        // would throw a NullPointerException.
        if (pData == null) {
            throw new JSONException("Layer Data is null");
        }

        layerType = 0;
        layerGroupType = 0;
        // Only the two tab types get codes here; every other type keeps 0/0 until a subclass
        // constructor overwrites it.
        if (pData.has("type") && pData.getString("type") != null) {
            String jType = pData.getString("type");
            if ("tiles_tab".equalsIgnoreCase(jType)) {
                layerType = 10;
                layerGroupType = 6;
            } else if ("fullscreen_tab".equalsIgnoreCase(jType)){
                layerType = 11;
                layerGroupType = 6;
            }

        }

        if (pData.has("id")) {
            layerId = pData.getString("id");
        }



        // Numeric fields are skipped when they are absent or JSON null, and then stay 0. A value
        // that cannot be read as a number throws JSONException out of the constructor. Doubles are
        // narrowed to float.
        if (pData.has("icon") && !pData.isNull("icon")) {
            iconId = pData.getInt("icon");
        }

        if (pData.has("x") && !pData.isNull("x")) {
            x = (float)pData.getDouble("x");
        }

        if (pData.has("y") && !pData.isNull("y")) {
            y = (float)pData.getDouble("y");
        }

        if (pData.has("width") && !pData.isNull("width")) {
            width = (float)pData.getDouble("width");
        }

        if (pData.has("height") && !pData.isNull("height")) {
            height = (float)pData.getDouble("height");
        }

        // String fields are guarded by has() alone, without the isNull check used for the numeric
        // fields.
        if (pData.has("url")) {
            url = pData.getString("url");
        }

        if (pData.has("previewUrl")) {
            previewUrl = pData.getString("previewUrl");
        }

        if (pData.has("previewWidth") && !pData.isNull("previewWidth")) {
            previewWidth = (float)pData.getDouble("previewWidth");
        }

        if (pData.has("previewHeight") && !pData.isNull("previewHeight")) {
            previewHeight = (float)pData.getDouble("previewHeight");
        }

        if (pData.has("extra")) {
            extra = pData.getString("extra");
        }

        if (pData.has("title")) {
            title = pData.getString("title");
        }

        if (pData.has("description")) {
            description = pData.getString("description");
        }
    }

    /**
     * The parcel type code. Each subclass returns its own value and CREATOR dispatches on it; 0
     * lands in the default branch.
     */
    public int getParcelType() {
        return 0;
    }

    /**
     * No layer holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        // The type code is consumed by CREATOR, not by readFromParcel, which therefore starts at
        // layerId. layerGroupType comes before layerType in both methods; swapping them on one
        // side only would mix up the two values.
        pDest.writeInt(getParcelType());
        pDest.writeString(layerId);
        pDest.writeInt(iconId);
        pDest.writeInt(layerGroupType);
        pDest.writeInt(layerType);
        pDest.writeFloat(x);
        pDest.writeFloat(y);
        pDest.writeFloat(width);
        pDest.writeFloat(height);
        pDest.writeString(url);
        pDest.writeString(previewUrl);
        pDest.writeFloat(previewWidth);
        pDest.writeFloat(previewHeight);
        pDest.writeString(extra);
        pDest.writeString(title);
        pDest.writeString(description);
    }

    /**
     * Subclasses call this first and then read the fields they appended.
     */
    public void readFromParcel(Parcel pIn) {
        layerId = pIn.readString();
        iconId = pIn.readInt();
        layerGroupType = pIn.readInt();
        layerType = pIn.readInt();
        x = pIn.readFloat();
        y = pIn.readFloat();
        width = pIn.readFloat();
        height = pIn.readFloat();
        url = pIn.readString();
        previewUrl = pIn.readString();
        previewWidth = pIn.readFloat();
        previewHeight = pIn.readFloat();
        extra = pIn.readString();
        title = pIn.readString();
        description = pIn.readString();
    }

    /**
     * Create a layer of correct type depending on the received JSON data.
     */
    public static LayerInfo layerInfoFromData(JSONObject pData) throws JSONException {

        // A missing "type" becomes "unknown" and ends in a plain LayerInfo. Matching ignores case.
        String type = "unknown";
        if (pData.has("type")) {
            type = pData.getString("type");
        }

        LayerInfo result = null;

        // Several strings share a class: contact and address both give ContactLayerInfo, and
        // calendar and event both give CalendarLayerInfo.
        if ("image".equalsIgnoreCase(type)) {
            result = new ImageLayerInfo(pData);
        } else if ("video".equalsIgnoreCase(type)) {
            result = new VideoLayerInfo(pData);
        } else if ("website".equalsIgnoreCase(type)) {
            result = new WebsiteLayerInfo(pData);
        } else if ("youtube".equalsIgnoreCase(type)) {
            result = new YoutubeLayerInfo(pData);
        } else if ("contact".equalsIgnoreCase(type)) {
            result = new ContactLayerInfo(pData);
        } else if ("address".equalsIgnoreCase(type)) {
            result = new ContactLayerInfo(pData);
        } else if ("calendar".equalsIgnoreCase(type)) {
            result = new CalendarLayerInfo(pData);
        } else if ("event".equalsIgnoreCase(type)) {
            result = new CalendarLayerInfo(pData);
        } else if ("info".equalsIgnoreCase(type)) {
            result = new InfoLayerInfo(pData);
        } else if ("app".equalsIgnoreCase(type)) {
            result = new AppLayerInfo(pData);
        } else if ("promotion".equalsIgnoreCase(type)) {
            result = new PromotionLayerInfo(pData);
        } else if ("offer".equalsIgnoreCase(type))  {
            result = new OfferLayerInfo(pData);
        }

        // Unmatched types, including tiles_tab and fullscreen_tab, become a plain LayerInfo, whose
        // constructor assigns the tab codes.
        if (result == null) {
            result = new LayerInfo(pData);
        }

        return result;
    }

    /**
     * CREATOR for Parcelable processing.
     * The leading int of the parcel is the getParcelType() code of the written subclass.
     */
    public static final Creator<LayerInfo> CREATOR = new Creator<LayerInfo>() {
        @Override
        public LayerInfo createFromParcel(Parcel pIn) {
            // This is the code written by writeToParcel. Each case must equal the subclass's
            // getParcelType value, which is not its layerType: image is code 5 but layerType 1.
            // Unknown codes, including 0, restore a plain LayerInfo.
            int type = pIn.readInt();
            LayerInfo info;
            switch (type) {
                case 7:
                    info = new CalendarLayerInfo(pIn);
                    break;
                case 6:
                    info = new ContactLayerInfo(pIn);
                    break;
                case 5:
                    info = new ImageLayerInfo(pIn);
                    break;
                case 4:
                    info = new VideoLayerInfo(pIn);
                    break;
                case 3:
                    info = new WebsiteLayerInfo(pIn);
                    break;
                case 2:
                    info = new YoutubeLayerInfo(pIn);
                    break;
                case 1:
                    info = new InfoLayerInfo(pIn);
                    break;
                case 8:
                    info = new AppLayerInfo(pIn);
                    break;
                case 9:
                    info = new PromotionLayerInfo(pIn);
                    break;
                case 12:
                    info = new OfferLayerInfo(pIn);
                    break;
                default:
                    info = new LayerInfo(pIn);
                    break;
            }

            return info;
        }

        @Override
        public LayerInfo[] newArray(int pSize) {
            return new LayerInfo[pSize];
        }
    };

    public String getLayerId() {
        return layerId;
    }

    public int getLayerGroupType() {
        return layerGroupType;
    }

    public int getLayerType() {
        return layerType;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public float getPreviewWidth() {
        return previewWidth;
    }

    public float getPreviewHeight() {
        return previewHeight;
    }

    public String getExtra() {
        return extra;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIconId() {
        return iconId;
    }

}
