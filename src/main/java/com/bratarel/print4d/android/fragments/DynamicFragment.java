package com.bratarel.print4d.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.PermissionActivity;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.ContactDetail;
import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.util.ForwardFileChooserResultListener;
import com.bratarel.print4d.android.util.ForwardScanResultListener;
import com.bratarel.print4d.android.util.OnFileChooserRequestedListener;
import com.bratarel.print4d.android.util.OnScanRequestedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment for displaying an HTML view for a certain LayerInfo.
 * Activities that display an instance of this fragment must implement the
 * {@link OnDynamicTileSelectedListener} interface,
 * {@link OnScanRequestedListener} interface and
 * {@link OnFileChooserRequestedListener} interface
 */
public class DynamicFragment extends Fragment implements ForwardScanResultListener, ForwardFileChooserResultListener
{
    private static final String TAG = DynamicFragment.class.getSimpleName();

    /**
     * Set in onAttach from the hosting activity; receives layer or asset ids taken from links the
     * page tries to open.
     */
    private OnDynamicTileSelectedListener tileSelectedListener;
    private OnScanRequestedListener scanRequestedListener;
    /**
     * Set in onAttach; asked to show a file picker when the WebView wants a file for upload.
     */
    private OnFileChooserRequestedListener fileChooserRequestedListener;

    /**
     * Comes from the arguments on first creation and from saved state afterwards, and is written
     * back in onSaveInstanceState so the start URL can be worked out again after recreation.
     */
    private ChannelInfo channel;
    private String selectedLayerId;
    private String selectedAssetId;
    private String scanRequestUrl;

    /**
     * Not saved; onCreate rebuilds it from the channel and ids. It stays null when the asset or
     * the layer cannot be found.
     */
    private String urlToLoad;

    private WebView mainWebView;
    /**
     * Replaced on every download start; each DownloadTask keeps its own reference to the dialog it
     * was handed.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The decoded JSON from the last settopnavigationitems action, or null; settitle clears it.
     */
    private String topItemsJSON;
    /**
     * The last non-empty title from a settitle action, or null; a settopnavigationitems action
     * with data clears it.
     */
    private String topTitle;

    /**
     * Implemented by the hosting activity; shouldLoadUrl calls it with the layerid and assetid
     * query values, either of which may be null.
     */
    public interface OnDynamicTileSelectedListener
    {
        void onTileSelected(String layerId, String assetId);
    }

    //region lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Saved state takes precedence over the arguments, so that after recreation the same
        // channel and ids are used. On first creation the arguments must be present, or
        // getArguments() returns null and the calls on it fail.
        if (savedInstanceState != null)
        {
            this.channel = savedInstanceState.getParcelable("channel");
            this.selectedAssetId = savedInstanceState.getString("selectedAssetId");
            this.selectedLayerId = savedInstanceState.getString("selectedLayerId");
            this.scanRequestUrl = savedInstanceState.getString("scanRequestUrl");
        }
        else
        {
            this.channel = getArguments().getParcelable("channel");
            this.selectedAssetId = getArguments().getString("selectedAssetId");
            this.selectedLayerId = getArguments().getString("selectedLayerId");
            this.scanRequestUrl = getArguments().getString("scanRequestUrl");
        }

        // The asset and layer ids select which page is loaded. A layer's own URL wins; if that is
        // null, Print4DManager builds one from the two ids.
        AssetInfo asset = this.channel.getAssetWithId(this.selectedAssetId);

        if (asset != null)
        {
            LayerInfo layer = asset.getLayerForId(this.selectedLayerId);
            if (layer != null)
            {
                this.urlToLoad = layer.getUrl();

                if (this.urlToLoad == null)
                {
                    this.urlToLoad = Print4DManager.urlToVisualizeLayer(asset.getAssetId(), layer.getLayerId());
                }
            }
        }

        // super.onCreate runs only after the fields are set up; the fields do not depend on it.
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the three listeners to the activity. Any activity that lacks one of the interfaces is
     * rejected at attach time with a message naming all three.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            this.tileSelectedListener = (OnDynamicTileSelectedListener)activity;
            this.scanRequestedListener = (OnScanRequestedListener)activity;
            this.fileChooserRequestedListener = (OnFileChooserRequestedListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnDynamicTileSelectedListener, OnScanRequestedListener & OnFileChooserRequestedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys match the ones read in onCreate; a key renamed in one place alone would lose
        // the value on recreation.
        outState.putParcelable("channel", this.channel);
        outState.putString("selectedAssetId", this.selectedAssetId);
        outState.putString("selectedLayerId", this.selectedLayerId);
        outState.putString("scanRequestUrl", this.scanRequestUrl);
    }

    /**
     * Builds the WebView and its clients, then loads urlToLoad after setting the session cookie.
     * The progress HUD stays visible until the first page finishes loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dynamic_fragment_layout, container, false);

        TextView hudText = (TextView)rootView.findViewById(R.id.hudText);

        // The custom font and the 18 sp size are applied only when Print4DManager returns a
        // typeface; otherwise the layout defaults remain.
        Typeface titleFont = Print4DManager.getCustomRegularTypeface();
        if (titleFont != null)
        {
            hudText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            hudText.setTypeface(titleFont);
        }

        // Declared final because the WebViewClient below hides this HUD in onPageFinished.
        final RelativeLayout progressLayout = (RelativeLayout) rootView.findViewById(R.id.webProgressHUD);
        progressLayout.setVisibility(View.VISIBLE);

        this.mainWebView = (WebView) rootView.findViewById(R.id.webView);

        // JavaScript is needed for the "bratarel" bridge and for the javascript: callbacks run by
        // handleScannerResult; DOM storage lets the page keep local data.
        this.mainWebView.getSettings().setJavaScriptEnabled(true);
        this.mainWebView.getSettings().setDomStorageEnabled(true);

        this.mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.mainWebView.getSettings().setLoadWithOverviewMode(true);
        this.mainWebView.getSettings().setUseWideViewPort(true);

        this.mainWebView.addJavascriptInterface(new VierDJavaScriptInterface(), "bratarel");

        this.mainWebView.setBackgroundColor(Color.TRANSPARENT);

        // setLayerType is called through reflection, so the view is switched to software rendering
        // where the method exists; any failure leaves the default layer type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

            try {
                Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
                m.invoke(this.mainWebView, View.LAYER_TYPE_SOFTWARE, new Paint());
            }
            catch (Exception ex)
            {
                // IGNORE
            }
        }

        // shouldOverrideUrlLoading always returns true, so the WebView never navigates by itself.
        // Custom actions run first; other URLs load through view.loadUrl only if shouldLoadUrl
        // does not hand them to the activity, and the cookie is set before each such load.
        this.mainWebView.setWebViewClient(new WebViewClient()
        {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (DynamicFragment.this.handleCustomActionsForUrl(url) == false)
                {
                    if (DynamicFragment.this.shouldLoadUrl(url))
                    {
                        DynamicFragment.this.set4DCookie(url);
                        view.loadUrl(url);
                    }
                }

                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Runs for every finished page, not just the first, and simply hides the HUD and
                // shows the WebView again.
                progressLayout.setVisibility(View.GONE);
                DynamicFragment.this.mainWebView.setVisibility(View.VISIBLE);
            }
        });

        // The three openFileChooser overloads serve WebViews before Android 5 and all of them end
        // in the one-argument version. That version stores the callback in mUploadMessage and asks
        // the activity for a file; handleFileChooserResult later fills the callback.
        this.mainWebView.setWebChromeClient(new WebChromeClient()
        {
            public void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                mUploadMessage = uploadMsg;
                fileChooserRequestedListener.onFileChooserRequested();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType)
            {
                this.openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                this.openFileChooser(uploadMsg);
            }

            // WebViews from Android 5 on call this one instead
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                // Adapts the single-URI path for the array callback. A picked URI becomes a
                // one-element array and a cancelled pick (null) stays null. Returning true tells
                // the WebView that the callback will be answered.
                this.openFileChooser(new ValueCallback<Uri>()
                {
                    @Override
                    public void onReceiveValue(Uri value)
                    {
                        filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
                    }
                });
                return true;
            }

        });

        // Starts a DownloadTask for any URL the WebView wants to download. The file name is
        // derived from the URL: HTML entities are unescaped twice, the fragment and query are cut
        // off, the last path segment is kept and then URL-decoded.
        this.mainWebView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                FragmentActivity displayActivity = DynamicFragment.this.getActivity();
                String fileName = Html.fromHtml(Html.fromHtml(url).toString()).toString();

                // The fragment is removed before the query, so the query cut also works when "#"
                // follows "?".
                if (fileName.contains("#")) {
                    fileName = fileName.substring(0, fileName.lastIndexOf('#'));
                }

                if (fileName.contains("?")) {
                    fileName = fileName.substring(0, fileName.lastIndexOf('?'));
                }

                // When the URL has no "/", lastIndexOf returns -1 and the +1 keeps the whole
                // string.
                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

                try
                {
                    fileName = URLDecoder.decode(fileName, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    //IGNORE
                }

                // a decoded name may contain path separators; keep only the last segment
                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

                // The dialog starts indeterminate and switches to a percentage only once the
                // server reports a content length.
                mProgressDialog = new ProgressDialog(displayActivity);
                mProgressDialog.setMessage("Downloading " + fileName);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);

                // The task receives the activity as its Context; it writes into that context's
                // files directory and shows the dialog from onPreExecute.
                final DownloadTask downloadTask = new DownloadTask(displayActivity, mProgressDialog, fileName);
                downloadTask.execute(url);
            }
        });

        // The cookie must be in place before the first request, because set4DCookie only affects
        // requests made after it.
        this.set4DCookie(this.urlToLoad);
        this.mainWebView.loadUrl(this.urlToLoad);

        return rootView;
    }

    /**
     * The WebView is resumed after the fragment and paused before it, so it never runs while the
     * fragment is paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        this.mainWebView.onResume();
    }

    @Override
    public void onPause()
    {
        this.mainWebView.onPause();
        super.onPause();
    }

    /**
     * Handles results of activities started for this fragment: the permission screen and the
     * viewer of a downloaded file. Every other request code goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // returning from the permission screen
            case DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY:
            {
                // The user may still have refused on the permission screen, so the permission is
                // checked again before the pending contact is added.
                if (PermissionActivity.hasWriteContactsPermission(getContext()))
                {
                    this.addContact();
                }
            }
            break;
            // returning from viewing a downloaded file
            case 45:
            {
                // Request code 45 matches the one used in DownloadTask.onPostExecute when a
                // downloaded file is opened. Once the viewer returns, every file in the
                // "downloads" folder is deleted.
                File sharedFilesDir = new File(this.getActivity().getFilesDir(), "downloads");
                String[] children = sharedFilesDir.list();
                for (String childName : children) {
                    new File(sharedFilesDir, childName).delete();
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //endregion

    //region JS Helper methods

    private boolean handleCustomActionsForUrl(String url)
    {
        boolean handled = true;

        if (url != null && url.startsWith("bratarel://scan"))
        {
            // The whole URL is kept so its "callback" parameter can be read once the scan result
            // arrives.
            this.scanRequestUrl = url;
            this.scanRequestedListener.onScanRequested();
        }
        else if (url != null && url.startsWith("bratarel://settopnavigationitems"))
        {
            try
            {
                // Cleared first, so a URL without "data=" or with data that fails to decode leaves
                // no stale navigation JSON behind.
                this.topItemsJSON = null;

                int index = url.indexOf("data=");
                if (index != -1)
                {
                    this.topItemsJSON = URLDecoder.decode(url.substring(index + "data=".length()), "UTF-8");
                    this.topTitle = null;

                    // The value is stored even when the fragment is hidden, so the activity can
                    // read it later through getTopItemsJSON; it is pushed to the activity only
                    // while the fragment is visible and its host is a DisplayActivity.
                    if (this.isVisible())
                    {
                        FragmentActivity displayActivity = DynamicFragment.this.getActivity();
                        if (displayActivity instanceof DisplayActivity)
                        {
                            ((DisplayActivity)displayActivity).parseAndShowTopNavigation(this.topItemsJSON);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error parsing URL", e);
            }
        }
        else if (url != null && url.startsWith("bratarel://settitle"))
        {
            try
            {
                int index = url.indexOf("title=");
                if (index != -1)
                {
                    String title = URLDecoder.decode(url.substring(index + "title=".length()), "UTF-8");

                    // An empty title is ignored and leaves both topTitle and topItemsJSON as they
                    // were.
                    if (title != null && title.length() > 0)
                    {
                        this.topItemsJSON = null;
                        this.topTitle = title;

                        if (this.isVisible())
                        {
                            FragmentActivity displayActivity = DynamicFragment.this.getActivity();
                            if (displayActivity instanceof DisplayActivity)
                            {
                                ((DisplayActivity)displayActivity).setTitle(this.topTitle, null);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error parsing URL", e);
            }
        }
        else if (url != null && url.startsWith("bratarel://actionsheet"))
        {
            try
            {
                int index = url.indexOf("data=");
                if (index != -1)
                {
                    String actionJSON = URLDecoder.decode(url.substring(index + "data=".length()), "UTF-8");
                    // The decoded data must be a JSON object with a string "t". Only "contact" is
                    // acted on, and it also needs an array "a" of command names and an object "l"
                    // with the contact layer. A missing key throws JSONException, which the catch
                    // below logs.
                    JSONObject action = new JSONObject(actionJSON);
                    String actionType = action.getString("t");
                    if (actionType != null)
                    {
                        if ("contact".equalsIgnoreCase(actionType))
                        {
                            JSONArray commands = action.getJSONArray("a");
                            ContactLayerInfo contactData = new ContactLayerInfo(action.getJSONObject("l"));
                            showActionSheet(commands, contactData);
                        }
                    }

                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error parsing URL", e);
            }
        }
        else
        {
            handled = false;
        }

        return handled;
    }

    /**
     * Builds a list dialog from the command names, in their order, and does nothing if the
     * commands are empty, the contact is null, or no command produces an entry. Phone numbers and
     * e-mail addresses appear as items themselves; map, address book and homepage appear as
     * string-resource labels, and a cancel label is always added last.
     */
    private void showActionSheet(JSONArray commands, final ContactLayerInfo contactData) throws JSONException
    {
        if (commands != null && commands.length() != 0 && contactData != null)
        {
            List<CharSequence> itemsArr = new ArrayList<>();
            List<ContactDetail> contactDetails = contactData.getContacts();
            // Both "maps" and "directions" lead to the same map entry; this flag keeps it from
            // appearing twice.
            boolean mapAdded = false;

            final CharSequence items[];

            // A "call" command adds every valid phone number, so several numbers give several
            // rows. Repeating a command adds its rows again, except for the map entry.
            for (int i = 0; i < commands.length(); i++)
            {
                String command = commands.getString(i);

                if ("call".equalsIgnoreCase(command) && contactDetails != null)
                {
                    for (ContactDetail detail : contactData.getContacts())
                    {
                        // detail types 2 and 1 hold phone numbers
                        if (detail.getType() == 2 || detail.getType() == 1)
                        {
                            String phoneNr = detail.getDetail();
                            if (phoneNr != null && isPhoneNrValid(phoneNr))
                            {
                                itemsArr.add(phoneNr);
                            }
                        }
                    }
                }
                else if ("mail".equalsIgnoreCase(command) && contactDetails != null)
                {
                    for (ContactDetail detail : contactData.getContacts())
                    {
                        // detail type 4 holds an e-mail address
                        if (detail.getType() == 4)
                        {
                            String emailAddress = detail.getDetail();
                            if (emailAddress != null && isValidEmail(emailAddress))
                            {
                                itemsArr.add(emailAddress);
                            }
                        }
                    }
                }
                else if (("maps".equalsIgnoreCase(command) || "directions".equalsIgnoreCase(command)) && mapAdded == false)
                {
                    itemsArr.add(getString(R.string.contact_button_show_on_map));
                    mapAdded = true;
                }
                else if ("addressbook".equalsIgnoreCase(command))
                {
                    itemsArr.add(getString(R.string.contact_button_add_to_addressbook));
                }
                else if ("homepage".equalsIgnoreCase(command))
                {
                    boolean foundWebsite = false;
                    for (ContactDetail detail : contactData.getContacts())
                    {
                        // detail type 5 holds a website
                        if (detail.getType() == 5)
                        {
                            foundWebsite = true;
                            break;
                        }
                    }

                    if (foundWebsite == true)
                    {
                        itemsArr.add(getString(R.string.contact_button_homepage));
                    }
                }
            }

            // With no entries from any command, no dialog is shown at all, not even one with only
            // cancel.
            if (itemsArr.size() != 0)
            {
                itemsArr.add(getString(R.string.action_cancel));

                // items is final so the click handler can read the labels it was built from.
                items = new CharSequence[itemsArr.size()];
                itemsArr.toArray(items);

                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // The tapped row is identified by its text. Fixed labels are checked
                        // first, then the phone pattern, then the e-mail pattern. The cancel label
                        // matches none of them, so tapping it does nothing beyond the dialog
                        // closing itself.
                        if (items.length > item)
                        {
                            // Before addContact runs, the contact is stored in pendingContactData
                            // so that it survives a detour through a permission request.
                            if (getString(R.string.contact_button_add_to_addressbook).equalsIgnoreCase(items[item].toString()))
                            {
                                DynamicFragment.this.pendingContactData = contactData;
                                DynamicFragment.this.addContact();
                            }
                            else if (getString(R.string.contact_button_show_on_map).equalsIgnoreCase(items[item].toString()))
                            {
                                // getMapsQuery is parsed straight into a VIEW intent URI; an empty
                                // or null query does nothing.
                                String query = contactData.getMapsQuery();
                                if (query != null && query.length() > 0)
                                {
                                    Uri uriUrl = Uri.parse(query);

                                    Intent launchExternal = new Intent(Intent.ACTION_VIEW, uriUrl);
                                    DynamicFragment.this.startActivity(launchExternal);
                                }
                            }
                            else if (getString(R.string.contact_button_homepage).equalsIgnoreCase(items[item].toString()))
                            {
                                String query = null;
                                for (ContactDetail detail : contactData.getContacts())
                                {
                                    if (detail.getType() == 5)
                                    {
                                        query = detail.getDetail();
                                        break;
                                    }
                                }

                                if (query != null && query.length() > 0)
                                {
                                    if (query.startsWith("http") == false)
                                    {
                                        query = "http://" + query;

                                    }
                                    Uri uriUrl = Uri.parse(query);

                                    Intent launchExternal = new Intent(Intent.ACTION_VIEW, uriUrl);
                                    DynamicFragment.this.startActivity(launchExternal);
                                }
                            }
                            else if (isPhoneNrValid(items[item].toString()))
                            {
                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // user still places the call.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + items[item].toString()));
                                DynamicFragment.this.startActivity(callIntent);
                            }
                            else if (isValidEmail(items[item].toString()))
                            {
                                // The "message/rfc822" type limits the chooser to mail apps, and
                                // the address is passed as a one-element EXTRA_EMAIL array.
                                Intent email = new Intent(android.content.Intent.ACTION_SEND);
                                email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{items[item].toString()});
                                email.setType("message/rfc822");
                                DynamicFragment.this.startActivity(Intent.createChooser(email, getString(R.string.choose_email_client)));
                            }
                        }
                    }
                });

                AlertDialog alert = builder.create();
                // The dialog's list only exists once the dialog is shown, so its adapter is
                // swapped here. The wrapper passes every call to the original adapter and only
                // restyles rows in getView.
                alert.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {

                        ListView listView = ((AlertDialog) dialog).getListView();
                        final ListAdapter originalAdapter = listView.getAdapter();

                        listView.setAdapter(new ListAdapter()
                        {
                            @Override
                            public int getCount()
                            {
                                return originalAdapter.getCount();
                            }

                            @Override
                            public Object getItem(int i)
                            {
                                return originalAdapter.getItem(i);
                            }

                            @Override
                            public long getItemId(int i)
                            {
                                return originalAdapter.getItemId(i);
                            }

                            @Override
                            public int getItemViewType(int i)
                            {
                                return originalAdapter.getItemViewType(i);
                            }

                            @Override
                            public View getView(int i, View view, ViewGroup viewGroup)
                            {
                                // Each row from the original adapter is assumed to be a TextView;
                                // it gets the tint colour, the custom font at 18 sp (or 16 without
                                // it) and centred text.
                                View superView = originalAdapter.getView(i, view, viewGroup);
                                TextView textView = ((TextView) superView);
                                textView.setTextColor(getResources().getColor(R.color.tint_color));

                                final Typeface titleFont = Print4DManager.getCustomRegularTypeface();
                                if (titleFont != null)
                                {
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                                    textView.setTypeface(titleFont);
                                }
                                else
                                {
                                    textView.setTextSize(16.0f);
                                }

                                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                return superView;
                            }

                            @Override
                            public int getViewTypeCount()
                            {
                                return originalAdapter.getViewTypeCount();
                            }

                            @Override
                            public boolean hasStableIds()
                            {
                                return originalAdapter.hasStableIds();
                            }

                            @Override
                            public boolean isEmpty()
                            {
                                return originalAdapter.isEmpty();
                            }

                            @Override
                            public void registerDataSetObserver(DataSetObserver dataSetObserver)
                            {
                                originalAdapter.registerDataSetObserver(dataSetObserver);
                            }

                            @Override
                            public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
                            {
                                originalAdapter.unregisterDataSetObserver(dataSetObserver);
                            }

                            @Override
                            public boolean areAllItemsEnabled()
                            {
                                return originalAdapter.areAllItemsEnabled();
                            }

                            @Override
                            public boolean isEnabled(int i)
                            {
                                return originalAdapter.isEnabled(i);
                            }
                        });
                    }
                });

                alert.show();
            }
        }
    }

    /**
     * The contact waiting to be added. It is cleared only after a successful add, so a failed add
     * or a denied permission leaves it in place for a later retry.
     */
    private ContactLayerInfo pendingContactData;

    /**
     * Adds pendingContactData if WRITE_CONTACTS is granted and shows a success or error toast.
     * Without the permission it asks for it, and onRequestPermissionsResult calls back here when
     * the answer arrives.
     */
    private void addContact()
    {
        if (this.pendingContactData != null)
        {
            if (PermissionActivity.hasWriteContactsPermission(getContext()))
            {
                String errorMessage = Print4DManager.addContact(this.pendingContactData);
                if (errorMessage == null)
                {
                    Toast.makeText(this.getActivity(), getString(R.string.contact_added_text), Toast.LENGTH_SHORT).show();

                    // Cleared only on success; after an error the same contact can be retried.
                    this.pendingContactData = null;
                }
                else
                {
                    Toast.makeText(this.getActivity(), getString(R.string.contact_not_added_text) + ": " + errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // The result arrives in onRequestPermissionsResult under
                // REQUEST_CODE_WRITE_CONTACTS_PERMISSION.
                requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, PermissionActivity.REQUEST_CODE_WRITE_CONTACTS_PERMISSION);
            }
        }
    }

    /**
     * If the permission was granted, the pending contact is added. Otherwise PermissionActivity is
     * opened, and its result goes back through onActivityResult, which checks the permission once
     * more before calling addContact.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PermissionActivity.REQUEST_CODE_WRITE_CONTACTS_PERMISSION:
            {
                if (PermissionActivity.hasWriteContactsPermission(getContext()))
                {
                    this.addContact();
                }
                else
                {
                    PermissionActivity.startInstance(this, Manifest.permission.WRITE_CONTACTS, DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Uses the platform e-mail pattern after trimming; null gives false.
     */
    private boolean isValidEmail(String target)
    {
        return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target.trim()).matches();
    }

    /**
     * Slashes are removed before the platform phone pattern is applied, so "030/123456" is tested
     * as "030123456"; null gives false.
     */
    private boolean isPhoneNrValid(String target)
    {
        if (target == null)
        {
            return false;
        }
        else
        {
            String removeSlash = target.replace("/", "");
            return Patterns.PHONE.matcher(removeSlash.trim()).matches();
        }
    }

    //endregion

    //region file chooser

    private ValueCallback<Uri> mUploadMessage;

    /**
     * Passes the picked URI, or null for a cancelled pick, to the WebView once, then drops the
     * callback so a later result cannot reach an earlier request. Without a pending callback the
     * result is ignored.
     */
    @Override
    public void handleFileChooserResult(Uri result)
    {
        if (mUploadMessage != null)
            mUploadMessage.onReceiveValue(result);

        mUploadMessage = null;
    }

    //endregion

    //region Scanner

    @Override
    public void handleScannerResult(String assetId)
    {
        // Runs only when there is both a scanned value and a stored scan request. Each "callback"
        // parameter of that request is run as JavaScript, with every "_{assetId}_" replaced by the
        // escaped value in single quotes.
        if (assetId != null && this.scanRequestUrl != null)
        {
            // escape the scanned value so it stays inside the JS string literal
            String escapedAssetId = escapeJsStringContent(assetId);
            // UrlQuerySanitizer returns the parameter values already decoded. Example:
            // "callback=onScan(_{assetId}_)" with asset "A1" runs "javascript:onScan('A1')".
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(this.scanRequestUrl);
            List<UrlQuerySanitizer.ParameterValuePair> params = sanitizer.getParameterList();
            for (UrlQuerySanitizer.ParameterValuePair pair : params)
            {
                if ("callback".equalsIgnoreCase(pair.mParameter))
                {
                    String callback = "javascript:" + pair.mValue.replace("_{assetId}_", "'" + escapedAssetId + "'");
                    this.mainWebView.loadUrl(callback);
                }
            }
        }
    }

    private static String escapeJsStringContent(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.')
            {
                sb.append(c);
            }
            else
            {
                // A Java char is 16 bits, so the hex has at most four digits; the substring pads
                // it with zeros, e.g. "20" becomes "0020".
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            }
        }
        return sb.toString();
    }

    //endregion

    //region cookie & selector methods

    private void set4DCookie(String url)
    {
        // Sets the Print4DManager session cookie in the WebView cookie store, but only for URLs
        // whose host part begins with the cookie's domain. A null URL does nothing.
        if (url != null)
        {
            String tmpUrl = url;
            if (tmpUrl.startsWith("http://"))
                tmpUrl = tmpUrl.substring(7);
            else if (tmpUrl.startsWith("https://"))
                tmpUrl = tmpUrl.substring(8);

            // createInstance must run before CookieSyncManager.getInstance is used for sync below.
            CookieSyncManager.createInstance(this.getActivity());
            CookieManager cookieManager = CookieManager.getInstance();

            if (Print4DManager.getCookie() != null && tmpUrl.startsWith(Print4DManager.getCookie().getDomain()))
            {
                // Produces "name=value; domain=d", and the cookie is stored under the domain
                // itself rather than under the full URL.
                String cookieString = Print4DManager.getCookie().getName() + "=" + Print4DManager.getCookie().getValue() + "; domain=" + Print4DManager.getCookie().getDomain();

                cookieManager.setCookie(Print4DManager.getCookie().getDomain(), cookieString);
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * Returns false, and passes the ids to the activity, when the URL has a "layerid" or "assetid"
     * query parameter (names compared without case). Any other URL may be loaded in the WebView.
     */
    private boolean shouldLoadUrl(String url)
    {
        boolean load = true;

        String paramLayerId = null;
        String paramAssetId = null;

        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
        List<UrlQuerySanitizer.ParameterValuePair> params = sanitizer.getParameterList();

        // If a parameter appears more than once, the last value wins.
        for (UrlQuerySanitizer.ParameterValuePair pair : params)
        {
            if ("layerid".equalsIgnoreCase(pair.mParameter))
            {
                paramLayerId = pair.mValue;
            }

            if ("assetid".equalsIgnoreCase(pair.mParameter))
            {
                paramAssetId = pair.mValue;
            }
        }

        // Either id may be null here; the listener receives whatever was found. Example:
        // "...?assetid=7" calls onTileSelected(null, "7").
        if (paramLayerId != null || paramAssetId != null)
        {
            load = false;
            this.tileSelectedListener.onTileSelected(paramLayerId, paramAssetId);
        }

        return load;
    }

    public class VierDJavaScriptInterface
    {
        VierDJavaScriptInterface()
        {
        }

        @JavascriptInterface
        public void execute(final String url)
        {
            // called on a background thread of the WebView; the actions touch the screen
            DynamicFragment.this.mainWebView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DynamicFragment.this.handleCustomActionsForUrl(url);
                }
            });
        }
    }

    //endregion

    //region Async Download Task

    private class DownloadTask extends AsyncTask<String, Integer, String>
    {

        /**
         * The activity that started the download; it supplies the files directory, the power
         * service and toasts.
         */
        private Context context;
        /**
         * Acquired in onPreExecute and released in onPostExecute or onCancelled, whichever ends
         * the task.
         */
        private PowerManager.WakeLock mWakeLock;
        private ProgressDialog mProgressDialog;
        private String fileName;

        /**
         * Both the Cancel button and cancelling the dialog (back key or touch outside, as
         * setCancelable(true) allows) cancel the task with interruption.
         */
        public DownloadTask(Context context, ProgressDialog progressDialog, String fileName)
        {
            this.context = context;
            this.mProgressDialog = progressDialog;
            this.fileName = fileName;

            this.mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    DownloadTask.this.cancel(true);
                }
            });

            this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    DownloadTask.this.cancel(true);
                }
            });
        }

        /**
         * Fetches the URL into files/downloads/fileName. Returns null on success and a short error
         * text for a non-200 status or an exception. Streams and the connection are closed in
         * every case.
         */
        @Override
        protected String doInBackground(String... sUrl)
        {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try
            {
                // Only the first URL is used; the task is always started with exactly one.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // The folder is created when missing; an existing file with the same name is
                // overwritten.
                File sharedFilesDir = new File(context.getFilesDir(), "downloads");
                if (!sharedFilesDir.exists())
                    sharedFilesDir.mkdirs();

                output = new FileOutputStream(sharedFilesDir + "/" + this.fileName);

                // Progress is a percentage of the reported length, computed in long to avoid
                // overflow: 2048 of 8192 bytes gives 25. With a length of -1 or 0 no progress is
                // published.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // allow canceling from the progress dialog
                    if (isCancelled())
                    {
                        input.close();
                        return null;
                    }
                    // Cancellation is checked once per 4 KB chunk; a cancelled task returns null,
                    // and then onCancelled runs instead of onPostExecute.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            }
            catch (Exception e)
            {
                // Any failure, including a bad URL or a failed write, becomes the returned
                // message, which onPostExecute reports as an error.
                return e.toString();
            }
            finally
            {
                // Output is closed before input; an IOException from either close is ignored so
                // that the connection is still disconnected.
                try
                {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                }
                catch (IOException ignored)
                {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Besides releasing the wake lock, deletes the partly written file so that a cancelled
         * download leaves nothing behind.
         */
        @Override
        protected void onCancelled()
        {
            // onPostExecute is not called after a cancel, so the lock is released here
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();

            File sharedFilesDir = new File(context.getFilesDir(), "downloads");
            File sharedAttachment = new File(sharedFilesDir, this.fileName);
            if (sharedAttachment!=null & sharedAttachment.exists())
                sharedAttachment.delete();
        }

        /**
         * Runs on the UI thread before doInBackground, so the wake lock is held and the dialog is
         * visible for the whole download.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        /**
         * The first progress update switches the dialog from spinning to a 0–100 bar.
         */
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        /**
         * A non-null result means failure and only shows a toast. On success the file is opened
         * through the FileProvider authority from resources, with read permission granted to the
         * viewer.
         */
        @Override
        protected void onPostExecute(String result)
        {
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null)
                Toast.makeText(context, "Download error.", Toast.LENGTH_LONG).show();
            else
            {
                try
                {
                    File sharedFilesDir = new File(context.getFilesDir(), "downloads");
                    File sharedAttachment = new File(sharedFilesDir, this.fileName);

                    if(!sharedAttachment.exists()){
                        Log.e(TAG, "NO FILE EXISTS");
                    }

                    // The URI comes from the configured FileProvider authority, so the "downloads"
                    // folder has to be covered by that provider's paths or getUriForFile throws,
                    // which the catch below logs.
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            getString(R.string.fileprovider_authorities),
                            sharedAttachment);

                    Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Started on the activity with request code 45, the code onActivityResult uses
                    // to clear the downloads folder.
                    DynamicFragment.this.getActivity().startActivityForResult(intent, 45);

                }
                catch(Exception e)
                {
                    Log.e(TAG, "Error opening attachment", e);
                }
            }
        }
    }

    //endregion

    //region getter

    public String getTopTitle()
    {
        // Last title set by a settitle action, or null after a settopnavigationitems action with
        // data.
        return this.topTitle;
    }

    /**
     * Decoded JSON from the last settopnavigationitems action, or null if none arrived, it had no
     * data, or a later settitle replaced it.
     */
    public String getTopItemsJSON()
    {
        return this.topItemsJSON;
    }

    //endregion
}
