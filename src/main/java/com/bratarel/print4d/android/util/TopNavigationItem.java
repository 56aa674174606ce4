package com.bratarel.print4d.android.util;

/**
 * One entry of the title's navigation list: a title and the asset it opens. A root item is
 * loaded from the main screen instead of on top of the current one.
 */
public class TopNavigationItem {

    private final String title;
    private final String assetId;
    private final boolean root;

    public TopNavigationItem(String pTitle, String pAssetId, boolean pRoot) {
        title = pTitle;
        assetId = pAssetId;
        root = pRoot;
    }

    public String getTitle() {
        return title;
    }

    public String getAssetId() {
        return assetId;
    }

    public boolean isRoot() {
        return root;
    }
}
