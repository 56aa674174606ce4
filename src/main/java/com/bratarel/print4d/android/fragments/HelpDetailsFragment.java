/*
 * Shows a help page by loading a path into a WebView with JavaScript enabled and overview-mode
 * fitting. newInstance stores the path in arguments; onCreateView prefers saved state over
 * arguments, and onSaveInstanceState writes the path back so a recreated fragment reloads the same
 * page.
 */
package com.bratarel.print4d.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bratarel.print4d.android.R;

/**
 * Use the {@link HelpDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HelpDetailsFragment extends Fragment {

	public static final String	TAG			= HelpDetailsFragment.class.getSimpleName();

	/**
	 * Serves as the key for both the arguments and the saved state, so both sources are read the
	 * same way.
	 */
	private static final String	EXTRA_PATH	= "help_path";

	private String helpPath;

	public static HelpDetailsFragment newInstance(String pPath) {
		Bundle args = new Bundle();
		args.putString(EXTRA_PATH, pPath);
		HelpDetailsFragment fragment = new HelpDetailsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle pSavedInstanceState) {
		pSavedInstanceState.putString(EXTRA_PATH, helpPath);
		super.onSaveInstanceState(pSavedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			helpPath = savedInstanceState.getString(EXTRA_PATH);
		} else {
			helpPath = getArguments().getString(EXTRA_PATH);
		}

		View view = inflater.inflate(R.layout.help_details_layout, container, false);

		WebView webView = (WebView) view.findViewById(R.id.helpWebView);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webView.loadUrl(helpPath);

		return view;
	}
}
