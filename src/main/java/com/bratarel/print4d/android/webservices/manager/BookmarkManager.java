package com.bratarel.print4d.android.webservices.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.util.DatabaseHelper;
import com.bratarel.print4d.android.webservices.RequestCallback;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * This is a manager for retrieving and persisting bookmarks.
 */
public class BookmarkManager {

    /**
     * Used as the log tag for every message in this class.
     */
    public static final String TAG = BookmarkManager.class.getSimpleName();
    private Context context;

    BookmarkManager(Context pContext) {
        // Keeps the application context rather than the caller's, since one manager instance is
        // shared and kept for the life of the process.
        context = pContext.getApplicationContext();
    }

    /**
     * Deletes the given bookmarks from the server and the persisted storage.
     * @param targetBookmarks   A collection of bookmarks to delete.
     * @param callback          A callback for single bookmarks.
     */
    public void deleteBookmarks(final Collection<Bookmark> targetBookmarks, final RequestCallback<Bookmark> callback) {
        new AsyncTask<Void, Void, Void> () {
            // success collection
            private LinkedList<Bookmark> successfulRemoved = new LinkedList<>();
            // copy of the bookmarks to remove
            private LinkedList<Bookmark> bookmarks = new LinkedList<>();

            // Runs on a worker thread. A bookmark whose server request returns null or throws
            // stays in local storage and gets no callback, so the callback only ever receives
            // success.
            @Override
            protected Void doInBackground(Void... params) {
                // add all bookmarks
                bookmarks.addAll(targetBookmarks);
                // remove on server
                for (final Bookmark bookmark: bookmarks) {
                    // Stops sending requests once the task is cancelled. Bookmarks already deleted
                    // on the server stay in the success list.
                    if (isCancelled()) {
                        break;
                    }
                    try {
                        JSONObject data = new JSONObject();
                        data.put("assetId", bookmark.getAssetId());
                        String response = Print4DManager.postServerResult("me/bookmarks", data, true);
                        if (response != null) {
                            // if deleted remove from persisted storage
                            successfulRemoved.add(bookmark);
                            Log.d(TAG, "Bookmark deleted from server successfully. AssetId: " + bookmark.getAssetId());
                            if (callback != null) {
                                // The callback is posted to the main thread because this loop runs
                                // on a worker thread. There is one post per deleted bookmark.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onResponse(true, bookmark);
                                    }
                                });
                            }
                        } else {
                            Log.e(TAG, "Bookmark cannot be deleted from server. AssetId: " + bookmark.getAssetId());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getClass().getSimpleName(), e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Local rows are removed only after all server requests finish, and only for
                // bookmarks the server confirmed.
                removeBookmarksFromDb(successfulRemoved);
            }
        }.execute();
    }

    /**
     * Opens and closes its own helper. An empty collection only opens and closes it.
     */
    private void removeBookmarksFromDb(Collection<Bookmark> targetBookmarks) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        for (Bookmark bookmark: targetBookmarks) {
            dbHelper.removeBookmark(bookmark.getAssetId());
            Log.d(TAG, "Bookmark deleted locally. AssetId: " + bookmark.getAssetId());
        }
        dbHelper.close();
    }

    /**
     * Create a new bookmark with the given asset.
     * @param pChannelInfo  The channel info with a selected asset.
     * @param pPushEnabled  A flag indicating whether push notifications are enabled.
     * @param callback      A callback for the corresponding bookmark. In case of a failed request, <code>null</code> will given back to the callback.
     */
    public void createBookmark(final ChannelInfo pChannelInfo, final boolean pPushEnabled, final RequestCallback<Bookmark> callback) {
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        boolean exists = dbHelper.bookmarkExists(pChannelInfo.getSelectedAssetId());
        // An existing bookmark is reported at once on the caller's thread without a server
        // request. The bookmark passed back is rebuilt from the channel, not read from storage.
        if (exists) {
            Log.w(TAG, "Bookmark already exists. AssetId: " + pChannelInfo.getSelectedAssetId());
            callback.onResponse(true, getBookmarkForChannel(pChannelInfo));
            dbHelper.close();
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean success = false;
                    try {
                        JSONObject data = new JSONObject();
                        data.put("assetId", pChannelInfo.getSelectedAssetId());
                        data.put("notify", pPushEnabled);
                        // Success needs an answer: null means the backend refused the request.
                        success = Print4DManager.postServerResult("me/bookmarks", data, false) != null;
                        Log.d(TAG, "Bookmark saved to server successfully. AssetId: " + pChannelInfo.getSelectedAssetId());
                    } catch (Exception e) {
                        Log.e(TAG, e.getClass().getSimpleName(), e);
                    }
                    dbHelper.close();
                    return success;
                }

                @Override
                protected void onPostExecute(Boolean pSuccess) {
                    if (!pSuccess) {
                        callback.onResponse(false, null);
                    } else {
                        try {
                            // set bookmark property for asset
                            pChannelInfo.getSelectedAsset().setBookmarked(true);
                            pChannelInfo.getSelectedAsset().setPushEnabled(pPushEnabled);
                            // create bookmark for local storage
                            Bookmark bookmark = getBookmarkForChannel(pChannelInfo);
                            dbHelper.addBookmark(bookmark);
                            Log.d(TAG, "Bookmark persisted locally. AssetId: " + pChannelInfo.getSelectedAssetId()
                                    + "Push enabled: " + bookmark.isPushEnabled());
                            callback.onResponse(true, bookmark);
                        } catch (Exception e) {
                            Log.e(TAG, e.getClass().getSimpleName(), e);
                        }
                    }
                    dbHelper.close();
                }
            }.execute();
        }
    }

    /**
     * Requires a selected asset on the channel. The creation date is the current time, not a
     * stored one.
     */
    private Bookmark getBookmarkForChannel(ChannelInfo pChannelInfo) {
        AssetInfo assetInfo = pChannelInfo.getSelectedAsset();
        Bookmark bookmark = new Bookmark();
        bookmark.setAssetId(assetInfo.getAssetId());
        bookmark.setChannelId(pChannelInfo.getChannelId());
        bookmark.setBrandName(pChannelInfo.getBrandName());
        bookmark.setTitle(assetInfo.getTitle());
        // Epoch milliseconds, for example 1000 for one second after the epoch.
        bookmark.setCreationDate(new Date().getTime());
        bookmark.setIconPath(assetInfo.getPreviewUrl());
        bookmark.setPushEnabled(assetInfo.isPushEnabled());
        return bookmark;
    }

    /**
     * Returns a list of all locally persisted bookmarks
     * @param pSortType         A sort type
     * @return  A list of all locally persisted bookmarks
     */
    public List<Bookmark> getPersistedBookmarks(Bookmark.SortType pSortType) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        List<Bookmark> bookmarks = dbHelper.getBookmarks(pSortType);
        dbHelper.close();
        return bookmarks;
    }

    /**
     * Updates a single bookmark for a given asset.
     * @param pChannelInfo  A channel info with an asset that should be updated
     * @param pPushEnabled  A flag indicating whether push notifications should be enabled.
     * @param callback      A callback for the corresponding bookmark. In case of a failed request, <code>null</code> will given to the callback.
     */
    public void updateBookmark(final ChannelInfo pChannelInfo, final boolean pPushEnabled, final RequestCallback<Void> callback) {
        // The inner callback copies the resulting push flag back onto the selected asset. The
        // outer callback always gets null as its object.
        updateBookmark(getBookmarkForChannel(pChannelInfo), pPushEnabled, new RequestCallback<Bookmark>() {
            @Override
            public void onResponse(boolean success, Bookmark responseObject) {
                if (responseObject != null) {
                    pChannelInfo.getSelectedAsset().setPushEnabled(responseObject.isPushEnabled());
                }
                callback.onResponse(success, null);
            }
        });
    }

    /**
     * Updates a single bookmark on the server and in the local storage.
     * @param pBookmark     A bookmark
     * @param pPushEnabled  A flag indicating whether push notifications should be enabled.
     * @param callback      A corresponding callback for the bookmark. In case of a failed request, <code>null</code> will given to the callback.
     */
    public void updateBookmark(final Bookmark pBookmark, final boolean pPushEnabled, final RequestCallback<Bookmark> callback) {
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = false;
                try {
                    JSONObject data = new JSONObject();
                    data.put("assetId", pBookmark.getAssetId());
                    // First request sends only assetId, with the flag set to true as in
                    // deleteBookmarks. The second request sends notify as well, with the flag
                    // false. It is sent only if the first returned non-null, and success needs
                    // both to be non-null.
                    if (Print4DManager.postServerResult("me/bookmarks", data, true) != null) {
                        data.put("notify", pPushEnabled);
                        if (Print4DManager.postServerResult("me/bookmarks", data, false) != null) {
                            success = true;
                        }
                    }
                    Log.d(TAG, "Bookmark updated to server successfully. AssetId: " + pBookmark.getAssetId());
                } catch (Exception e) {
                    Log.e(TAG, e.getClass().getSimpleName(), e);
                }
                dbHelper.close();
                return success;
            }

            @Override
            protected void onPostExecute(Boolean pSuccess) {
                if (!pSuccess) {
                    callback.onResponse(false, null);
                } else {
                    try {
                        // update local bookmark
                        pBookmark.setPushEnabled(pPushEnabled);
                        // Replaces the stored row by removing it and adding it again with the new
                        // push flag.
                        dbHelper.removeBookmark(pBookmark.getAssetId());
                        dbHelper.addBookmark(pBookmark);
                        Log.d(TAG, "Bookmark persisted locally. AssetId: " + pBookmark.getAssetId());
                        callback.onResponse(true, pBookmark);
                    } catch (Exception e) {
                        Log.e(TAG, e.getClass().getSimpleName(), e);
                    }
                }
                dbHelper.close();
            }
        }.execute();
    }

    /**
     * Syncs the locally persisted bookmark with the bookmark state of the selected asset of the given channel.
     */
    public void syncBookmarkLocally(ChannelInfo pChannelInfo) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // Only acts when the asset flag and local storage disagree. If both say bookmarked, or
        // both say not, nothing changes.
        if (pChannelInfo.getSelectedAsset().isBookmarked()
                && ! dbHelper.bookmarkExists(pChannelInfo.getSelectedAssetId())) {
            dbHelper.addBookmark(getBookmarkForChannel(pChannelInfo));
        } else if (! pChannelInfo.getSelectedAsset().isBookmarked()
                && dbHelper.bookmarkExists(pChannelInfo.getSelectedAssetId())) {
            // Deletes directly from the bookmarks table by its asset_id column.
            dbHelper.getWritableDatabase().delete(DatabaseHelper.TABLE_BOOKMARKS, DatabaseHelper.ASSET_ID + "=?", new String[] {pChannelInfo.getSelectedAssetId()});
        }
        dbHelper.close();
    }

    /**
     * Opens and closes a helper on every call.
     */
    public boolean hasPersistedBookmark(String pAssetId) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        boolean exists = dbHelper.bookmarkExists(pAssetId);
        dbHelper.close();
        return exists;
    }
}
