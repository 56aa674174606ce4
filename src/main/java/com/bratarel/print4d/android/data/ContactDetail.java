/*
 * Pairs an integer contact type with a detail string, read from JSON or from a parcel. The parcel
 * holds the detail first and then the type, and readFromParcel follows that order.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Contact Info
 *
 */
public class ContactDetail implements Parcelable {

    private int type;
    private String detail;

    public ContactDetail(Parcel pSource) {
        readFromParcel(pSource);
    }

    public ContactDetail(JSONObject pData) throws JSONException {
        if (pData == null) throw new JSONException("Contact Detail Data is null");

        // undefined detail type
        type = 0;

        // The isNull check lets a JSON null fall back to type 0, where getInt would throw.
        if (pData.has("type") && !pData.isNull("type"))
            type = pData.getInt("type");

        // A missing "detail" leaves the field null, and writeString and readString carry that null
        // through the parcel.
        if (pData.has("detail"))
            detail = pData.getString("detail");

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        pDest.writeString(detail);
        pDest.writeInt(type);
    }

    private void readFromParcel(Parcel pIn){
        detail = pIn.readString();
        type = pIn.readInt();
    }

    public static final Parcelable.Creator<ContactDetail> CREATOR
            = new Parcelable.Creator<ContactDetail>() {
        @Override
        public ContactDetail createFromParcel(Parcel in) {
            return new ContactDetail(in);
        }

        @Override
        public ContactDetail[] newArray(int size) {
            return new ContactDetail[size];
        }
    };


    public String getDetail() {
        return detail;
    }

    public int getType() {
        return type;
    }
}
