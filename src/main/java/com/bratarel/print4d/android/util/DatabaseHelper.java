/*
 * Stores bookmarks and cached layer states in two tables of one local SQLite database. Every
 * public method opens the database, runs one insert, update, delete or query, and closes it again
 * before returning. The schema is at version 3. onCreate builds both tables with all current
 * columns, and onUpgrade adds the bookmark columns that older versions lack.
 */
package com.bratarel.print4d.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.data.CachedLayerState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Class for operations of the local SQLite database
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Name of the table that stores the users cached {@link Bookmark}s.
     */
    public static final String TABLE_BOOKMARKS = "bookmarks";

    /**
     * Column name for the {@link Bookmark}s ID.
     */
    public static final String ASSET_ID = "asset_id";

    /**
     * Name of the local SQLite database.
     */
    private static final String DATABASE_NAME = "print4ddb";

    /**
     * These bookmark column names must match the CREATE statement in onCreate and the ALTER
     * statements in onUpgrade.
     */
    private static final String CHANNEL_ID = "channel_id";

    private static final String BRAND_NAME = "brandname";

    private static final String CREATION_DATE = "creation_date";

    private static final String IMAGE = "image";

    private static final String ICON_PATH = "icon_path";

    private static final String SERVER_BOOKMARK_ID = "server_bookmark_id";

    private static final String TITLE = "title";

    private static final String PUSH_ENABLED = "push_enabled";

    // Cached layer state table

    private static final String TABLE_CACHED_LAYER_STATE = "cached_layer_state";
    /**
     * last_update always holds a Date.getTime() millisecond value, and updateCachedLayerState also
     * sets state_set to one.
     */
    private static final String CACHED_LAYER_ID = "layer_id";
    private static final String CACHED_LAYER_STATE = "state";
    private static final String CACHED_LAYER_STATE_SET = "state_set";
    private static final String CACHED_LAYER_LAST_UPDATE = "last_update";

    /**
     * Constructor of DatabaseHelper class.
     */
    public DatabaseHelper(final Context pContext) {
        // Raising this version runs onUpgrade on existing databases with their old version; a
        // fresh install only runs onCreate.
        super(pContext, DATABASE_NAME, null, 3);
    }

    /**
     * Add a bookmark to the local SQLite database.
     */
    public void addBookmark(final Bookmark pBookmark) {

        if (pBookmark != null) {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put(ASSET_ID, pBookmark.getAssetId());
            cv.put(BRAND_NAME, pBookmark.getBrandName());
            cv.put(CHANNEL_ID, pBookmark.getChannelId());
            cv.put(CREATION_DATE, pBookmark.getCreationDate());
            cv.put(ICON_PATH, pBookmark.getIconPath());
            // The flag is stored as 1 or 0, and getBookmarks treats only 1 as enabled.
            cv.put(PUSH_ENABLED, pBookmark.isPushEnabled()?1:0);

            // Without an image the image column stays NULL.
            if (pBookmark.getImage() != null) {
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                // The bitmap is stored as JPEG at quality 100, the highest setting.
                pBookmark.getImage().compress(Bitmap.CompressFormat.JPEG, 100, outstr);
                cv.put(IMAGE, outstr.toByteArray());
            }

            cv.put(SERVER_BOOKMARK_ID, pBookmark.getServerBookmarkId());
            cv.put(TITLE, pBookmark.getTitle());

            // asset_id has no unique constraint, so inserting the same asset twice creates two
            // rows; bookmarkExists can be checked first.
            db.insert(TABLE_BOOKMARKS, null, cv);
            db.close();
        }
    }

    /**
     * Remove a bookmark from the local SQLite database.
     */
    public void removeBookmark(final String assetId) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Every row with that asset id is deleted, duplicates included.
        db.delete(TABLE_BOOKMARKS, ASSET_ID + "=?", new String[]{assetId});
        db.close();
    }

    public void removeBookmarks(Collection<String> assetIds) {
        // A null or empty collection does nothing; without this guard the clause would be built
        // from a null string.
        if (assetIds != null && assetIds.size() != 0) {
            // One placeholder per asset id, values are bound as arguments
            String idsAsString = null;
            List<String> idArgs = new ArrayList<>();
            // For three ids this builds "(?,?,?)" with the ids as arguments in iteration order.
            for (String assetId : assetIds) {
                if (idsAsString == null) {
                    idsAsString = "(?";
                } else {
                    idsAsString = idsAsString + ",?";
                }
                // A null element becomes the text "null" and only matches that literal value.
                idArgs.add(String.valueOf(assetId));
            }
            idsAsString = idsAsString + ")";

            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_BOOKMARKS, ASSET_ID + " IN " + idsAsString, idArgs.toArray(new String[0]));
            db.close();
        }
    }

    /* --------------------------- Cached layer state methods --------------------------- */

    public void addCachedLayerState(CachedLayerState pCachedLayerState) {

        if (pCachedLayerState != null) {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put(CACHED_LAYER_ID, pCachedLayerState.getLayerId());
            cv.put(CACHED_LAYER_STATE_SET, pCachedLayerState.getStateSet());
            cv.put(CACHED_LAYER_STATE, pCachedLayerState.getState());
            // last_update is the insertion time, while state_set is taken from the given object.
            cv.put(CACHED_LAYER_LAST_UPDATE, new Date().getTime());

            db.insert(TABLE_CACHED_LAYER_STATE, null, cv);
            db.close();
        }
    }

    /**
     * All rows with this layer id are updated; when none exists nothing is changed and no row is
     * inserted.
     */
    public void updateCachedLayerState(String pLayerId, int pNewState) {

        if (pLayerId != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            String[] whereArgs = {pLayerId};
            ContentValues values = new ContentValues();

            values.put(CACHED_LAYER_STATE, pNewState);
            // Both time columns are set to the current time in milliseconds.
            values.put(CACHED_LAYER_STATE_SET, new Date().getTime());
            values.put(CACHED_LAYER_LAST_UPDATE, new Date().getTime());
            db.update(TABLE_CACHED_LAYER_STATE, values, CACHED_LAYER_ID + "=?", whereArgs);
            db.close();
        }
    }

    public void deleteCachedLayerState(String pLayerId) {
        if (pLayerId != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            String[] args = {pLayerId};
            db.delete(TABLE_CACHED_LAYER_STATE, CACHED_LAYER_ID + "=?", args);
            db.close();
        }
    }

    public CachedLayerState getCachedLayerState(String pLayerId) {

        SQLiteDatabase db = this.getReadableDatabase();
        String columns[] = {CACHED_LAYER_ID, CACHED_LAYER_STATE, CACHED_LAYER_STATE_SET, CACHED_LAYER_LAST_UPDATE};
        // A null layer id becomes the text "null" in the query.
        String[] selectionArgs = new String[]{String.valueOf(pLayerId)};

        Cursor resultCursor = db.query(TABLE_CACHED_LAYER_STATE, columns, CACHED_LAYER_ID + " = ?", selectionArgs, null, null, null);
        CachedLayerState cachedLayerState;
        // Only the first matching row is read; with no match the method returns null.
        if (resultCursor.moveToFirst()) {

            int colIndexCachedLayerId = resultCursor.getColumnIndex(CACHED_LAYER_ID);
            int colIndexCachedLayerState = resultCursor.getColumnIndex(CACHED_LAYER_STATE);
            int colIndexCachedLayerStateSet = resultCursor.getColumnIndex(CACHED_LAYER_STATE_SET);
            int colIndexCachedLayerLastUpdate = resultCursor.getColumnIndex(CACHED_LAYER_LAST_UPDATE);

            cachedLayerState = new CachedLayerState();
            cachedLayerState.setLayerId(resultCursor.getString(colIndexCachedLayerId));
            cachedLayerState.setState(resultCursor.getInt(colIndexCachedLayerState));
            cachedLayerState.setStateSet(resultCursor.getLong(colIndexCachedLayerStateSet));
            cachedLayerState.setLastUpdate(resultCursor.getLong(colIndexCachedLayerLastUpdate));
            resultCursor.close();
            db.close();
            return cachedLayerState;
        } else {
            resultCursor.close();
            db.close();
            return null;
        }
    }

    /**
     * Check if a bookmark with the provided assetId exists in the local SQLite database already.
     * @return True if the bookmark already exists, else false.
     */
    public boolean bookmarkExists(final String pAssetId) {

        // A null id returns false without opening the database.
        if (pAssetId == null) {
            return false;
        }
        final SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = new String[]{pAssetId};
        Cursor cursor = db.query(TABLE_BOOKMARKS, null, ASSET_ID + " = ?",
                selectionArgs, null, null, null);

        // Any number of matching rows, duplicates included, counts as existing.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return exists;
    }

    /**
     * Get all bookmarks that currently exist in the local SQLite database.
     */
    public List<Bookmark> getBookmarks(final Bookmark.SortType pSortType) {

        List<Bookmark> result = new ArrayList<Bookmark>();

        SQLiteDatabase db = this.getReadableDatabase();
        String sort = null;
        // pSortType must not be null, because a switch on null throws a NullPointerException.
        switch(pSortType) {
            case BY_DATE:
                sort = CREATION_DATE + " DESC";
                break;
            case BY_BRAND:
                sort = BRAND_NAME + " ASC";
                break;
            // Other sort types leave the row order to SQLite.
            default:
                sort = null;
                break;
        }
        Cursor resultCursor = db.query(TABLE_BOOKMARKS, null, null, null, null, null, sort);
        if (resultCursor.moveToFirst()) {
            while (!resultCursor.isAfterLast()) {
                int colIndex = resultCursor.getColumnIndex(ASSET_ID);
                String assetId = resultCursor.getString(colIndex);
                // Rows with a null or empty asset id are skipped and never returned.
                if (TextUtils.isEmpty(assetId)) {
                    resultCursor.moveToNext();
                    continue;
                }

                Bookmark b = new Bookmark();
                b.setAssetId(assetId);
                b.setTitle(resultCursor.getString(resultCursor.getColumnIndex(TITLE)));
                b.setBrandName(resultCursor.getString(resultCursor.getColumnIndex(BRAND_NAME)));
                b.setChannelId(resultCursor.getString(resultCursor.getColumnIndex(CHANNEL_ID)));
                // The creation date is read back as a long number.
                b.setCreationDate(resultCursor.getLong(resultCursor.getColumnIndex(CREATION_DATE)));
                b.setIconPath(resultCursor.getString(resultCursor.getColumnIndex(ICON_PATH)));
                b.setPushEnabled(resultCursor.getInt(resultCursor.getColumnIndex(PUSH_ENABLED)) == 1);

                // Skip bookmarks without brand name when sorting by brand
                if(b.getBrandName() == null && pSortType == Bookmark.SortType.BY_BRAND) {
                    resultCursor.moveToNext();
                    continue;
                }

                result.add(b);
                resultCursor.moveToNext();
            }
        }

        resultCursor.close();
        db.close();

        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String CREATE_TABLE_STRING =
                "CREATE TABLE " + TABLE_BOOKMARKS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + ASSET_ID + " TEXT," + CHANNEL_ID + " TEXT," + BRAND_NAME + " TEXT,"
                                + CREATION_DATE + " INTEGER," + ICON_PATH + " TEXT," + PUSH_ENABLED + " INTEGER,"
                                + IMAGE + " BLOB," + SERVER_BOOKMARK_ID + " TEXT," + TITLE + " TEXT );";

        // onCreate runs only for a new database, so it already includes icon_path and
        // push_enabled, which onUpgrade adds to older ones.
        db.execSQL(CREATE_TABLE_STRING);

        final String CREATE_TABLE_CACHED_LAYER_STATE_STRING =
                "CREATE TABLE " + TABLE_CACHED_LAYER_STATE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + CACHED_LAYER_ID + " TEXT," + CACHED_LAYER_STATE + " INTEGER," + CACHED_LAYER_STATE_SET + " INTEGER,"
                        + CACHED_LAYER_LAST_UPDATE + " INTEGER );";

        db.execSQL(CREATE_TABLE_CACHED_LAYER_STATE_STRING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int pOldVersion, int pNewVersion) {
        // Each step checks the old version on its own, so going from 1 to 3 runs both ALTER
        // statements and going from 2 to 3 runs only the second.
        if(pOldVersion < 2) {
            db.execSQL("ALTER TABLE " + TABLE_BOOKMARKS + " ADD COLUMN " + ICON_PATH + " TEXT" + ";");
        }

        if (pOldVersion < 3) {
            // DEFAULT 1 makes all bookmarks saved before this column existed count as push
            // enabled.
            db.execSQL("ALTER TABLE " + TABLE_BOOKMARKS + " ADD COLUMN " + PUSH_ENABLED + " INTEGER DEFAULT 1;");
        }
    }
}
