package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.util.ForwardScanResultListener;
import com.bratarel.print4d.android.util.OnScanRequestedListener;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class WebviewFragment extends Fragment implements ForwardScanResultListener
{
    private WebView mainWebView;
    private OnScanRequestedListener scanRequestedListener;
    private String urlToLoad;
    /**
     * Latest scan-request URL; handleScannerResult takes its callback parameter from it.
     */
    private String scanRequestUrl;


    /**
     * The host activity must implement OnScanRequestedListener, or attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity pActivity)
    {
        super.onAttach(pActivity);
        try
        {
            scanRequestedListener = (OnScanRequestedListener) pActivity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(pActivity.toString()
                    + " must implement OnScanRequestedListener");
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        // Restored here as well as in onActivityCreated, from the same keys. Restoring here
        // matters because onCreateView runs before onActivityCreated and already loads urlToLoad.
        if (pSavedInstanceState != null)
        {
            urlToLoad = pSavedInstanceState.getString("urlToLoad");
            scanRequestUrl = pSavedInstanceState.getString("scanRequestUrl");
        }
        super.onCreate(pSavedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle pSavedInstanceState)
    {
        super.onActivityCreated(pSavedInstanceState);
        if (pSavedInstanceState != null)
        {
            urlToLoad = pSavedInstanceState.getString("urlToLoad");
            scanRequestUrl = pSavedInstanceState.getString("scanRequestUrl");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState)
    {
        super.onSaveInstanceState(pOutState);
        pOutState.putString("urlToLoad", urlToLoad);
        pOutState.putString("scanRequestUrl", scanRequestUrl);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        View view = pInflater.inflate(R.layout.webview_fragment_layout, pContainer, false);
        TextView hudText = (TextView) view.findViewById(R.id.hudText);
        Typeface titleFont = Print4DManager.getCustomRegularTypeface();
        if (titleFont != null)
        {
            hudText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            hudText.setTypeface(titleFont);
        }
        // Shown at once and hidden in onPageFinished.
        final RelativeLayout progressLayout = (RelativeLayout) view.findViewById(R.id.webProgressHUD);
        progressLayout.setVisibility(View.VISIBLE);
        mainWebView = (WebView) view.findViewById(R.id.webView);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setLoadWithOverviewMode(true);
        mainWebView.getSettings().setUseWideViewPort(true);
        mainWebView.setBackgroundColor(Color.TRANSPARENT);
        // On Honeycomb and later, a software layer is set through reflection. Any failure is
        // ignored and the default layer type stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            try
            {
                Method setLayerType = View.class.getMethod("setLayerType", int.class,
                        Paint.class);
                setLayerType.invoke(mainWebView, View.LAYER_TYPE_SOFTWARE, new Paint());
            } catch (Exception e)
            {
                //No Hardware acceleration, ignoring
            }
        }
        mainWebView.setWebViewClient(new WebViewClient()
        {
            public boolean shouldOverrideUrlLoading(WebView pView, String pUrl)
            {

                // Returns true in both branches, so the WebView never navigates on its own. An
                // unhandled URL gets its cookie set and is loaded explicitly.
                boolean handled = handleCustomActionsForUrl(pUrl);
                if (!handled)
                {
                    set4DCookie(pUrl);
                    pView.loadUrl(pUrl);
                    return true;
                }
                return true;
            }

            public void onPageFinished(WebView pView, String pUrl)
            {
                progressLayout.setVisibility(View.GONE);
            }
        });

        if (urlToLoad != null && !urlToLoad.startsWith("http"))
        {
            urlToLoad = "http://" + urlToLoad;
        }
        set4DCookie(urlToLoad);
        mainWebView.loadUrl(urlToLoad);

        return view;
    }

    private boolean handleCustomActionsForUrl(String pUrl)
    {
        boolean handled = false;
        if (pUrl != null && pUrl.startsWith("bratarel://scan"))
        {
            scanRequestUrl = pUrl;
            scanRequestedListener.onScanRequested();
            handled = true;
        }
        return handled;
    }

    @Override
    public void handleScannerResult(String pAssetId)
    {
        if (pAssetId != null && scanRequestUrl != null)
        {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(scanRequestUrl);
            List<UrlQuerySanitizer.ParameterValuePair> params = sanitizer.getParameterList();
            // escape the scanned id so it stays inside the JS string literal; its percent signs are
            // escaped too, because loadUrl decodes a javascript: URL before running it
            String escapedAssetId = pAssetId.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
            Iterator<UrlQuerySanitizer.ParameterValuePair> it = params.iterator();
            while (it.hasNext())
            {
                UrlQuerySanitizer.ParameterValuePair pair = it.next();
                if ("callback".equalsIgnoreCase(pair.mParameter))
                {
                    // Example: callback "show(_{assetId}_)" with id ab gives
                    // "javascript:show('ab')". Each callback pair is run in list order.
                    String callback = "javascript:" + pair.mValue.replace("_{assetId}_", ("'" + escapedAssetId + "'"));
                    // load JS
                    mainWebView.loadUrl(callback);
                }
            }
        }
    }

    private void set4DCookie(String pUrl)
    {

        if (pUrl != null)
        {
            String tmpUrl = pUrl;
            if (tmpUrl.startsWith("http://"))
            {
                tmpUrl = tmpUrl.substring(7);
            } else if (tmpUrl.startsWith("https://"))
            {
                tmpUrl = tmpUrl.substring(8);
            }

            // The sync manager is created first, so getInstance() and sync() further down have an
            // instance to use.
            CookieSyncManager.createInstance(getActivity());
            CookieManager cookieManager = CookieManager.getInstance();
            if (Print4DManager.getCookie() != null)
            {
                if (tmpUrl.startsWith(Print4DManager.getCookie().getDomain()))
                {
                    String cookieString = Print4DManager.getCookie().getName() + "=" + Print4DManager.getCookie().getValue() + "; domain=" + Print4DManager.getCookie().getDomain();
                    cookieManager.setCookie(Print4DManager.getCookie().getDomain(), cookieString);
                    CookieSyncManager.getInstance().sync();
                }
            }
        }
    }

    /**
     * Read in onCreateView, so a later call takes effect only when the view is next created.
     */
    public void setUrl(String pUrl)
    {
        urlToLoad = pUrl;
    }
}
