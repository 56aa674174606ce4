/*
 * Builds list rows for AppLayerInfo, PromotionLayerInfo and OfferLayerInfo layers, each with a
 * single-line bold title and a preview image. Promotions and offers with a nonzero end timestamp
 * also get a calendar icon and a subtitle: the end date, or for a redeemed promotion an
 * already-redeemed text in a different color. Rows are inflated once and reused through ViewHolder
 * tags, so each bind first resets the icon and subtitle to hidden. The preview image falls back
 * from the layer's preview URL to a promotion's teaser URL or an offer's image URL.
 */
package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.AppLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.data.OfferLayerInfo;
import com.bratarel.print4d.android.data.PromotionLayerInfo;

import java.util.Date;
import java.util.List;

public class PromoListAdapter extends ArrayAdapter<LayerInfo> {
		
		private List<LayerInfo> entries;
		private Activity activity;
		
		public PromoListAdapter(Activity pActivity, int pTextViewResourceId, List<LayerInfo> pEntries) {
			super(pActivity, pTextViewResourceId, pEntries);
			entries = pEntries;
			activity = pActivity;
		}
		
		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
			View view = pConvertView;
			ViewHolder holder = null;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the row's own layout parameters come from the list
				// when it is attached.
				view = inflater.inflate(R.layout.promo_list_row, null);

				holder = new ViewHolder();
				holder.previewImageView = (ImageView) view.findViewById(R.id.previewImg);
				holder.setTitle((TextView) view.findViewById(R.id.title));
				// Limits the title to one line so every row keeps the same height.
				holder.title.setMaxLines(1);
				holder.setCalIcon((ImageView) view.findViewById(R.id.calIcon));
				holder.setSubTitle((TextView) view.findViewById(R.id.subtitle));
				
				Typeface tfb = Print4DManager.getCustomBoldTypeface();
		                if (tfb != null) {
		                    holder.title.setTypeface(tfb);
		                    holder.subTitle.setTypeface(tfb);
		                } else {
		                    holder.title.setTypeface(null, Typeface.BOLD);
		                    holder.subTitle.setTypeface(null, Typeface.BOLD);
		                }
		                
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			LayerInfo layer = entries.get(pPosition);
			if (layer != null) {
				// A recycled row may have had the icon and subtitle made visible for another
				// layer, so they are hidden first.
				holder.getCalIcon().setVisibility(View.GONE);
				holder.getSubTitle().setVisibility(View.GONE);
				// Layer types outside the three handled branches get an empty title.
				String title = "";
				if(layer instanceof AppLayerInfo){
					title = ((AppLayerInfo) layer).getTitle();
				}
				else if(layer instanceof PromotionLayerInfo){
					title = ((PromotionLayerInfo) layer).getTitle();
					long endTS = ((PromotionLayerInfo) layer).getEndTimestamp();
					// An end timestamp of 0 means no end date, so the icon and subtitle stay
					// hidden.
					if(endTS != 0){
						holder.getCalIcon().setVisibility(View.VISIBLE);
						holder.getSubTitle().setVisibility(View.VISIBLE);
						
						String time;
						if(((PromotionLayerInfo) layer).redeemed() == false){
							time = this.getContext().getResources().getString(R.string.promotion_running_until);
							time += " - ";
							// The timestamp is taken as milliseconds by Date and shown as the
							// weekday abbreviation followed by day, month and two-digit year
							// separated by dots.
							time+= DateFormat.format("E, dd.MM.yy", new Date(endTS));
							holder.getSubTitle().setTextColor(0xff006e2e);
						}
						else{
							// A redeemed promotion shows the redeemed text instead of its end
							// date, with its own text color.
							time = this.getContext().getResources().getString(R.string.promotion_already_redeemed);
							holder.getSubTitle().setTextColor(0xffcc0000);
						}
						
						holder.getSubTitle().setText(time);
					}
				}
				else if(layer instanceof OfferLayerInfo){
					title = ((OfferLayerInfo) layer).getTitle();
					long endTS = ((OfferLayerInfo) layer).getEndTimestamp();
					if(endTS != 0){
						holder.getCalIcon().setVisibility(View.VISIBLE);
						holder.getSubTitle().setVisibility(View.VISIBLE);

						// Offers have no redeemed state, so they always show the running-until
						// text with the end date.
						String time = this.getContext().getResources().getString(R.string.promotion_running_until);
						time += " - ";
						time+= DateFormat.format("E, dd.MM.yy", new Date(endTS));
						
						holder.getSubTitle().setTextColor(0xff006e2e);

						holder.getSubTitle().setText(time);
					}
				}
				holder.title.setText(title);
				
				String prevUrl = layer.getPreviewUrl();
				// The fallbacks apply only when the preview URL is null; an empty preview URL
				// stays empty and goes to the placeholder branch.
				if (prevUrl == null && layer instanceof PromotionLayerInfo) {
					prevUrl = ((PromotionLayerInfo) layer).getTeaserUrl();
				}
				else if (prevUrl == null && layer instanceof OfferLayerInfo) {
					prevUrl = ((OfferLayerInfo) layer).getImageUrl();
				}
				if (prevUrl != null && prevUrl.length() > 0) {
					Print4DManager.displayImage(prevUrl,holder.getPreviewImageView(), R.drawable.ic_launcher);
		        }
				else{
					// Without any URL, a key unique to the position is passed with the launcher
					// drawable.
					Print4DManager.displayImage("promo no image: "+pPosition,holder.getPreviewImageView(), R.drawable.ic_launcher);
				}
			} 

			return view;
		}



		/**
		 * Caches a row's four views; stored as the row's tag and read back in getView for recycled
		 * rows.
		 */
		public static class ViewHolder {

			private ImageView previewImageView;
			private TextView title;
			private TextView subTitle;
			private ImageView calIcon;
			
			public ImageView getPreviewImageView() {
				return previewImageView;
			}
			public TextView getTitle() {
				return title;
			}
			public void setTitle(TextView pTitle) {
				this.title = pTitle;
			}
			public TextView getSubTitle() {
				return subTitle;
			}
			public void setSubTitle(TextView pSubTitle) {
				this.subTitle = pSubTitle;
			}
			public ImageView getCalIcon() {
				return calIcon;
			}
			public void setCalIcon(ImageView pCalIcon) {
				this.calIcon = pCalIcon;
			}
			
		}
}
