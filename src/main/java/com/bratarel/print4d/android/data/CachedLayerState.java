package com.bratarel.print4d.android.data;

/**
 * Locally stored state of a layer (a row of the cached_layer_state table), e.g. a redeemed
 * promotion. stateSet and lastUpdate are epoch milliseconds.
 */
public class CachedLayerState {

    private String layerId;
    private int state;
    private long stateSet;
    private long lastUpdate;

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String pLayerId) {
        layerId = pLayerId;
    }

    public int getState() {
        return state;
    }

    public void setState(int pState) {
        state = pState;
    }

    public long getStateSet() {
        return stateSet;
    }

    public void setStateSet(long pStateSet) {
        stateSet = pStateSet;
    }

    public void setLastUpdate(long pLastUpdate) {
        lastUpdate = pLastUpdate;
    }
}
