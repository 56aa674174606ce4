/*
 * Shows an info view for one asset of a channel: a headline, an HTML description, a banner image
 * and, when enabled, a list of the channel's other assets. onCreateView reads the channel,
 * selected asset id and a fallback InfoLayerInfo from saved state or arguments. It then picks the
 * asset's first InfoLayerInfo of group type 1 and returns null when there is nothing to show. The
 * content scroll view stays hidden until loadingDone runs, either at once when there is no banner
 * URL or after DownloadImageTask fetches the banner. Taps on other assets reach the hosting
 * activity through OnOtherAssetSelectedListener, which onAttach requires.
 */
package com.bratarel.print4d.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.InfoLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.util.HtmlTagHandler;
import com.bratarel.print4d.android.util.ResizableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * View for displaying all relevant information about the campaign
 */

public class InfoFragment extends Fragment {
	
    /**
     * Set in onAttach from the hosting activity; the asset list's click handler reports the chosen
     * asset id through it.
     */
    private OnOtherAssetSelectedListener assetSelectListener;
    
	/**
	 * Other assets in the same order as the list rows, so a clicked position maps straight to its
	 * asset id.
	 */
	private List<AssetInfo> additionalAssets;
	
	/**
	 * Kept as a field so DownloadImageTask.onPostExecute can set the downloaded bitmap on it
	 * later.
	 */
	private ResizableImageView banner;
	
	private ChannelInfo channel;
	private String selectedAssetId;
	private InfoLayerInfo layerData;
	/**
	 * Hidden while the view is built and made visible by loadingDone.
	 */
	private ScrollView contentScroll;
	
	/**
	 * The list of other assets is built only when this is true and the channel also has multiple
	 * assets; otherwise the second divider is hidden and no list is built.
	 */
	private boolean showsMultipleAssets = false;
	
    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
 
	@SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        try {
            // The activity must implement the listener; a failed cast is rethrown with a message
            // naming the activity.
            assetSelectListener = (OnOtherAssetSelectedListener) pActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(pActivity.toString()
                    + " must implement OnOtherAssetSelectedListener");
        }
    }

    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */

	@Override
	public void onSaveInstanceState(Bundle pSavedInstanceState) {
		super.onSaveInstanceState(pSavedInstanceState);
		
		// The plain layerData is always saved, and with a channel also the channel and selected
		// asset id. onCreateView reads all three keys, and a missing key comes back null.
		pSavedInstanceState.putParcelable("layerData", layerData);
		if(channel != null){
			pSavedInstanceState.putParcelable("channel", channel);
			pSavedInstanceState.putString("selectedAssetId", selectedAssetId);
		}
		
	}
    
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
			Bundle pSavedInstanceState) {

		// Saved state takes precedence over the arguments; on first creation the arguments bundle
		// must have been set, or getArguments() returns null here.
		if(pSavedInstanceState != null){
			this.channel = (ChannelInfo)pSavedInstanceState.getParcelable("channel");
			this.selectedAssetId = pSavedInstanceState.getString("selectedAssetId");
			this.layerData = (InfoLayerInfo) pSavedInstanceState.getParcelable("layerData");
		}
		else{
			this.channel = (ChannelInfo)getArguments().getParcelable("channel");
			this.selectedAssetId = getArguments().getString("selectedAssetId");
			this.layerData = (InfoLayerInfo) getArguments().getParcelable("layerData");
		}
		
		boolean hasAssets = false;
		// layerData is the fallback info layer, used when no channel or asset id is given or when
		// the asset has no InfoLayerInfo in group type 1.
		InfoLayerInfo infoLayer = layerData;
		
		// The asset lookup only happens when both channel and id are present; otherwise the view
		// is always inflated with layerData alone.
		if(this.channel != null && this.selectedAssetId != null){
			if(this.channel.getAssetWithId(this.selectedAssetId) != null){
				List<LayerInfo> layers = this.channel.getAssetWithId(this.selectedAssetId).layersForGroupType(1);
				if(layers != null && layers.size()>0){
					for (LayerInfo layer : layers) {
						if(layer instanceof InfoLayerInfo){
							infoLayer = (InfoLayerInfo)layer;
							break;
						}
					}
				}
				hasAssets = this.channel.hasMultipleAssets();
			}
			else{
				// An asset id the channel doesn't know yields no view at all.
				return null;
			}
			// An asset without an info layer in a single-asset channel has nothing to display, so
			// no view is returned.
			if(infoLayer == null && hasAssets == false){
				return null;
			}
			
		}
		
		// inflate the layout
		View view = pInflater.inflate(R.layout.info_layout, pContainer, false);

		contentScroll = (ScrollView) view.findViewById(R.id.contentScroll);
		contentScroll.setVisibility(View.GONE);
		
		if(hasAssets == false || showsMultipleAssets == false){
			View divider = view.findViewById(R.id.devider2);
			divider.setVisibility(View.GONE);
		}
		else{
			// The list is shown without info content, so the divider separating the two is hidden
			// as well.
			if(infoLayer == null){
				View divider = view.findViewById(R.id.devider2);
				divider.setVisibility(View.GONE);
			}
			additionalAssets = new ArrayList<AssetInfo>();
			List<String> entries = new ArrayList<String>();
			List<String> previewUrls = new ArrayList<String>();
			for(AssetInfo ainfo : this.channel.getAssets()){
				// The selected asset is left out by a case-insensitive id match; e.g. assets A, B,
				// C with selected id "b" give rows A and C at positions 0 and 1.
				if(ainfo.getAssetId().equalsIgnoreCase(this.selectedAssetId) == false){
					additionalAssets.add(ainfo);
					
					entries.add(ainfo.getTitle());
					
					previewUrls.add(ainfo.getPreviewUrl());
				}
			}
			AssetListAdapter dataAdapter = new AssetListAdapter(getActivity(), R.id.assetsList,entries,previewUrls);
			
			ListView listView = (ListView)view.findViewById(R.id.assetsList);
			listView.setAdapter(dataAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> pParent,
	                    View pView, int pPosition, long pId) {
	            	// Guards the position against the size of additionalAssets before looking up
	            	// the asset id.
	            	if(additionalAssets != null && additionalAssets.size()>pPosition){
	            		assetSelectListener.onOtherAssetSelected(additionalAssets.get(pPosition).getAssetId());
	            	}
	            }
	        });
			
			//calculate height of listView
			int totalHeight =0;
			// Each row is built and measured with unspecified constraints, and the heights are
			// summed so the ListView can be given its full content height inside the scroll view.
			for (int i = 0; i <dataAdapter.getCount(); i++) {
			   View listItem = dataAdapter.getView(i, null, listView);
			   listItem.measure(0, 0);
			   totalHeight+= listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Adds one divider between each pair of rows; e.g. 3 rows of 60 px with a 2 px divider
			// give 180 + 2 × 2 = 184 px.
			params.height = totalHeight+(listView.getDividerHeight()*(dataAdapter.getCount()-1));
			listView.setLayoutParams(params);
		}
		
		TextView descriptionTxt = (TextView) view.findViewById(R.id.description);
		descriptionTxt.setBackgroundColor(Color.TRANSPARENT);

		if(infoLayer != null && infoLayer.getDescription() != null){
			// The description is parsed as HTML with no image getter and a custom tag handler for
			// tags the platform parser does not handle itself.
			descriptionTxt.setText(Html.fromHtml(infoLayer.getDescription(), null, new HtmlTagHandler()));
		}
		else{
			descriptionTxt.setVisibility(View.GONE);
		}
		
		TextView headlineTxt = (TextView) view.findViewById(R.id.headline);
		if(infoLayer != null && infoLayer.getTitle() != null){
			headlineTxt.setText(infoLayer.getTitle());
		}
		else{
			headlineTxt.setVisibility(View.GONE);
		}	
		
		Typeface tfb = Print4DManager.getLatoBoldTypeface();
		Typeface tf = Print4DManager.getCustomRegularTypeface();

        // Without the custom bold typeface, the headline falls back to the default typeface in
        // bold; the description keeps its default when no regular typeface is available.
        if (tfb != null) {
        	headlineTxt.setTypeface(tfb);
        } else {
        	headlineTxt.setTypeface(null, Typeface.BOLD);
        }
        if (tf != null) {
        	descriptionTxt.setTypeface(tf);
        }
        
		banner = (ResizableImageView) view.findViewById(R.id.banner);
		
		if(infoLayer != null && infoLayer.getBannerUrl() != null){

			final String bannerUrl = infoLayer.getBannerUrl();

			// The AsyncTask is started from the UI thread; its onPostExecute later shows the
			// content via loadingDone.
			getActivity().runOnUiThread(new Runnable() {
		        public void run() {
		        	DownloadImageTask downloadImageTask = new DownloadImageTask();
		        	downloadImageTask.execute(bannerUrl);
		        }
		    });
		}
		else{
			// Without a banner the headline is hidden as well, and the content is shown at once
			// because no download will call loadingDone.
			banner.setVisibility(View.GONE);
			headlineTxt.setVisibility(View.GONE);
			loadingDone();
		}

		// Return the GUI
		return view;
	}

	/**
	 * fullScroll returns false when it did not move the view, in which case smoothScrollTo(0, 0)
	 * scrolls to the top instead; the content is made visible only after that.
	 */
	private void loadingDone(){
		//set scrolling view to top
		if(!contentScroll.fullScroll(View.FOCUS_UP)){
			contentScroll.smoothScrollTo(0, 0);
		}
		contentScroll.setVisibility(View.VISIBLE);

	}

	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	     /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	     protected Bitmap doInBackground(String... urls) {
	         // Only the first URL passed to execute is used.
	         return Print4DManager.getBitmapFromURL(urls[0]);
	     }

	     /** The system calls this to perform work in the UI thread and delivers
	       * the result from doInBackground() */
	     protected void onPostExecute(Bitmap result) {
	         // loadingDone runs whether or not a bitmap arrived, so the content is always shown
	         // once the task ends.
	         if(banner != null){
	        	 banner.setImageBitmap(result);
	         }
	         loadingDone();
	     }
	}
	    
	/**
	 * Implemented by the hosting activity; receives the id of the asset tapped in the list.
	 */
	public interface OnOtherAssetSelectedListener{
        public void onOtherAssetSelected(String pAssetId);
    }

	/**
	 * Caches a row's views and is stored as the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {

		private ImageView logo;
		private TextView title;
		
		public TextView getTitle() {
			return title;
		}
		public void setTitle(TextView pTitle) {
			this.title = pTitle;
		}
		
		public ImageView getLogo() {
			return logo;
		}
		public void setLogo(ImageView pLogo) {
			this.logo = pLogo;
		}

	}
	
	/**
	 * Binds rows from two parallel lists, titles and preview URLs, indexed by the same position.
	 */
	private class AssetListAdapter extends ArrayAdapter<String> {

		private List<String> entries;
		private List<String> logos;
		private Activity activity;

		public AssetListAdapter(Activity pActivity, int pTextViewResourceId, List<String> pEntries, List<String> pLogos) {
			// The superclass gets the titles list, so the row count comes from the number of
			// titles.
			super(pActivity, pTextViewResourceId, pEntries);
			this.entries = pEntries;
			this.activity = pActivity;
			this.logos = pLogos;
		}

		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
			View view = pConvertView;
			ViewHolder holder = null;
			// A new row is inflated and its holder built only when no recycled view is supplied.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.asset_list_row, null);

				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.logo = (ImageView) view.findViewById(R.id.assetPreviewImg);
				Typeface tfb = Print4DManager.getCustomBoldTypeface();
                if (tfb != null) {
                    holder.title.setTypeface(tfb);
                } else {
                    holder.title.setTypeface(null, Typeface.BOLD);
                }
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			String title = entries.get(pPosition);
			if (title != null) {
				holder.title.setText(title);
			} 
			
			// The preview URL is taken from the same position as the title, relying on both lists
			// being filled together.
			String prevUrl = logos.get(pPosition);
			if (prevUrl != null && prevUrl.length() > 0) {
				Print4DManager.displayImage(prevUrl,holder.logo, R.drawable.ic_launcher);
	        }
			else{
				// Without a preview URL, a key unique to the position is passed instead, with the
				// same launcher drawable as with a real URL.
				Print4DManager.displayImage("asset no image: "+pPosition,holder.logo, R.drawable.ic_launcher);
			}
			
			return view;
		}

	}
}
