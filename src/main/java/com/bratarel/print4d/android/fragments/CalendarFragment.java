/*
 * Lists the calendar layers of one asset in a channel, ordered by start time, and reports a tapped
 * entry to the hosting activity through OnEventSelectedListener. On first creation the channel and
 * selected asset id come from the fragment arguments; after recreation they come from the saved
 * state, which onSaveInstanceState writes under the same keys. onCreateView loads them before
 * onActivityCreated builds the list, which needs both the loaded state and the inflated view.
 */
package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.CalendarLayerInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.LayerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalendarFragment extends Fragment {

    private OnEventSelectedListener eventSelectedListener;
    private ChannelInfo channel;
    private String selectedAssetId;

    @Override
    public void onSaveInstanceState(Bundle pSavedInstanceState) {
        super.onSaveInstanceState(pSavedInstanceState);
        // These keys must match the ones read back in onCreateView.
        pSavedInstanceState.putParcelable("channel", channel);
        pSavedInstanceState.putString("selectedAssetId", selectedAssetId);
    }

    @Override
    public void onActivityCreated(Bundle pSavedInstanceState) {
        super.onActivityCreated(pSavedInstanceState);
        displayListView();
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View view = null;
        // With no container, nothing is inflated and no state is loaded, so the method returns
        // null.
        if (pContainer != null) {
            if (pSavedInstanceState != null) {
                channel = pSavedInstanceState.getParcelable("channel");
                selectedAssetId = pSavedInstanceState.getString("selectedAssetId");

            } else {
                // On first creation the arguments must carry the channel parcel and the selected
                // asset id under these keys.
                channel = getArguments().getParcelable("channel");
                selectedAssetId = getArguments().getString("selectedAssetId");

            }
            view = pInflater.inflate(R.layout.calendar_layout, pContainer, false);
        }
        return view;
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        try {
            // Fails when the fragment attaches, with a message naming the activity, if the
            // activity lacks the listener interface. Without this check the failure would come
            // only when an event is tapped.
            eventSelectedListener = (OnEventSelectedListener) pActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(pActivity.toString()
                    + " must implement OnEventSelectedListener");
        }
    }

    private void displayListView() {
        //Fill the adapter with all calendar layerInfos
        final List<CalendarLayerInfo> calendarLayers = new ArrayList<>();
        // A missing channel, a missing asset with that id, or no layers for group type 4 each
        // leave the list empty instead of failing. From that group only CalendarLayerInfo
        // instances are kept.
        if (channel != null) {
            AssetInfo asset = channel.getAssetWithId(selectedAssetId);
            if (asset != null) {
                List<LayerInfo> layers = asset.layersForGroupType(4);
                if (layers != null) {
                    for (LayerInfo nextLayer : layers) {
                        if (nextLayer instanceof CalendarLayerInfo) {
                            calendarLayers.add((CalendarLayerInfo) nextLayer);
                        }
                    }
                }
            }
        }

        // Sorts ascending by start timestamp, so starts of 300 and 100 put the 100 event first.
        // Collections.sort is stable, so layers with equal timestamps keep their original order.
        Collections.sort(calendarLayers, new Comparator<CalendarLayerInfo>() {
            @Override
            public int compare(CalendarLayerInfo pA, CalendarLayerInfo pB) {
                return Long.valueOf(pA.getStartTimestamp()).compareTo(Long.valueOf(pB.getStartTimestamp()));
            }
        });

        EventListAdapter dataAdapter = new EventListAdapter(getActivity(),
                R.id.listOfEvents, calendarLayers);
        final ListView listView = (ListView) getView().findViewById(R.id.listOfEvents);
        listView.setAdapter(dataAdapter);
        listView.setTextFilterEnabled(true);

        // The position indexes the same sorted list that was handed to the adapter, so each click
        // maps to the row shown.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
                //Call activity with selected item
                eventSelectedListener.onEventSelected(calendarLayers.get(pPosition));
            }
        });

    }

    public interface OnEventSelectedListener {
        void onEventSelected(CalendarLayerInfo layer);
    }

}
