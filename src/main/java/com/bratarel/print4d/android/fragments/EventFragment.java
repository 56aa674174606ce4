/*
 * Shows one calendar event from a CalendarLayerInfo: title, HTML description, date, time and place
 * labels, a register button, an add-to-calendar button and a static map image. The event arrives
 * through setData before the view is built, or from the saved-state bundle under "currentData",
 * which onSaveInstanceState writes back. onCreateView inflates the layout, sizes the map request
 * from the screen and starts a DownloadImageTask. onActivityCreated then fills the text views and
 * wires the buttons. The external map query and the static map URL both choose a location in the
 * same order: nonzero coordinates, then a full street address, then the free-text location.
 */
package com.bratarel.print4d.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.CalendarLayerInfo;
import com.bratarel.print4d.android.util.Print4DLayoutUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EventFragment extends Fragment {

	/**
	 * The event on screen; null until setData or a restore. While null, onActivityCreated leaves
	 * the views as inflated and onCreateView hides the map.
	 */
	private CalendarLayerInfo data;
	/**
	 * Kept as a field so DownloadImageTask can set the bitmap after onCreateView has returned.
	 */
	private ImageView mapImage;

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		// Restores the event written by onSaveInstanceState, so a recreated fragment shows it
		// without a new setData call.
		if (pSavedInstanceState != null) {
			data = (CalendarLayerInfo) pSavedInstanceState
					.getParcelable("currentData");
		}
		super.onCreate(pSavedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle pSavedInstanceState) {
		super.onActivityCreated(pSavedInstanceState);
		// Read again here, so a saved bundle replaces any event given through setData.
		if (pSavedInstanceState != null) {
			data = (CalendarLayerInfo) pSavedInstanceState
					.getParcelable("currentData");
		}
		if (data != null) {
			Button registerButton = (Button) getView().findViewById(
					R.id.registerButton);
			registerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pV) {
					registerPressed();
				}
			});
			registerButton.setText(getActivity().getResources().getString(
					R.string.calendar_button_register));

			if (data.getContinueUrl() != null
					&& data.getContinueUrl().length() > 0) {
				registerButton.setVisibility(View.VISIBLE);
			} else {
				registerButton.setVisibility(View.GONE);
			}

			ImageButton calendarButton = (ImageButton) getView()
					.findViewById(R.id.calendarButton);
			calendarButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pV) {
					addEventToCal();
				}
			});

			// The calendar button is shown for Android 4 and above, the same test addEventToCal
			// repeats.
			if (getAndroidMajorVersion() >= 4) {
				calendarButton.setVisibility(View.VISIBLE);
			} else {
				calendarButton.setVisibility(View.GONE);
			}

			TextView eventTitle = (TextView) getView().findViewById(
					R.id.eventName);
			eventTitle.setText(data.getTitle());

			TextView descText = (TextView) getView().findViewById(R.id.descText);
			if (data.getDescription() != null) {
				// The description is HTML and is rendered as styled text; a null description
				// leaves the layout's own text.
				descText.setText(Html.fromHtml(data.getDescription()));
			}

			TextView date = (TextView) getView().findViewById(R.id.date);
			TextView time = (TextView) getView().findViewById(R.id.time);
			TextView place = (TextView) getView().findViewById(R.id.place);
			ImageView clockIcon = (ImageView) getView().findViewById(
					R.id.clockIcon);
			ImageView calIcon = (ImageView) getView().findViewById(R.id.calIcon);
			ImageView placeIcon = (ImageView) getView().findViewById(
					R.id.placeIcon);

			Typeface dinRoundProBold = Print4DManager
					.getCustomBoldTypeface();
			Typeface dinRoundRegular = Print4DManager
					.getCustomRegularTypeface();

			// Without the custom bold font, the default font is set bold instead.
			if (dinRoundProBold != null) {
				eventTitle.setTypeface(dinRoundProBold);
				registerButton.setTypeface(dinRoundProBold);
			} else {
				eventTitle.setTypeface(null, Typeface.BOLD);
				registerButton.setTypeface(null, Typeface.BOLD);
			}

			// Without the custom regular font, these views keep the layout's font.
			if (dinRoundRegular != null) {
				date.setTypeface(dinRoundRegular);
				time.setTypeface(dinRoundRegular);
				place.setTypeface(dinRoundRegular);

				descText.setTypeface(dinRoundRegular);
			}

			// A null label hides the icon and the text together, so no empty row is left.
			String calText = data.getCalLabelString(getActivity());
			if (calText != null) {
				calIcon.setVisibility(View.VISIBLE);
				date.setVisibility(View.VISIBLE);
				date.setText(calText);
			} else {
				calIcon.setVisibility(View.GONE);
				date.setVisibility(View.GONE);
			}

			String clockText = data.getClockLabelString(getActivity());
			if (clockText != null) {
				clockIcon.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);
				time.setText(clockText);
			} else {
				clockIcon.setVisibility(View.GONE);
				time.setVisibility(View.GONE);
			}

			// A full address needs street, post code and city all non-null, with a non-empty
			// location as a first line: location "Hall A", street "Main St 1", post code "12345",
			// city "Town" gives "Hall A\nMain St 1, 12345 Town". The country is used only in map
			// queries.
			if (data.getStreet() != null && data.getPostCode() != null
					&& data.getCity() != null) {
				placeIcon.setVisibility(View.VISIBLE);
				place.setVisibility(View.VISIBLE);

				StringBuilder address = new StringBuilder();

				if (!TextUtils.isEmpty(data.getLocation())) {
					address.append(data.getLocation()).append("\n");
				}

				address.append(data.getStreet() + ", " + data.getPostCode()
						+ " " + data.getCity());
				place.setText(address.toString());
			} else if (data.getLocation() != null) {
				placeIcon.setVisibility(View.VISIBLE);
				place.setVisibility(View.VISIBLE);
				place.setText(data.getLocation());
			} else {
				placeIcon.setVisibility(View.GONE);
				place.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle pOutState) {
		super.onSaveInstanceState(pOutState);
		pOutState.putParcelable("currentData", data);

	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
			Bundle pSavedInstanceState) {

		View view = pInflater.inflate(R.layout.event_layout, pContainer, false);
		final RelativeLayout mapLayout = (RelativeLayout) view
				.findViewById(R.id.mapLayout);
		this.mapImage = (ImageView) view.findViewById(R.id.mapimg);
		// Tapping the map opens the map query with ACTION_VIEW, leaving the choice of app to the
		// system.
		mapImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View pV) {
				String externalMapQuery = getExternalMapsQuery();
				if (externalMapQuery != null) {
					Uri uriUrl = Uri.parse(externalMapQuery);
					Intent launchExternal = new Intent(Intent.ACTION_VIEW,
							uriUrl);
					getActivity().startActivity(launchExternal);
				}
			}
		});

		DisplayMetrics displaymetrics = getActivity().getResources()
				.getDisplayMetrics();

		int imageWidth = displaymetrics.widthPixels;
		int screenHeight = displaymetrics.heightPixels;
		// The 46 dp and 50 dp bars are taken off the screen height, and the map gets a third of
		// the rest.
		int upperBarHeight = Print4DLayoutUtils.dpToPx(getActivity(), 46);
		int bottomBarHeight = Print4DLayoutUtils.dpToPx(getActivity(), 50);
		int imageHeight = (screenHeight - upperBarHeight - bottomBarHeight) / 3;

		// scale the requested map size so that neither side exceeds 640 px
		double ratioX = 640.0d / (double) imageWidth;
		double ratioY = 640.0d / (double) imageHeight;

		// The smaller ratio puts the longer side on 640 px and keeps the aspect ratio, scaling up
		// as well as down. For example, width 1080 and height (1920 - 138 - 150) / 3 = 544 give
		// ratios 0.593 and 1.176, so the request is 640 x 322.
		double ratio = Math.min(ratioX, ratioY);

		int requestWidth = (int) ((double) imageWidth * ratio);
		int requestHeight = (int) ((double) imageHeight * ratio);

		RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) mapImage
				.getLayoutParams();
		// The bottom margin holds space the height of the request until the bitmap arrives;
		// onPostExecute sets it back to 0.
		layoutparams.bottomMargin = requestHeight;
		mapImage.setLayoutParams(layoutparams);

		// getStaticMapUrl reads data without a null check, so it is called only when an event is
		// set; a null URL hides the whole map layout.
		final String mapUrl = data != null ? getStaticMapUrl(requestWidth, requestHeight) : null;
		if (mapUrl != null) {
			mapLayout.setVisibility(View.VISIBLE);
			// The download runs on the task's background thread, and its result is applied in
			// onPostExecute.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DownloadImageTask downloadImageTask = new DownloadImageTask();
					downloadImageTask.execute(new String[] { mapUrl });
				}
			});

		} else {
			mapLayout.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Returns an empty string, never null, when no location source fits or encoding fails.
	 * Coordinates count only when both are nonzero, so a point on the equator or the prime
	 * meridian falls through to the address. Latitude 48.1 and longitude 11.5 give
	 * "?ll=48.1%2C11.5", because the comma is encoded.
	 */
	private String getExternalMapsQuery() {
		String mapsQuery = "";
		try {
			if (data.getLatitude() != 0.0 && data.getLongitude() != 0.0) {
				mapsQuery = "http://maps.google.com/?ll="
						+ URLEncoder.encode(data.getLatitude() + ","
								+ data.getLongitude(), "utf-8");
			} else if (data.getStreet() != null && data.getPostCode() != null
					&& data.getCity() != null) {

				mapsQuery = "http://maps.google.com/?q="
						+ URLEncoder.encode(
								data.getStreet()
										+ ", "
										+ data.getPostCode()
										+ ", "
										+ data.getCity()
										+ (data.getCountry() != null ? ", "
												+ data.getCountry() : ""),
								"utf-8");
			} else if (data.getLocation() != null) {
				mapsQuery = "http://maps.google.com/?q="
						+ URLEncoder.encode(data.getLocation(), "utf-8");
			}
		} catch (UnsupportedEncodingException exUTF8) {
			Log.e(getClass().toString(), exUTF8.getMessage());
		}
		return mapsQuery;
	}

	/**
	 * Returns null when there is no location source or encoding fails. Coordinates are appended as
	 * they are, while address and location text are URL-encoded. The same string serves as the map
	 * center and as the red marker labelled S, where %7C is the encoded separator. A 640 x 322
	 * request adds "&size=640x322".
	 */
	private String getStaticMapUrl(int pRequestWidth, int pRequestHeight) {
		String mapLocation = null;

		StringBuffer buffer = new StringBuffer(
				"http://maps.googleapis.com/maps/api/staticmap?center=");

		String locationString = null;

		if (data.getLatitude() != 0.0 && data.getLongitude() != 0.0) {
			locationString = data.getLatitude() + "," + data.getLongitude();
			buffer.append(locationString);
		} else if (data.getStreet() != null && data.getPostCode() != null
				&& data.getCity() != null) {
			try {
				locationString = URLEncoder
						.encode(data.getStreet()
								+ ", "
								+ data.getPostCode()
								+ ", "
								+ data.getCity()
								+ (data.getCountry() != null ? ", "
										+ data.getCountry() : ""), "utf-8");
				buffer.append(locationString);
			} catch (UnsupportedEncodingException exUTF8) {
				Log.e(getClass().getName(), exUTF8.getMessage());
				return mapLocation;
			}
		} else if (data.getLocation() != null) {
			try {
				locationString = URLEncoder.encode(data.getLocation(), "utf-8");
				buffer.append(locationString);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage());
				return mapLocation;
			}
		} else {
			return mapLocation;
		}
		buffer.append("&zoom=16");
		buffer.append("&size=" + pRequestWidth + "x" + pRequestHeight);
		buffer.append("&maptype=roadmap");

		if (locationString != null) {
			buffer.append("&markers=color:red%7Clabel:S%7C");
			buffer.append(locationString);
		}

		buffer.append("&sensor=false");

		mapLocation = buffer.toString();

		return mapLocation;
	}

	/**
	 * Must be called before onCreateView for the map to be requested; a saved-state bundle later
	 * replaces this value.
	 */
	public void setData(CalendarLayerInfo pData) {
		data = pData;
	}

	/**
	 * A missing continue URL does nothing. Any exception while parsing the URL or starting the
	 * browser is logged with its message and ignored.
	 */
	private void registerPressed() {
		try {
			String continueUrl = data.getContinueUrl();

			if (continueUrl != null) {

				if (!continueUrl.startsWith("http")) {
					continueUrl = "http://" + continueUrl;
				}

				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(continueUrl));
				startActivity(browserIntent);
			}

		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
		}
	}

	/**
	 * The major version: the device OS string up to its first non-digit (10 for "10", 4 for
	 * "4.4.2"), 0 when it starts with none.
	 */
	private static int getAndroidMajorVersion() {
		String[] osVersion = Print4DManager.getDeviceOs().split("\\D", 2);
		return osVersion[0].isEmpty() ? 0 : Integer.parseInt(osVersion[0]);
	}

	/**
	 * On Android 4 or newer, opens the calendar's insert screen filled from the event. It needs a
	 * nonzero start timestamp, otherwise nothing happens. An end of 0 becomes the start, the title
	 * defaults to "Event", the description is stripped of HTML, and missing text fields become
	 * empty strings.
	 */
	private void addEventToCal() {
		if (getAndroidMajorVersion() < 4) {
			// the calendar insert intent needs Android 4 or newer
			Toast.makeText(getActivity(),
					getResources().getString(R.string.calendar_button_min_android),
					Toast.LENGTH_LONG).show();
		} else {
			if (data != null && data.getStartTimestamp() != 0) {
				long beginTime = data.getStartTimestamp();
				long endTime = data.getEndTimestamp();

				if (endTime == 0) {
					endTime = beginTime;
				}

				String title = "Event";
				if (data.getTitle() != null) {
					title = data.getTitle();
				}
				String description = "";
				if (data.getDescription() != null) {
					description = stripHtml(data.getDescription());
				}
				String location = "";
				if (data.getLocation() != null) {
					location = data.getLocation();
				}

				Intent intent = new Intent(Intent.ACTION_INSERT)
						.setType("vnd.android.cursor.item/event")
						.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
						.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
						.putExtra(Events.ALL_DAY, false)
						.putExtra(Events.TITLE, title)
						.putExtra(Events.DESCRIPTION, description)
						.putExtra(Events.EVENT_LOCATION, location)
						.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
						.putExtra(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);
				startActivity(intent);

			}
		}
	}

	/**
	 * Renders the HTML and keeps only its text, so tags are dropped and entities decoded.
	 */
	private String stripHtml(String pHtml) {
		return Html.fromHtml(pHtml).toString();
	}

	/**
	 * Loads the bitmap at the first URL on a background thread and hands it to onPostExecute on
	 * the UI thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... pUrls) {
			return Print4DManager.getBitmapFromURL(pUrls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap pResult) {
			if (mapImage != null) {
				RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) mapImage
						.getLayoutParams();
				// Clears the space held during loading so the image takes its place.
				layoutparams.bottomMargin = 0;
				mapImage.setLayoutParams(layoutparams);
				mapImage.setImageBitmap(pResult);
			}
		}
	}
}
