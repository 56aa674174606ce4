/*
 * Adapts a list of CalendarLayerInfo events to event_list_row rows, reusing recycled rows through
 * a ViewHolder stored as the view's tag. A new row has its child views looked up and its fonts and
 * title line limit set once. Every call then refills the title, date, time, place and preview
 * image from the event at that position. Date, time and place follow the same show or hide rules
 * as the event screen, without the extra location line before the address.
 */
package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.CalendarLayerInfo;

import java.util.List;

public class EventListAdapter extends ArrayAdapter<CalendarLayerInfo> {

	private Activity activity;
	/**
	 * The same list handed to ArrayAdapter; getView reads events from it directly by position.
	 */
	private List<CalendarLayerInfo> entries;

	public EventListAdapter(Activity pActivity, int pViewResourceId,
			List<CalendarLayerInfo> pEntries) {
		super(pActivity, pViewResourceId, pEntries);

		this.entries = pEntries;
		this.activity = pActivity;

	}

	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		ViewHolder holder;
		View v = pConvertView;

		// Only a fresh row needs the lookups and fonts, because a recycled row keeps its holder in
		// its tag.
		if (v == null) {

			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the row's own root layout parameters are not applied
			// against the list.
			v = inflater.inflate(R.layout.event_list_row, null);
			holder = new ViewHolder();

			holder.setTitle((TextView) v.findViewById(R.id.title));
			holder.getTitle().setMaxLines(1);

			holder.setDate((TextView) v.findViewById(R.id.date));

			holder.setTime((TextView) v.findViewById(R.id.time));

			holder.setPlace((TextView) v.findViewById(R.id.place));

			holder.setClockIcon((ImageView) v.findViewById(R.id.clockIcon));
			holder.setCalIcon((ImageView) v.findViewById(R.id.calIcon));
			holder.setPlaceIcon((ImageView) v.findViewById(R.id.placeIcon));

			holder.previewImageView = (ImageView) v
					.findViewById(R.id.previewImg);

			Typeface dinRoundProBold = Print4DManager
					.getCustomBoldTypeface();
			Typeface dinRoundRegular = Print4DManager
					.getCustomRegularTypeface();

			if (dinRoundProBold != null) {
				holder.getTitle().setTypeface(dinRoundProBold);
			} else {
				holder.getTitle().setTypeface(null, Typeface.BOLD);
			}

			if (dinRoundRegular != null) {
				holder.getDate().setTypeface(dinRoundRegular);
				holder.getTime().setTypeface(dinRoundRegular);
				holder.getPlace().setTypeface(dinRoundRegular);
			}

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// A null entry skips the refill, so a recycled row keeps the contents of the event it
		// showed before.
		final CalendarLayerInfo layer = entries.get(pPosition);
		if (layer != null) {
			holder.getTitle().setText(layer.getTitle());

			String calText = layer.getCalLabelString(activity);
			if (calText != null) {
				// Visibility is set in both branches because a recycled row may still have views
				// hidden for an earlier event.
				holder.getCalIcon().setVisibility(View.VISIBLE);
				holder.getDate().setVisibility(View.VISIBLE);
				holder.getDate().setText(calText);
			} else {
				holder.getCalIcon().setVisibility(View.GONE);
				holder.getDate().setVisibility(View.GONE);
			}

			String clockText = layer.getClockLabelString(activity);
			if (clockText != null) {
				holder.getClockIcon().setVisibility(View.VISIBLE);
				holder.getTime().setVisibility(View.VISIBLE);
				holder.getTime().setText(clockText);
			} else {
				holder.getClockIcon().setVisibility(View.GONE);
				holder.getTime().setVisibility(View.GONE);
			}

			// The address needs street, post code and city all non-null; otherwise the location is
			// shown, and if that is null too, the place row is hidden.
			if (layer.getStreet() != null && layer.getPostCode() != null
					&& layer.getCity() != null) {
				holder.getPlaceIcon().setVisibility(View.VISIBLE);
				holder.getPlace().setVisibility(View.VISIBLE);

				holder.getPlace().setText(
						layer.getStreet() + ", " + layer.getPostCode() + " "
								+ layer.getCity());
			} else if (layer.getLocation() != null) {
				holder.getPlaceIcon().setVisibility(View.VISIBLE);
				holder.getPlace().setVisibility(View.VISIBLE);
				holder.getPlace().setText(layer.getLocation());
			} else {
				holder.getPlaceIcon().setVisibility(View.GONE);
				holder.getPlace().setVisibility(View.GONE);
			}

			final String prevUrl = layer.getPreviewUrl();

			// Without a preview URL, a string unique to the position takes the place of the URL,
			// with the same placeholder drawable.
			if (prevUrl != null && prevUrl.length() > 0) {
				Print4DManager.displayImage(prevUrl,
						holder.getPreviewImageView(), R.drawable.test_event_logo);
			} else {
				Print4DManager.displayImage("event no image: " + pPosition,
						holder.getPreviewImageView(), R.drawable.test_event_logo);
			}
		}
		return v;
	}

	/**
	 * Holds a row's child views so refills skip findViewById. previewImageView has no setter and
	 * is set directly by getView.
	 */
	public static class ViewHolder {

		private ImageView previewImageView;
		private TextView title;
		private TextView date;
		private TextView time;
		private TextView place;
		private ImageView clockIcon;
		private ImageView calIcon;
		private ImageView placeIcon;

		public ImageView getPreviewImageView() {
			return previewImageView;
		}

		public TextView getTitle() {
			return title;
		}

		public void setTitle(TextView pTitle) {
			this.title = pTitle;
		}

		public TextView getDate() {
			return date;
		}

		public void setDate(TextView pDate) {
			this.date = pDate;
		}

		public TextView getTime() {
			return time;
		}

		public void setTime(TextView pTime) {
			this.time = pTime;
		}

		public TextView getPlace() {
			return place;
		}

		public void setPlace(TextView pPlace) {
			this.place = pPlace;
		}

		public ImageView getClockIcon() {
			return clockIcon;
		}

		public void setClockIcon(ImageView pClockIcon) {
			this.clockIcon = pClockIcon;
		}

		public ImageView getCalIcon() {
			return calIcon;
		}

		public void setCalIcon(ImageView pCalIcon) {
			this.calIcon = pCalIcon;
		}

		public ImageView getPlaceIcon() {
			return placeIcon;
		}

		public void setPlaceIcon(ImageView pPlaceIcon) {
			this.placeIcon = pPlaceIcon;
		}

	}
}
