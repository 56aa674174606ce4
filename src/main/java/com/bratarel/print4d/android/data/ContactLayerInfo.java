/*
 * Turns the nested "contact" object of a contact or address layer into name, address, coordinate
 * and detail fields. It carries those fields through a Parcel after the LayerInfo fields and
 * builds a Google Maps URL from them. The JSON constructor fills everything directly, while the
 * Parcel constructor relies on the base constructor calling the overridden readFromParcel.
 * writeToParcel and readFromParcel must handle the same fields in the same order. getParcelType
 * must stay 6 so that LayerInfo.CREATOR picks this class.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LayerInfo implementation specific for `contact` and `address` type layers.
 *
 */
public class ContactLayerInfo extends LayerInfo {

    private String firstName;
    private String lastName;
    private String company;
    private String position;

    private String street;
    private String postCode;
    private String city;
    private String country;

    /**
     * 0.0 means unset or unparsable; getMapsQuery treats a zero in either coordinate as having no
     * coordinates at all.
     */
    private double latitude;
    private double longitude;

    /**
     * Filled only from the JSON "details" array or from the Parcel; when built from JSON without
     * details it is empty, not null.
     */
    private List<ContactDetail> contacts;


    /**
     * super(pIn) runs the overridden readFromParcel below, which fills these fields; they have no
     * initializers, so nothing resets them after super returns.
     */
    public ContactLayerInfo(Parcel pIn) {
        super(pIn);
    }

    public ContactLayerInfo(JSONObject pData) throws JSONException {
        super(pData);

        contacts = new ArrayList<>();

        // Set after super, so these replace the 0/0 or tab codes that the base constructor chose
        // from "type".
        layerType = 5;
        layerGroupType = 3;

        if (pData.has("contact")) {
            JSONObject contactData = pData.getJSONObject("contact");

            // pictureUrl replaces any top-level previewUrl that the base constructor already read.
            if (contactData.has("pictureUrl")) {
                previewUrl = contactData.getString("pictureUrl");
            }
            if (contactData.has("firstName")) {
                firstName = contactData.getString("firstName");
            }
            if (contactData.has("lastName")) {
                lastName = contactData.getString("lastName");
            }
            if (contactData.has("company")) {
                company = contactData.getString("company");
            }
            if (contactData.has("position")) {
                position = contactData.getString("position");
            }

            if (contactData.has("address")) {
                JSONObject addressData = contactData.getJSONObject("address");
                if (addressData.has("street")) {
                    street = addressData.getString("street");
                }
                if (addressData.has("postCode")) {
                    postCode = addressData.getString("postCode");
                }
                if (addressData.has("city")) {
                    city = addressData.getString("city");
                }
                if (addressData.has("country")) {
                    country = addressData.getString("country");
                }

                // The value is read as a string and then parsed, so "48.2" becomes 48.2, while
                // text such as "n/a" falls back to 0.0 instead of failing the whole layer.
                if (addressData.has("latitude")) {
                    try {
                        latitude = Double.valueOf(addressData.getString("latitude"));
                    } catch(NumberFormatException nfe) {
                        latitude = 0.0d;
                    }
                }
                if (addressData.has("longitude")) {
                    try {
                        longitude = Double.valueOf(addressData.getString("longitude"));
                    } catch(NumberFormatException nfe) {
                        longitude = 0.0d;
                    }
                }
            }

            if (contactData.has("details")) {
                JSONArray detailsArr = contactData.getJSONArray("details");
                // Each element must be an object; getJSONObject throws JSONException for anything
                // else, and that aborts the constructor.
                if (detailsArr != null && detailsArr.length() > 0) {
                    for (int i = 0; i < detailsArr.length(); i++) {
                        JSONObject nextDetail = detailsArr.getJSONObject(i);
                        if (nextDetail != null) {
                            contacts.add(new ContactDetail(nextDetail));
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getParcelType() {
        return 6;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        super.writeToParcel(pDest, pFlags);

        pDest.writeString(firstName);
        pDest.writeString(lastName);
        pDest.writeString(company);
        pDest.writeString(position);

        pDest.writeString(street);
        pDest.writeString(postCode);
        pDest.writeString(city);
        pDest.writeString(country);

        pDest.writeDouble(latitude);
        pDest.writeDouble(longitude);

        // The list is written last, after the coordinates; readFromParcel rebuilds it at the same
        // position with ContactDetail.CREATOR.
        pDest.writeTypedList(contacts);
    }

    @Override
    public void readFromParcel(Parcel pIn) {
        // Base fields are read first because LayerInfo.writeToParcel wrote them first; the leading
        // type code was already consumed by CREATOR.
        super.readFromParcel(pIn);

        this.firstName = pIn.readString();
        this.lastName = pIn.readString();
        this.company = pIn.readString();
        this.position = pIn.readString();

        this.street = pIn.readString();
        this.postCode = pIn.readString();
        this.city = pIn.readString();
        this.country = pIn.readString();

        this.latitude = pIn.readDouble();
        this.longitude = pIn.readDouble();

        this.contacts = pIn.createTypedArrayList(ContactDetail.CREATOR);
    }

    /**
     * Helper method that generates the corresponding google maps query, from the coordinates
     * if both are set, otherwise from the address parts.
     * @return The maps URL, or null if there is nothing to query.
     */
    public String getMapsQuery() {
        try {
            String mapsQuery = "";

            // Both coordinates must be non-zero. Latitude 48.2 and longitude 16.37 give
            // ?q=loc:48.2%2C16.37, because URLEncoder turns the comma into %2C. A point with
            // either coordinate exactly 0 falls through to the address instead.
            if (getLatitude() != 0.0d && getLongitude() != 0.0d) {
                return "http://maps.google.com/?q=loc:" + URLEncoder.encode((latitude + "," + longitude), "utf-8");
            }

            if (getStreet() != null && getStreet().length() > 0) {
                mapsQuery += URLEncoder.encode(getStreet(), "utf-8");
            }

            if (getPostCode() != null && getPostCode().length() > 0) {
                // The separator is encoded together with the part: street "A 1" followed by city
                // "B" yields "A+1%2C+B", since spaces encode as + and the comma as %2C. Null or
                // empty parts are skipped, so no leading separator appears.
                if (mapsQuery.length() > 0) {
                    mapsQuery += URLEncoder.encode(", " + getPostCode(), "utf-8");
                } else {
                    mapsQuery += URLEncoder.encode(getPostCode(), "utf-8");
                }
            }

            if (getCity() != null && getCity().length() > 0) {
                if (mapsQuery.length() > 0) {
                    mapsQuery += URLEncoder.encode(", " + getCity(), "utf-8");
                } else {
                    mapsQuery += URLEncoder.encode(getCity(), "utf-8");
                }
            }

            if (getCountry() != null && getCountry().length() > 0) {
                if (mapsQuery.length() > 0) {
                    mapsQuery += URLEncoder.encode(", " + getCountry(), "utf-8");
                } else {
                    mapsQuery += URLEncoder.encode(getCountry(), "utf-8");
                }
            }

            // With no usable coordinates and no non-empty address part, the method returns null.
            if (mapsQuery.length() > 0) {
                return "http://maps.google.com/?q=" + mapsQuery;
            }
        } catch(UnsupportedEncodingException ex) {
            // The exception is only logged, and the method then returns null.
            Log.e(getClass().toString(), ex.getMessage());
        }
        return null;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public String getPosition() {
        return position;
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

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public List<ContactDetail> getContacts() {
        return contacts;
    }

}
