/*
 * Plain holder for one saved bookmark: asset and channel ids, brand, title, icon path, creation
 * time, an image, a server-side id and a push flag. Each field has a getter and a setter with no
 * validation. SortType names two orderings, by date and by brand, for code that sorts bookmarks.
 */
package com.bratarel.print4d.android.data;

import android.graphics.Bitmap;

public class Bookmark {

    private String  assetId;
    private String  brandName;
    private String  channelId;
    /**
     * No unit is fixed by this class; the value is stored and returned exactly as set.
     */
    private long    creationDate;
    /**
     * The Bitmap is held by reference, and this class never copies or recycles it.
     */
    private Bitmap  image;
    private String  serverBookmarkId;
    private boolean pushEnabled;
    private String  title;
    private String  iconPath;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String pAssetId) {
        assetId = pAssetId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String pBrandName) {
        brandName = pBrandName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String pChannelId) {
        channelId = pChannelId;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long pCreationDate) {
        creationDate = pCreationDate;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap pImage) {
        image = pImage;
    }

    public String getServerBookmarkId() {
        return serverBookmarkId;
    }

    public void setServerBookmarkId(String pServerBookmarkId) {
        serverBookmarkId = pServerBookmarkId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String pTitle) {
        title = pTitle;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String pIconPath) {
        iconPath = pIconPath;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public enum SortType {
        BY_DATE,
        BY_BRAND
    }
}
