/*
 * Parses a calendar-event layer from JSON. It reads UTC start and end times, an optional address
 * block with coordinates, a continue URL, and flags for whether the start and end carry a time of
 * day. Two label methods turn the timestamps into display strings, one for the date span and one
 * for the clock span, using localized words from resources. Its fields are appended after the
 * parent's parcel data, so the write and read overrides call super first and must keep the same
 * field order.
 */
package com.bratarel.print4d.android.data;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layer info typed to calendar
 *
 */
public class CalendarLayerInfo extends LayerInfo {

    /**
     * Coordinates default to 0.0 when the address block or key is missing, so a real 0,0 can't be
     * told apart from an absent one.
     */
    private double latitude;
    private double longitude;
    private String location;

    private String street;
    private String postCode;
    private String city;
    private String country;

    /**
     * Epoch milliseconds. 0 means missing or unparseable, and both label methods treat 0 as no
     * value.
     */
    private long startTimestamp;
    private long endTimestamp;
    private boolean hasStartTime;
    private boolean hasEndTime;
    /**
     * True when neither start nor end has a time of day. It is derived in the JSON constructor and
     * carried through the parcel unchanged.
     */
    private boolean noTime;

    private String continueUrl;

    public CalendarLayerInfo(Parcel pIn) {
        super(pIn);
    }

    public CalendarLayerInfo(JSONObject pData) throws JSONException {
        super(pData);

        // calendar layer type and calendar layer group type
        layerType = 6;
        // Both are set after super(pData), so these values win over anything the parent
        // constructor assigned.
        layerGroupType = 4;

        // The pattern expects year-month-day, a literal T, hours:minutes:seconds and a literal Z.
        // Setting UTC makes that Z honoured; without it the device zone would shift every parsed
        // time.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Print4DManager.getLocale());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));


        // A parse failure is logged and swallowed, leaving startTimestamp at 0 instead of failing
        // the whole layer; the end time below is handled the same way.
        if (pData.has("start")) {
            try {
                String startData = pData.getString("start");
                if (startData != null) startTimestamp = df.parse(startData).getTime();
            }catch(Exception e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }

        if (pData.has("end")) {
            try {
                String endData = pData.getString("end");
                if (endData != null) endTimestamp = df.parse(endData).getTime();
            }catch(Exception e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }

        // Unlike the times, a malformed address, such as one that isn't an object or has a
        // non-numeric coordinate, throws and aborts construction.
        if (pData.has("address")) {
            JSONObject addressData = pData.getJSONObject("address");

            if (addressData.has("latitude"))
                latitude = addressData.getDouble("latitude");

            if (addressData.has("longitude"))
                longitude = addressData.getDouble("longitude");

            if (addressData.has("title"))
                location = addressData.getString("title");

            if (addressData.has("street"))
                street = addressData.getString("street");

            if (addressData.has("postCode"))
                postCode = addressData.getString("postCode");

            if (addressData.has("city"))
                city = addressData.getString("city");

            if (addressData.has("country"))
                country = addressData.getString("country");
        }

        if (pData.has("continueUrl"))
            continueUrl = pData.getString("continueUrl");

        if (pData.has("startTime"))
            hasStartTime = pData.getBoolean("startTime");

        if (pData.has("endTime"))
            hasEndTime = pData.getBoolean("endTime");

        noTime = !hasStartTime && !hasEndTime;
    }

    /**
     * Returns null with no start. With only a start, or an end that formats to the same day, it
     * returns just the start date. Otherwise the last five characters, a dot and the four-digit
     * year, are compared. When the years match, the year is cut from the start so the result reads
     * "start without year, to-word, end with year". When they differ, both full dates are joined.
     * Formatting uses the device time zone, although parsing used UTC.
     */
    public String getCalLabelString(Context pContext) {
        String result = null;

        if (startTimestamp == 0) {
            return result;
        }

        // Concatenating with "" turns the returned CharSequence into a String.
        result = "" + android.text.format.DateFormat.format("E, dd.MM.yyyy", startTimestamp);

        if (endTimestamp != 0) {
            String endDateStr = "" + android.text.format.DateFormat.format("E, dd.MM.yyyy", endTimestamp);

            if (!endDateStr.equalsIgnoreCase(result)) {
                String startYear = result.substring(result.length() - 5, result.length());
                String endYear = endDateStr.substring(endDateStr.length() - 5, endDateStr.length());

                if (startYear.equalsIgnoreCase(endYear))
                    result = result.substring(0, result.length() - 5) + " " + pContext.getString(R.string.cal_date_to) + " " + endDateStr;
                else
                    result += " " + pContext.getString(R.string.cal_date_to) + " " + endDateStr;
            }
        }

        return result;
    }

    /**
     * Returns null when there is no start or neither time flag is set. If start and end format to
     * the same day, it shows from start to end. Otherwise it shows only the start time when
     * hasStartTime is set, else only the end time when hasEndTime is set, else null. The "kk"
     * pattern counts hours 1 to 24, so midnight shows as 24:00.
     */
    public String getClockLabelString(Context pContext) {
        String result = null;

        if (startTimestamp == 0 || noTime) {
            return result;
        }

        boolean sameDay = false;

        String startDate = "" + android.text.format.DateFormat.format("dd.MM.yyyy", startTimestamp);
        String endDate = "" + android.text.format.DateFormat.format("dd.MM.yyyy", endTimestamp);

        sameDay = startDate.equalsIgnoreCase(endDate);

        if (startTimestamp == 0) return result;

        if (sameDay) {
            result = pContext.getString(R.string.cal_time_from) + " " + android.text.format.DateFormat.format("kk:mm", startTimestamp);
            result += " " + pContext.getString(R.string.cal_time_to) + " " + android.text.format.DateFormat.format("kk:mm", endTimestamp);
        }else if (hasStartTime && startTimestamp != 0) {
            result = pContext.getString(R.string.cal_time_from) + " " + android.text.format.DateFormat.format("kk:mm", startTimestamp);
        }else if (hasEndTime && endTimestamp != 0) {
            result = pContext.getString(R.string.cal_time_to) + " " + android.text.format.DateFormat.format("kk:mm", endTimestamp);
        }


        return result;
    }

    @Override
    public int getParcelType() {
        return 7;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        // Parent fields go first; readFromParcel reads them back through super at the same
        // position.
        super.writeToParcel(pDest, pFlags);

        // Longitude comes before latitude here and in readFromParcel; the two orders must stay
        // matched or the coordinates swap.
        pDest.writeDouble(longitude);
        pDest.writeDouble(latitude);
        pDest.writeString(location);

        pDest.writeLong(startTimestamp);
        pDest.writeLong(endTimestamp);

        pDest.writeInt(hasStartTime ? 1 : 0);
        pDest.writeInt(hasEndTime ? 1 : 0);
        pDest.writeInt(noTime ? 1 : 0);

        // The address order here is street, city, postCode, country, which differs from the field
        // order above and is mirrored exactly when reading.
        pDest.writeString(street);
        pDest.writeString(city);
        pDest.writeString(postCode);
        pDest.writeString(country);
        pDest.writeString(continueUrl);
    }

    @Override
    public void readFromParcel(Parcel pIn){
        super.readFromParcel(pIn);

        longitude = pIn.readDouble();
        latitude = pIn.readDouble();
        location = pIn.readString();

        startTimestamp = pIn.readLong();
        endTimestamp = pIn.readLong();

        hasStartTime = pIn.readInt() == 1;
        hasEndTime = pIn.readInt() == 1;
        noTime = pIn.readInt() == 1;

        street = pIn.readString();
        city = pIn.readString();
        postCode = pIn.readString();
        country = pIn.readString();

        continueUrl = pIn.readString();
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocation() {
        return location;
    }

    public boolean isNoTime() {
        return noTime;
    }

    public boolean isHasStartTime() {
        return hasStartTime;
    }

    public boolean isHasEndTime() {
        return hasEndTime;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public String getStreet() {
        return street;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getContinueUrl() {
        return continueUrl;
    }
}
