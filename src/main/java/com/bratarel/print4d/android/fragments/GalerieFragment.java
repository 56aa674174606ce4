/*
 * Shows a swipeable gallery of layers. The outer fragment restores either a channel plus a
 * selected asset id or a single layer, then gives a GalleryAdapter to a ViewPager that has a
 * circle page indicator. The adapter filters and orders the displayable layers and creates one
 * GalleryDetailsFragment per page. Each page starts a DownloadImageTask for image, video and
 * YouTube layers and reveals its content through loadingDone when the task finishes. Web layers
 * skip the download and reveal at once. The adapter reads the outer fragment's channel,
 * singleLayer and selectedAssetId, so these must be set before the pager asks for its count.
 */
package com.bratarel.print4d.android.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.VideoPlayer;
import com.bratarel.print4d.android.activity.YoutubeActivity;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.data.YoutubeLayerInfo;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalerieFragment extends Fragment {

	/**
	 * When non-null, channel takes precedence: the gallery shows layers of the asset whose id is
	 * selectedAssetId, and singleLayer is neither saved nor used for filtering.
	 */
	private ChannelInfo	channel;

	/**
	 * Used only when channel is null; it is wrapped in a one-element list so it passes through the
	 * same filtering as an asset's layers.
	 */
	private LayerInfo	singleLayer;

	private String		selectedAssetId;

	private ViewPager	mPager;

	private PageIndicator	mIndicator;

	@Override
	public void onSaveInstanceState(Bundle pSavedInstanceState) {
		super.onSaveInstanceState(pSavedInstanceState);
		if (channel != null) {
			pSavedInstanceState.putParcelable("channel", channel);
			pSavedInstanceState.putString("selectedAssetId", selectedAssetId);
		} else {
			pSavedInstanceState.putParcelable("singleLayer", singleLayer);
		}
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {

		// Saved state wins over arguments so a recreated fragment shows the same layers; on first
		// creation the arguments bundle is required.
		if (pSavedInstanceState != null) {
			channel = (ChannelInfo) pSavedInstanceState.getParcelable("channel");
			selectedAssetId = pSavedInstanceState.getString("selectedAssetId");
			singleLayer = (LayerInfo) pSavedInstanceState.getParcelable("singleLayer");
		} else {
			channel = (ChannelInfo) getArguments().getParcelable("channel");
			selectedAssetId = getArguments().getString("selectedAssetId");
			singleLayer = (LayerInfo) getArguments().getParcelable("singleLayer");
		}

		final View view = pInflater.inflate(R.layout.galerie_layout, pContainer, false);

		final LinearLayout bg = (LinearLayout) view.findViewById(R.id.galBgLayout);
		// The layout's background must be a BitmapDrawable for this cast; repeating on both axes
		// tiles the image instead of stretching it.
		final BitmapDrawable bd = (BitmapDrawable) bg.getBackground();
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		mPager = (ViewPager) view.findViewById(R.id.pager);
		// Pages live in the child fragment manager, so they belong to this fragment rather than to
		// the activity.
		mPager.setAdapter(new GalleryAdapter(getChildFragmentManager()));

		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		return view;
	}

	/**
	 * Resets the private child fragment manager via reflection when detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Any reflection failure, such as a missing or inaccessible field, is only logged, so
		// detaching still completes.
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (Exception e) {
			Log.e("Gallery Fragment", "ERROR", e);
		}
	}

	/**
	 * One pager page for a single LayerInfo read from the "data" argument; the views found in
	 * onCreateView are later used by touch listeners and by the download task.
	 */
	public static class GalleryDetailsFragment extends Fragment {

		private LayerInfo		data;

		private ImageView		preview;

		private RelativeLayout	webUrlLayout;

		private TextView		webUrlPage;

		private RelativeLayout	progressHUD;

		private RelativeLayout	content;
		
		private TextView		title;

		private LinearLayout	descLayout;

		private TextView		descText;

		private ImageView		playVideoButton;

		private WebView	contentWebView;

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			data = null;
			if(preview != null) {
				preview.setImageBitmap(null);
			}
		}

		/**
		 * Arguments are attached only for a non-null layer; the adapter passes elements of its
		 * filtered list, which never contains null.
		 */
		public static GalleryDetailsFragment newInstance(LayerInfo pLayer) {
			GalleryDetailsFragment f = new GalleryDetailsFragment();
			if (pLayer != null) {
				Bundle args = new Bundle();
				args.putParcelable("data", pLayer);
				f.setArguments(args);
			}
			return f;
		}

		@SuppressLint("NewApi")
		@Override
		public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {

			data = (LayerInfo) getArguments().getParcelable("data");
			View v = null;
			// With no container or no layer the method returns a null view and the page stays
			// empty.
			if (pContainer != null && data != null) {
				v = pInflater.inflate(R.layout.gallery_detail_layout, pContainer, false);
				
				TextView hudText = (TextView) v.findViewById(R.id.hudText);
				Typeface titleFont = Print4DManager.getCustomRegularTypeface();
				if (titleFont != null) {
					hudText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					hudText.setTypeface(titleFont);
				}

				// Content stays hidden and the HUD visible until loadingDone runs, either after
				// the image download or right away for web layers.
				content = (RelativeLayout) v.findViewById(R.id.content);
				content.setVisibility(View.GONE);

				progressHUD = (RelativeLayout) v.findViewById(R.id.progressHUD);
				progressHUD.setVisibility(View.VISIBLE);

				preview = (ImageView) v.findViewById(R.id.imagePreview);
				playVideoButton = (ImageView) v.findViewById(R.id.playVideoButton);
				playVideoButton.setVisibility(View.GONE);
				
				webUrlLayout = (RelativeLayout) v.findViewById(R.id.webUrlLayout);
				webUrlLayout.setVisibility(View.GONE);
				webUrlPage = (TextView) v.findViewById(R.id.webUrlPage);

				title = (TextView) v.findViewById(R.id.title);

				descLayout = (LinearLayout) v.findViewById(R.id.descriptionLayout);
				descText = (TextView) v.findViewById(R.id.descriptionText);

				contentWebView = (WebView) v.findViewById(R.id.contentWebView);
				// Loading the URL in the same view and returning true keeps link clicks inside
				// this WebView.
				contentWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView pView, String pUrl) {
						pView.loadUrl(pUrl);
						return true;
					}
				});
				contentWebView.getSettings().setBuiltInZoomControls(true);
				// setDisplayZoomControls exists only from Honeycomb on; pinch zoom stays enabled
				// while the on-screen zoom buttons are hidden.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					contentWebView.getSettings().setDisplayZoomControls(false);
				}
				contentWebView.getSettings().setLoadWithOverviewMode(true);
				contentWebView.getSettings().setUseWideViewPort(true);
				contentWebView.getSettings().setSupportZoom(true);
				contentWebView.getSettings().setSaveFormData(false);
				contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				contentWebView.getSettings().setJavaScriptEnabled(true);

				Typeface dinRoundProBold = Print4DManager.getCustomBoldTypeface();
				Typeface dinRoundProNormal = Print4DManager.getCustomRegularTypeface();

				if (dinRoundProNormal != null) {
					descText.setTypeface(dinRoundProNormal);
				}

				if (dinRoundProBold != null) {
					title.setTypeface(dinRoundProBold);
				} else {
					title.setTypeface(null, Typeface.BOLD);
				}

				// A description counts only if it has non-whitespace text, while a title just
				// needs to be non-empty, so a blank title is still shown.
				if (data.getDescription() != null && data.getDescription().trim().length() > 0) {
					descLayout.setVisibility(View.VISIBLE);
					descText.setText(data.getDescription());
				} else {
					descLayout.setVisibility(View.GONE);
				}

				if (data.getTitle() != null && data.getTitle().length() > 0) {
					title.setText(data.getTitle());
					title.setVisibility(View.VISIBLE);
				} else {
					title.setVisibility(View.GONE);
				}

				// layer types: 1 image, 2 video, 3 web url, 4 youtube video
				if (data.getLayerType() == 1) {

					// The preview URL is preferred and the full URL is the fallback; the adapter
					// admits type 1 layers only when the URL is non-null.
					final String imgUrl = (data.getPreviewUrl() != null) ? data.getPreviewUrl() : data.getUrl();
					// AsyncTask must be started from the UI thread; runOnUiThread runs the block
					// immediately when already on it.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DownloadImageTask task = new DownloadImageTask();
							task.execute(imgUrl);
						}
					});

				} else if (data.getLayerType() == 2) {

					playVideoButton.setVisibility(View.VISIBLE);
					// Only ACTION_UP opens the player, and every event is consumed by returning
					// true. The "http" prefix test also accepts "https"; any other value gets the
					// http scheme prepended.
					preview.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View pV, MotionEvent pEvent) {
							if (pEvent.getAction() == MotionEvent.ACTION_UP) {
								String url;
								if (data.getUrl().startsWith("http")) {
									url = data.getUrl();
								} else {
									url = "http://" + data.getUrl();
								}

								Intent videoPlayer = new Intent(getActivity(), VideoPlayer.class);
								videoPlayer.putExtra("path", url);
								// Started through the activity so the result reaches
								// DisplayActivity under the SHOW_STREAMING_VIDEO request code.
								getActivity().startActivityForResult(videoPlayer, DisplayActivity.SHOW_STREAMING_VIDEO);
							}
							return true;
						}
					});

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DownloadImageTask task = new DownloadImageTask();
							// The adapter admits video layers only when the preview URL is
							// non-null.
							task.execute(data.getPreviewUrl());
						}
					});

				} else if (data.getLayerType() == 3) {

					// A web layer has no image: tapping the URL box hides the content and loads
					// the page into the WebView in its place.
					preview.setVisibility(View.GONE);
					webUrlLayout.setVisibility(View.VISIBLE);
					webUrlLayout.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View pV, MotionEvent pEvent) {
							if (pEvent.getAction() == MotionEvent.ACTION_UP) {

								final String url = (data.getUrl().startsWith("http")) ? data.getUrl() : "http://" + data.getUrl();

								content.setVisibility(View.GONE);
								contentWebView.setVisibility(View.VISIBLE);
								contentWebView.loadUrl(url);
								
							}
							return true;
						}
					});

					if (dinRoundProBold != null) {
						webUrlPage.setTypeface(dinRoundProBold);
					}
					webUrlPage.setText(data.getUrl());

					// No download is started for a web layer, so the content is revealed
					// immediately.
					loadingDone();

				} else if (data.getLayerType() == 4) {

					playVideoButton.setVisibility(View.VISIBLE);
					preview.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View pV, MotionEvent pEvent) {
							if (pEvent.getAction() == MotionEvent.ACTION_UP) {
								// The leading slash is stripped, so "/abc" becomes "abc". A
								// non-empty id opens the in-app YouTube player when the device can
								// resolve a play intent; otherwise the embed page is opened with
								// ACTION_VIEW.
								String videoId = ((YoutubeLayerInfo) data).getYoutubeId();
								if (videoId.startsWith("/")) {
									videoId = videoId.substring(1);
								}
								if (videoId.length() > 0 && YouTubeIntents.canResolvePlayVideoIntent(getActivity())) {
									Intent youtubePlayer = new Intent(getActivity(), YoutubeActivity.class);
									youtubePlayer.putExtra("videoId", videoId);
									getActivity().startActivityForResult(youtubePlayer, DisplayActivity.SHOW_YOUTUBE_VIDEO);
								} else {
									final String youtubeUrl = "http://www.youtube.com/embed/" + videoId;
									final Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(youtubeUrl));
									getActivity().startActivity(i);
								}
							}
							return true;
						}
					});

					// This is the opposite normalisation: the id "abc" becomes "/abc", which fits
					// between the thumbnail path prefix and "/0.jpg".
					String yId = ((YoutubeLayerInfo) data).getYoutubeId();
					if (!yId.startsWith("/")) {
						yId = "/" + yId;
					}
					final String youtubeUrl = "http://img.youtube.com/vi" + yId + "/0.jpg";
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DownloadImageTask task = new DownloadImageTask();
							task.execute(youtubeUrl);
						}
					});
				}
			}

			return v;
		}

		/**
		 * Hides the progress HUD and shows the content.
		 */
		private void loadingDone() {
			// The views are assigned only when onCreateView inflated a page, so the null checks
			// make this a no-op otherwise.
			if (progressHUD != null && content != null) {
				progressHUD.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Fetches the bitmap for the first URL off the UI thread; onPostExecute runs on the UI
		 * thread and reveals the content even if the result is null.
		 */
		private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

			@Override
			protected Bitmap doInBackground(String... pUrls) {
				return Print4DManager.getBitmapFromURL(pUrls[0]);
			}

			@Override
			protected void onPostExecute(Bitmap pResult) {
				if (preview != null) {
					preview.setImageBitmap(pResult);
				}
				loadingDone();
			}
		}
	}

	public class GalleryAdapter extends FragmentPagerAdapter {

		/**
		 * Holds the filtered and sorted list. A null result is stored as null, so filtering reruns
		 * on each call until layers are found; a non-null list is reused even if the channel or
		 * singleLayer changes later.
		 */
		private List<LayerInfo>	cachedLayers;

		public GalleryAdapter(FragmentManager pFm) {
			super(pFm);
		}

		/**
		 * get only the gallery layers (that we know, that the app can handle)
		 */
		private List<LayerInfo> getGalleryLayers() {
			List<LayerInfo> result = null;

			if (cachedLayers != null) {
				result = cachedLayers;
			} else {

				final AssetInfo currentAssetInfo;
				List<LayerInfo> layers;
				// With neither a channel nor a single layer there is nothing to show, and getCount
				// returns 0.
				if (channel == null) {
					if (singleLayer == null) {
						return null;
					}
					layers = new ArrayList<LayerInfo>();
					layers.add(singleLayer);
					currentAssetInfo = null;
				} else {
					currentAssetInfo = channel.getAssetWithId(selectedAssetId);
					if (currentAssetInfo == null) {
						return null;
					}
					layers = currentAssetInfo.getLayers();
				}

				if (layers != null && layers.size() > 0) {
					result = new ArrayList<LayerInfo>();

					// Only gallery-group layers are kept, and each type must carry what its page
					// needs: an image needs a URL, a YouTube layer needs a YoutubeLayerInfo id, a
					// video needs both URL and preview, and a web layer needs a URL. Other types
					// are dropped.
					for (LayerInfo nextLayer : layers) {
						// layer group type 2: gallery
						if (nextLayer != null && nextLayer.getLayerGroupType() == 2) {

							if (nextLayer.getLayerType() == 1 && nextLayer.getUrl() != null) {

								result.add(nextLayer);

							} else if (nextLayer.getLayerType() == 4) {

								if (nextLayer instanceof YoutubeLayerInfo && ((YoutubeLayerInfo) nextLayer).getYoutubeId() != null) {
									result.add(nextLayer);
								}

							} else if (nextLayer.getLayerType() == 2 && nextLayer.getUrl() != null
									&& nextLayer.getPreviewUrl() != null) {
								result.add(nextLayer);
							} else if (nextLayer.getLayerType() == 3 && nextLayer.getUrl() != null) {
								result.add(nextLayer);
							}
						}
					}

					// An empty list becomes null so that callers handle "no usable layers" and "no
					// asset" the same way.
					if (result.isEmpty()) {
						result = null;
					}
				}

				if (result != null && channel != null && currentAssetInfo != null) {
					// Sorts by each layer's index in the asset's layer id list. For ids [b, a],
					// layers a, b become b, a, and ids not in the list get -1 and sort first.
					// Single-layer mode is not sorted.
					Collections.sort(result, new Comparator<LayerInfo>() {
						@Override
						public int compare(LayerInfo pA, LayerInfo pB) {
							return Integer.valueOf(pos(pA.getLayerId()))
									.compareTo(Integer.valueOf(pos(pB.getLayerId())));
						}

						private int pos(String pId) {
							return currentAssetInfo.getLayerIds().indexOf(pId);
						};
					});
				}

				cachedLayers = result;
			}

			return result;
		}

		@Override
		public int getCount() {
			final List<LayerInfo> layers = getGalleryLayers();
			return (layers != null) ? layers.size() : 0;
		}

		@Override
		public Fragment getItem(int pPosition) {
			// The pager asks only for positions below getCount, so the list is non-null here.
			Print4DManager.printMemoryInfo();
			return GalleryDetailsFragment.newInstance(getGalleryLayers().get(pPosition));
		}
	}
}
