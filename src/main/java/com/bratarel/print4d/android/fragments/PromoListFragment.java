/*
 * Lists the promo layers of the selected asset and reports a tapped layer to the hosting activity.
 * onCreateView restores the channel and asset id from saved state or arguments and inflates the
 * layout only when a container exists. onActivityCreated then fills the list through
 * displayListView, which needs the inflated view. From the asset's layers of group type 5, only
 * app, promotion and offer layers are kept, and onAttach requires the activity to implement
 * OnPromoSelectedListener.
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
import com.bratarel.print4d.android.data.AppLayerInfo;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.data.OfferLayerInfo;
import com.bratarel.print4d.android.data.PromotionLayerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list view for all promotions
 */
public class PromoListFragment extends Fragment {

	private ChannelInfo channel;
	private String selectedAssetId;
	
    /**
     * Set in onAttach from the hosting activity; receives the layer behind each clicked row.
     */
    private OnPromoSelectedListener promoSelectedListener;

    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */

	@Override
	public void onSaveInstanceState(Bundle pSavedInstanceState) {
		super.onSaveInstanceState(pSavedInstanceState);
		
		// Both values are saved even when null, matching the keys onCreateView reads back.
		pSavedInstanceState.putParcelable("channel", channel);
		pSavedInstanceState.putString("selectedAssetId", selectedAssetId);
		
	}
    
    
	@Override
    public void onActivityCreated(Bundle pSavedInstanceState) {
        super.onActivityCreated(pSavedInstanceState);
        // displays list with all promotions, unless onCreateView returned no view
        if (getView() != null) {
            displayListView();
        }
    }
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
			Bundle pSavedInstanceState) {

		// do not inflate if there is no container
		if(pContainer == null){
			// Returning null also stops onActivityCreated from building the list, since getView()
			// is then null.
			return null;
		}

		if(pSavedInstanceState != null){
			this.channel = (ChannelInfo)pSavedInstanceState.getParcelable("channel");
			this.selectedAssetId = pSavedInstanceState.getString("selectedAssetId");
			
		}
		else{
			this.channel = (ChannelInfo)getArguments().getParcelable("channel");
			this.selectedAssetId = getArguments().getString("selectedAssetId");
		}
		
		// inflate the layout
		return pInflater.inflate(R.layout.promo_list_layout, pContainer, false);
	}

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        try {
        	// The activity must implement the listener; a failed cast is rethrown with a message
        	// naming the activity.
        	promoSelectedListener = (OnPromoSelectedListener) pActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(pActivity.toString()
                    + " must implement OnPromoSelectedListener");
        }
    }


	/**
	 * initializes the promo list
	 */
    private void displayListView() {
		
    	// Final so the click listener can read it; its order matches the adapter's rows, so a
    	// position maps to its layer.
    	final List<LayerInfo> entries = new ArrayList<LayerInfo>();
		
		// With no channel or an unknown asset, the list stays empty but is still attached.
		if(this.channel != null){
			AssetInfo asset = this.channel.getAssetWithId(this.selectedAssetId);
			if(asset != null){
				List<LayerInfo> layers = asset.layersForGroupType(5);
				if(layers != null){
					for (LayerInfo layer : layers) {
						// Only the three layer types the adapter knows how to draw are kept.
						if(layer instanceof AppLayerInfo || layer instanceof PromotionLayerInfo || layer instanceof OfferLayerInfo){
							entries.add(layer);
						}
					}
				}
			}
		}
       
        // create an adapter from the promo layers
        PromoListAdapter dataAdapter = new PromoListAdapter(getActivity(), R.id.listOfPromos, entries);
        ListView listView = (ListView) getView().findViewById(R.id.listOfPromos);
        
        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);
        // Enables the ListView's type-to-filter behavior on the adapter.
        listView.setTextFilterEnabled(true);
        
        // handle the user clicking on a promo row
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pParent,
                    View pView, int pPosition, long pId) {
            	// Passes the layer object at the clicked position, not an id, to the activity.
            	promoSelectedListener.onPromoSelectedLayer(entries.get(pPosition));
            }
        });
    }

    /**
     * Implemented by the hosting activity to act on a promo, offer or app layer chosen from the
     * list.
     */
    public interface OnPromoSelectedListener{
        public void onPromoSelectedLayer(LayerInfo pInfo);
    }
    
}
