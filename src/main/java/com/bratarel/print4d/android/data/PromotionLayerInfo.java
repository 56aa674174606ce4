/*
 * Promotion layer: it adds a teaser URL, a UTC start and end time in epoch milliseconds, and a
 * redemption time that it keeps in a per-layer record through DatabaseHelper. The JSON constructor
 * loads the stored stateSet into redeemDate. redeem, invalidate, getCachedLayerState and redeemed
 * read or write the record keyed by getLayerId, and copy its stateSet into redeemDate. Each
 * database method opens its own DatabaseHelper and closes it before returning. The Parcel
 * constructor touches no database and carries redeemDate along with the other fields.
 */
package com.bratarel.print4d.android.data;

import android.os.Parcel;
import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.util.DatabaseHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LayerInfo implementation specific for `promotion` type layers.
 *
 */
public class PromotionLayerInfo extends LayerInfo {

    private String teaserUrl;
    private long startTimestamp;
    private long endTimestamp;

    /**
     * Epoch milliseconds of the redemption; 0 means this object does not know of a redemption.
     */
    private long redeemDate;

    public PromotionLayerInfo(JSONObject pData) throws JSONException {
        super(pData);

        layerType = 9;
        layerGroupType = 5;

        if (pData.has("teaserUrl")) {
            teaserUrl = pData.getString("teaserUrl");
        }

        String startData;
        String endData;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Print4DManager.getLocale());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Same rules as in OfferLayerInfo: a missing or unparsable value is logged and leaves the
        // timestamp at 0.
        if (pData.has("start")) {
            try {
                startData = pData.getString("start");
                if (startData != null) {
                    startTimestamp = df.parse(startData).getTime();
                }
            } catch(Exception ex) {
                Log.e(getClass().getName(), ex.getMessage());
            }
        }

        if (pData.has("end")) {
            try {
                endData = pData.getString("end");
                if (endData != null) {
                    endTimestamp = df.parse(endData).getTime();
                }
            } catch(Exception ex) {
                Log.e(getClass().getName(), ex.getMessage());
            }
        }

        // Runs after super, so getLayerId already holds the JSON "id".
        DatabaseHelper db = new DatabaseHelper(Print4DManager.getContext());
        CachedLayerState info = db.getCachedLayerState(getLayerId());
        db.close();

        if (info != null) {
            redeemDate = info.getStateSet();
        }
    }

    public PromotionLayerInfo(Parcel pIn) {
        super(pIn);
    }

    @Override
    public int getParcelType() {
        return 9;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        super.writeToParcel(pDest, pFlags);
        pDest.writeString(teaserUrl);
        pDest.writeLong(startTimestamp);
        pDest.writeLong(endTimestamp);
        pDest.writeLong(redeemDate);
    }

    @Override
    public void readFromParcel(Parcel pIn) {
        super.readFromParcel(pIn);
        teaserUrl = pIn.readString();
        startTimestamp = pIn.readLong();
        endTimestamp = pIn.readLong();
        redeemDate = pIn.readLong();
    }

    public String getTeaserUrl() {
        return teaserUrl;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void redeem() {
        DatabaseHelper db = new DatabaseHelper(Print4DManager.getContext());
        CachedLayerState info = db.getCachedLayerState(getLayerId());

        // Taken before the lookup branch. With an existing record only its state is updated to 1,
        // while a new record stores this time as its stateSet.
        redeemDate = new Date().getTime();

        if (info != null) {
            db.updateCachedLayerState(getLayerId(), 1);
        } else {
            CachedLayerState newInfo = new CachedLayerState();
            newInfo.setLayerId(getLayerId());
            newInfo.setLastUpdate(new Date().getTime());
            newInfo.setState(1);
            newInfo.setStateSet(redeemDate);
            db.addCachedLayerState(newInfo);
        }

        db.close();
    }

    public void invalidate() {
        DatabaseHelper db = new DatabaseHelper(Print4DManager.getContext());
        CachedLayerState info = db.getCachedLayerState(getLayerId());

        if (info != null) {
            // Keeps a redemption time already known to this object, otherwise takes the stored
            // stateSet, and then sets the record's state to 2.
            if (redeemDate == 0) {
                redeemDate = info.getStateSet();
            }
            db.updateCachedLayerState(getLayerId(), 2);
        } else {
            // Without a record, one is created with state 1 and the current time as its stateSet,
            // and redeemDate takes that same time.
            redeemDate = new Date().getTime();
            CachedLayerState newInfo = new CachedLayerState();
            newInfo.setLayerId(getLayerId());
            newInfo.setLastUpdate(new Date().getTime());
            newInfo.setState(1);
            newInfo.setStateSet(redeemDate);
            db.addCachedLayerState(newInfo);
        }

        db.close();
    }

    public CachedLayerState getCachedLayerState() {
        DatabaseHelper db = new DatabaseHelper(Print4DManager.getContext());
        CachedLayerState info = db.getCachedLayerState(getLayerId());

        db.close();

        // A stateSet of 0 is ignored, so this method never clears redeemDate.
        if (info != null && info.getStateSet() != 0) {
            redeemDate = info.getStateSet();
        }

        return info;
    }

    public void deleteCachedLayerState() {
        DatabaseHelper db = new DatabaseHelper(Print4DManager.getContext());
        // Only the stored record is removed. redeemDate in this object keeps its value, so
        // redeemed() stays true if it was already set.
        db.deleteCachedLayerState(getLayerId());
        db.close();
    }

    public boolean redeemed() {
        // The cached value answers first. The database is read only while redeemDate is 0, and a
        // non-zero stateSet found there is cached for later calls.
        if (redeemDate != 0) {
            return true;
        } else {
            DatabaseHelper db = new DatabaseHelper(Print4DManager.getContext());
            CachedLayerState info = db.getCachedLayerState(getLayerId());
            db.close();

            if (info != null && info.getStateSet() != 0) {
                redeemDate = info.getStateSet();
                return true;
            }

            return false;
        }

    }

}
