/*
 * Holds the app-wide state behind static methods: settings read from an asset properties file, a
 * backend session made of a cookie and a user id, an in-memory bitmap cache, cached typefaces, and
 * push registration data kept in shared preferences. init must run first, because most members
 * read the stored application context or the settings. Every request except the login first passes
 * ensureLoggedIn. That method logs in with the device id, under a lock, whenever no cookie is
 * held. send then builds the request against the backend_url setting, and readResponse turns a 2xx
 * answer into text. Blocking methods are meant for worker threads. displayImage, startApp and
 * setGCMRegId hand their work to a shared pool of four threads; displayImage posts its result back
 * to the main thread, and startApp answers with a broadcast.
 */
package com.bratarel.print4d.android;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Settings;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.ContactDetail;
import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.data.SearchResponse;
import com.bratarel.print4d.android.util.GCMRegistrationData;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Central access point of the app: settings from assets/application.properties, the backend
 * session and its requests, images, typefaces, contacts and the GCM registration data.
 * {@link #init(Context)} must run before any other member is used.
 */
public final class Print4DManager {

    private static final String TAG = Print4DManager.class.getSimpleName();
    /**
     * Name of the private shared preferences file that holds the push registration data and the
     * fallback device id.
     */
    private static final String PREFERENCES = "print4d";
    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    /**
     * Connect and read timeout in milliseconds, so 15 seconds each, for backend requests and image
     * downloads.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Values of gcmRegistrationState, which init sets to 0; only setGCMRegisteringState and
     * setGCMRegId change it afterwards.
     */
    public static final int GCM_STATE_REGISTERING = 4;
    public static final int GCM_STATE_REGISTERED = 5;

    /**
     * Shared by image downloads, startApp and the push registration, so at most four of these jobs
     * run at once and the rest wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    /**
     * Guards the check-and-login in ensureLoggedIn, so parallel requests on the pool log in once;
     * the others wait and then reuse the new cookie.
     */
    private static final Object LOGIN_LOCK = new Object();
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();
    /**
     * Bounded by bitmap bytes, not by entry count, because sizeOf returns each bitmap's byte
     * count. With a 256 MB heap limit the cache holds up to 32 MB, and the least recently used
     * bitmaps are dropped beyond that.
     */
    private static final LruCache<String, Bitmap> IMAGE_CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String pKey, Bitmap pBitmap) {
            return pBitmap.getByteCount();
        }
    };

    /**
     * Application context, so the static field holds no activity; null until init runs.
     */
    private static Context context;
    private static Properties settings;
    /**
     * Session state written by worker threads and read from any thread; volatile makes a new value
     * visible at once. A non-null cookie is what marks an existing session.
     */
    private static volatile HttpCookie cookie;
    private static volatile String userid;
    /**
     * Selected asset of the channel loaded last; startApp compares the start asset with it.
     */
    private static volatile String lastAssetId;
    private static volatile int gcmRegistrationState;
    /**
     * Number of resumed screens, counted up in onResume and down in onPause of BaseActivity; only
     * printMemoryInfo reads it.
     */
    private static int activeActivities;

    private Print4DManager() {
    }

    /**
     * Keeps the application context and reads the settings. Runs once per process, from
     * {@link Print4DApplication#onCreate()}, and starts without a session.
     */
    public static void init(Context pContext) {
        context = pContext.getApplicationContext();
        settings = new Properties();
        // When the file is missing or unreadable, settings stays an empty Properties object, so
        // every setting getter returns null.
        try {
            InputStream in = context.getAssets().open("application.properties");
            settings.load(in);
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "application.properties not readable", e);
        }
        // Resets the session, the push state and the image cache, so init always leaves the same
        // starting state.
        cookie = null;
        userid = null;
        lastAssetId = null;
        gcmRegistrationState = 0;
        IMAGE_CACHE.evictAll();
    }

    public static Context getContext() {
        return context;
    }

    private static String getSetting(String pKey) {
        // Blank values count as missing: " abc " becomes "abc", "   " becomes null, and every key
        // reads as null before init.
        String value = settings == null ? null : settings.getProperty(pKey);
        return (value == null || value.trim().length() == 0) ? null : value.trim();
    }

    public static String getStartAssetId() {
        return getSetting("start_asset_id");
    }

    public static String getFallbackAssetId() {
        return getSetting("fallback_asset_id");
    }

    public static String getGCMSenderId() {
        return getSetting("gcm_sender_id");
    }

    public static boolean isUseGCMTestServer() {
        // parseBoolean ignores case and reads null as false, so a missing key gives false and
        // "TRUE" gives true.
        return Boolean.parseBoolean(getSetting("gcm_use_test_server"));
    }

    public static String getGCMTestServerUrl() {
        return getSetting("gcm_test_server_url");
    }

    public static String getYoutubeDeveloperKey() {
        return getSetting("youtube_developer_key");
    }

    /**
     * The locale for the fixed backend date format, so digits parse the same on every device.
     */
    public static Locale getLocale() {
        return Locale.US;
    }

    public static String getDeviceOs() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives false when there is no connectivity service or no active network, and also when
        // the network is not yet connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    //region typefaces

    public static Typeface getCustomRegularTypeface() {
        return getTypeface("fonts/DINRoundPro.ttf");
    }

    public static Typeface getCustomBoldTypeface() {
        return getTypeface("fonts/DINRoundPro-Bold.ttf");
    }

    public static Typeface getLatoBoldTypeface() {
        return getTypeface("fonts/Lato-Bold.ttf");
    }

    /**
     * A missing font file is remembered as null, so it is looked up once only.
     */
    private static Typeface getTypeface(String pPath) {
        // The map is a plain HashMap used from whichever thread asks, so every read and write
        // happens under its lock.
        synchronized (TYPEFACES) {
            // containsKey, not a null check on get, is what tells a remembered missing font from a
            // path never tried.
            if (!TYPEFACES.containsKey(pPath)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), pPath);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Font not available: " + pPath);
                }
                TYPEFACES.put(pPath, typeface);
            }
            return TYPEFACES.get(pPath);
        }
    }

    //endregion

    //region images and memory

    /**
     * Shows the placeholder at once, then the image of the URL, loaded off the UI thread and kept
     * in memory until {@link #clearImageCache()}. Keys that are no http(s) URL keep the
     * placeholder. The view remembers its latest key, so a recycled row never gets an old image.
     */
    public static void displayImage(final String pUrl, final ImageView pImageView, int pPlaceholderResId) {
        // The tag is set before anything else, so a later call on the same view replaces the key
        // that pending downloads compare against.
        pImageView.setTag(pUrl);
        // A null URL skips the cache lookup, since LruCache does not accept null keys.
        Bitmap cached = pUrl == null ? null : IMAGE_CACHE.get(pUrl);
        if (cached != null) {
            pImageView.setImageBitmap(cached);
            return;
        }
        pImageView.setImageResource(pPlaceholderResId);
        // A null or non-http key, such as a local path, keeps the placeholder and starts no
        // download.
        if (pUrl == null || !(pUrl.startsWith("http://") || pUrl.startsWith("https://"))) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmapFromURL(pUrl);
                // A failed download caches nothing, so the placeholder stays and the next call for
                // this URL tries again.
                if (bitmap != null) {
                    // Cached even when the view has moved on, so a view that asks for this URL
                    // again gets it at once.
                    IMAGE_CACHE.put(pUrl, bitmap);
                    // Views may only be touched on the main thread, so the bitmap is posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // If the view was rebound to another URL in the meantime, its tag
                            // differs and this image is not shown in it.
                            if (pUrl.equals(pImageView.getTag())) {
                                pImageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    public static void clearImageCache() {
        IMAGE_CACHE.evictAll();
    }

    /**
     * Blocking download, for worker threads. Returns null on any failure.
     */
    public static Bitmap getBitmapFromURL(String pUrl) {
        try {
            // Any failure ends in the catch, including a URL that cannot be opened, a timeout, or
            // a 4xx or 5xx status that makes getInputStream throw.
            HttpURLConnection connection = (HttpURLConnection) new URL(pUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            InputStream in = connection.getInputStream();
            // decodeStream returns null for data that is not a decodable image, and that null is
            // passed on to the caller.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Image not loaded: " + pUrl, e);
            return null;
        }
    }

    public static void printMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free memory, set against the heap limit; both are divided by
        // 1024 to show kilobytes.
        Log.d(TAG, "Memory used: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " kB of "
                + runtime.maxMemory() / 1024 + " kB, screens in foreground: " + activeActivities);
    }

    public static void registerActivity() {
        activeActivities++;
    }

    public static void unregisterActivity() {
        // Stays at zero when pauses outnumber resumes, so the count never goes negative.
        if (activeActivities > 0) {
            activeActivities--;
        }
    }

    //endregion

    //region contacts

    /**
     * Writes the contact to the address book.
     * @return null on success, else the error text
     */
    public static String addContact(ContactLayerInfo pContact) {
        // The raw contact insert must be the first operation, because every data row from
        // newContactData refers back to index 0 for its raw contact id.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Null account type and name make a local contact that belongs to no sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // The name row is always written, even when both name parts are null.
        ops.add(newContactData(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, pContact.getFirstName())
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, pContact.getLastName())
                .build());
        // Organization and address rows are added only when at least one of their fields is set,
        // so a contact without them gets no blank rows.
        if (pContact.getCompany() != null || pContact.getPosition() != null) {
            ops.add(newContactData(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, pContact.getCompany())
                    .withValue(CommonDataKinds.Organization.TITLE, pContact.getPosition())
                    .withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }
        if (pContact.getStreet() != null || pContact.getPostCode() != null || pContact.getCity() != null || pContact.getCountry() != null) {
            ops.add(newContactData(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.STREET, pContact.getStreet())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, pContact.getPostCode())
                    .withValue(CommonDataKinds.StructuredPostal.CITY, pContact.getCity())
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY, pContact.getCountry())
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK)
                    .build());
        }
        if (pContact.getContacts() != null) {
            // Detail types: 1 phone, 2 mobile, 4 e-mail, 5 website.
            for (ContactDetail detail : pContact.getContacts()) {
                // Null or empty details are skipped, and types other than 1, 2, 4 and 5 add
                // nothing.
                if (detail.getDetail() == null || detail.getDetail().length() == 0) {
                    continue;
                }
                if (detail.getType() == 1 || detail.getType() == 2) {
                    // Both phone types share one row kind: type 2 is stored as mobile, type 1 as a
                    // work number.
                    ops.add(newContactData(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Phone.NUMBER, detail.getDetail())
                            .withValue(CommonDataKinds.Phone.TYPE, detail.getType() == 2 ? CommonDataKinds.Phone.TYPE_MOBILE : CommonDataKinds.Phone.TYPE_WORK)
                            .build());
                } else if (detail.getType() == 4) {
                    ops.add(newContactData(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Email.ADDRESS, detail.getDetail())
                            .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK)
                            .build());
                } else if (detail.getType() == 5) {
                    ops.add(newContactData(CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Website.URL, detail.getDetail())
                            .withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_WORK)
                            .build());
                }
            }
        }
        try {
            // The whole list goes to the contacts provider in a single applyBatch call.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Contact not added", e);
            // Some exceptions have no message, so toString gives the caller at least the exception
            // class.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    private static ContentProviderOperation.Builder newContactData(String pMimeType) {
        // withValueBackReference fills RAW_CONTACT_ID with the id returned by operation 0 of the
        // same batch, so this builder only works in a batch that starts with the raw contact
        // insert.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, pMimeType);
    }

    //endregion

    //region GCM

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static GCMRegistrationData getGCMRegData() {
        SharedPreferences prefs = getPreferences();
        // When nothing is stored, the defaults are a null id, a null version and serverReg 0,
        // which setGCMRegId treats as not sent.
        return new GCMRegistrationData(prefs.getString("gcm_reg_id", null), prefs.getString("gcm_app_version", null), prefs.getInt("gcm_server_reg", 0));
    }

    private static void saveGCMRegData(GCMRegistrationData pData) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // following getGCMRegData already sees the new values.
        getPreferences().edit()
                .putString("gcm_reg_id", pData.getRegistrationId())
                .putString("gcm_app_version", pData.getAppVersion())
                .putInt("gcm_server_reg", pData.getServerReg())
                .apply();
    }

    /**
     * Marks a registration as running; GCMService retries a failed one only in this state.
     */
    public static void setGCMRegisteringState() {
        gcmRegistrationState = GCM_STATE_REGISTERING;
    }

    public static int getGCMRegistrationState() {
        return gcmRegistrationState;
    }

    /**
     * Keeps the registration id with the app version and sends it to the backend off the UI
     * thread, unless the backend already took this id for this version (serverReg 1).
     */
    public static void setGCMRegId(final String pRegId) {
        // Set before anything else, so a failed version lookup or a failed send does not leave the
        // state at registering.
        gcmRegistrationState = GCM_STATE_REGISTERED;
        String appVersion = null;
        try {
            // versionName ties the stored id to the app version; if the lookup fails it stays null
            // and is compared as null.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        GCMRegistrationData saved = getGCMRegData();
        // pRegId must be non-null. Example: the saved data is id X, version 1.2 and serverReg 1.
        // The same id and version keep serverReg 1 and return below, while version 1.3 or a new id
        // resets serverReg to 0 and sends again.
        boolean sameAsSaved = pRegId.equals(saved.getRegistrationId())
                && (appVersion == null ? saved.getAppVersion() == null : appVersion.equals(saved.getAppVersion()));
        final GCMRegistrationData data = new GCMRegistrationData(pRegId, appVersion, sameAsSaved ? saved.getServerReg() : 0);
        // Saved with serverReg 0 before the send, so an interrupted send is retried on the next
        // call.
        saveGCMRegData(data);
        if (data.getServerReg() == 1) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("registrationId", pRegId);
                    body.put("os", "android");
                    // postServerResult returns null when the backend refuses, and throws when it
                    // cannot be reached or no session exists. Only a non-null answer marks the id
                    // as sent.
                    if (postServerResult("me/push", body, false) != null) {
                        saveGCMRegData(new GCMRegistrationData(pRegId, data.getAppVersion(), 1));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Push registration not sent", e);
                }
            }
        });
    }

    //endregion

    //region backend

    public static String getUserid() {
        return userid;
    }

    public static HttpCookie getCookie() {
        return cookie;
    }

    /**
     * Logs in off the UI thread, then broadcasts "change mainasset" with the start asset, or
     * "same asset" when that asset is the one shown last; "login failed" when the login fails.
     */
    public static void startApp() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                if (ensureLoggedIn()) {
                    String startAssetId = getStartAssetId();
                    // equalsIgnoreCase with a null lastAssetId gives false, so the first start
                    // broadcasts "change mainasset". A missing start asset gives the same, with a
                    // null assetId extra.
                    intent = new Intent(startAssetId != null && startAssetId.equalsIgnoreCase(lastAssetId) ? "same asset" : "change mainasset");
                    intent.putExtra("assetId", startAssetId);
                } else {
                    intent = new Intent("login failed");
                    intent.putExtra("login failed", "Login failed");
                }
                // The result travels as a broadcast because this code runs on a worker thread with
                // no screen to call back.
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Drops the session, so the next request logs in again.
     */
    public static void sleep() {
        // Only the fields are cleared; nothing is sent to the backend, and the next ensureLoggedIn
        // logs in again with the same device id.
        cookie = null;
        userid = null;
    }

    /**
     * Blocking login with the device id; does nothing while a session exists.
     * @return true when a session exists afterwards
     */
    private static boolean ensureLoggedIn() {
        synchronized (LOGIN_LOCK) {
            // Short-circuit: logIn runs only when no cookie is held, and its result becomes the
            // answer.
            return cookie != null || logIn();
        }
    }

    private static boolean logIn() {
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", getDeviceId());
            body.put("os", "android");
            body.put("osVersion", getDeviceOs());
            // logIn calls send directly. No cookie header is added, because logIn is only reached
            // while the cookie is null.
            HttpURLConnection connection = send("POST", "login", JSON_TYPE, body.toString().getBytes("UTF-8"));
            // The header is read before readResponse, which disconnects the connection in its
            // finally block.
            String setCookie = connection.getHeaderField("Set-Cookie");
            String response = readResponse(connection);
            if (response != null && setCookie != null) {
                // Only the first cookie of the header is kept. A cookie without its own domain
                // gets the host of backend_url.
                HttpCookie sessionCookie = HttpCookie.parse(setCookie).get(0);
                if (sessionCookie.getDomain() == null) {
                    sessionCookie.setDomain(new URL(getSetting("backend_url")).getHost());
                }
                // userid is set before the cookie, and the cookie marks the session, so no one
                // sees a session without its user id. A response without userId throws here and
                // leaves the cookie unset.
                userid = new JSONObject(response).getString("userId");
                cookie = sessionCookie;
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Login failed", e);
        }
        return false;
    }

    private static String getDeviceId() {
        // ANDROID_ID is used when present. Otherwise a random UUID is made once and kept in the
        // preferences, so later logins send the same id.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.length() == 0) {
            SharedPreferences prefs = getPreferences();
            deviceId = prefs.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", deviceId).apply();
            }
        }
        return deviceId;
    }

    /**
     * Opens a request to the backend path with the session cookie and sends the body, if any.
     */
    private static HttpURLConnection send(String pMethod, String pPath, String pContentType, byte[] pBody) throws IOException {
        // The path is appended with no separator, so backend_url must end with a slash for a path
        // such as "login" to form its own segment.
        HttpURLConnection connection = (HttpURLConnection) new URL(getSetting("backend_url") + pPath).openConnection();
        connection.setRequestMethod(pMethod);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // The cookie is read once into a local, so a parallel sleep() cannot null it between the
        // check and the use.
        HttpCookie session = cookie;
        if (session != null) {
            // Only name=value is sent; the cookie's other attributes stay on the client.
            connection.setRequestProperty("Cookie", session.getName() + "=" + session.getValue());
        }
        if (pBody != null) {
            // setDoOutput must come before getOutputStream. Writing the body here starts the
            // request, and Content-Type is set only when a body exists.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", pContentType);
            OutputStream out = connection.getOutputStream();
            out.write(pBody);
            out.close();
        }
        return connection;
    }

    /**
     * @return the response body, or null for a status other than 2xx
     */
    private static String readResponse(HttpURLConnection pConnection) throws IOException {
        try {
            // getResponseCode sends the request if it has not gone yet and waits for the status
            // line.
            int status = pConnection.getResponseCode();
            // Example: 204 returns an empty string, while 401 or 500 return null after the method
            // and URL are logged.
            if (status < 200 || status > 299) {
                Log.w(TAG, pConnection.getRequestMethod() + " " + pConnection.getURL() + " answered " + status);
                return null;
            }
            InputStream in = pConnection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Disconnects on every path, including the null return and a failed read.
            pConnection.disconnect();
        }
    }

    /**
     * Blocking GET with the session (logging in first if needed); null on any failure.
     */
    private static String get(String pPath) {
        try {
            // Returns null when the login fails, when the status is not 2xx, or when the
            // connection fails.
            return ensureLoggedIn() ? readResponse(send("GET", pPath, null, null)) : null;
        } catch (IOException e) {
            Log.e(TAG, "GET " + pPath + " failed", e);
            return null;
        }
    }

    public static ChannelInfo loadChannelForAssetId(String pAssetId) {
        // The id is percent-encoded as one path segment, so a slash or space in an id cannot
        // change the path.
        return loadChannel("channels/asset/" + encode(pAssetId));
    }

    public static ChannelInfo loadChannelForReferenceId(String pReferenceId) {
        return loadChannel("channels/reference/" + encode(pReferenceId));
    }

    /**
     * Parses the channel and brings the local bookmark of its selected asset in line with it.
     */
    private static ChannelInfo loadChannel(String pPath) {
        String response = get(pPath);
        if (response == null) {
            return null;
        }
        try {
            ChannelInfo channel = new ChannelInfo(new JSONObject(response));
            // Only a channel with a selected asset goes to the bookmark manager and updates
            // lastAssetId; other channels are returned as parsed.
            if (channel.getSelectedAsset() != null) {
                ManagerProvider.getBookmarkManager().syncBookmarkLocally(channel);
                lastAssetId = channel.getSelectedAssetId();
            }
            return channel;
        } catch (Exception e) {
            Log.e(TAG, "Channel not readable", e);
            return null;
        }
    }

    public static SearchResponse searchWithQuery(String pQuery) {
        // Example: the query red car becomes search?q=red%20car.
        String response = get("search?q=" + encode(pQuery));
        try {
            return response == null ? null : new SearchResponse(new JSONObject(response));
        } catch (Exception e) {
            Log.e(TAG, "Search result not readable", e);
            return null;
        }
    }

    /**
     * Blocking POST of the data as JSON, or with pDelete an HTTP DELETE with the data as query
     * parameters.
     * @return the response body, or null when the backend refused the request
     * @throws IOException when the backend cannot be reached
     */
    public static String postServerResult(String pPath, JSONObject pData, boolean pDelete) throws IOException {
        // Unlike get, a failed login throws here instead of returning null, so callers can tell a
        // missing connection from a refusal.
        if (!ensureLoggedIn()) {
            throw new IOException("Not logged in");
        }
        // A DELETE carries no body; every field of pData becomes a query parameter.
        if (pDelete) {
            StringBuilder query = new StringBuilder();
            Iterator<String> keys = pData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The first key gets ? and later keys get &; optString turns numbers and booleans
                // into text. Example: {"id":7,"type":"a b"} gives ?id=7&type=a%20b, in the order
                // the keys iterator returns.
                query.append(query.length() == 0 ? "?" : "&").append(encode(key)).append('=').append(encode(pData.optString(key)));
            }
            return readResponse(send("DELETE", pPath + query, null, null));
        }
        return readResponse(send("POST", pPath, JSON_TYPE, pData.toString().getBytes("UTF-8")));
    }

    /**
     * Sends the photo as JPEG to the recognition.
     * @return the id of the recognised asset, or null
     */
    public static String trackImage(Bitmap pImage) {
        if (pImage == null) {
            return null;
        }
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG quality 90 of 100; the image is compressed in memory and sent as the raw
            // request body.
            pImage.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            String response = ensureLoggedIn() ? readResponse(send("POST", "recognition", "image/jpeg", jpeg.toByteArray())) : null;
            // optString with a null fallback returns null when the answer has no assetId.
            return response == null ? null : new JSONObject(response).optString("assetId", null);
        } catch (Exception e) {
            Log.e(TAG, "Recognition failed", e);
            return null;
        }
    }

    /**
     * The backend's HTML page for a layer without a URL of its own.
     */
    public static String urlToVisualizeLayer(String pAssetId, String pLayerId) {
        // Only builds the address; it sends no request and does no login.
        return getSetting("backend_url") + "layers/" + encode(pAssetId) + "/" + encode(pLayerId);
    }

    private static String encode(String pValue) {
        try {
            // URLEncoder uses form encoding, which turns a space into +. Replacing + with %20
            // suits path segments and queries, and a literal + is already %2B, so it is untouched.
            // A null value becomes an empty string.
            return pValue == null ? "" : URLEncoder.encode(pValue, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException. UTF-8 is always supported, so this
            // branch only turns the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    //endregion
}
