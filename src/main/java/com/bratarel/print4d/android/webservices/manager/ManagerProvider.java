package com.bratarel.print4d.android.webservices.manager;

import com.bratarel.print4d.android.Print4DManager;

/**
 * This class provides access to all HelperManagers which could be used to fill up a bunch of similar requests to the web server.
 */
public class ManagerProvider {

    private static final ManagerProvider INSTANCE = new ManagerProvider();
    private BookmarkManager bookmarkManager;

    private ManagerProvider() {
    }

    /**
     * Provides access to {@link BookmarkManager}.
     * @return a global instance of {@link BookmarkManager}
     */
    public static BookmarkManager getBookmarkManager() {
        // Created on first call with the context from Print4DManager. Later calls return the same
        // instance.
        if (INSTANCE.bookmarkManager == null) {
            INSTANCE.bookmarkManager = new BookmarkManager(Print4DManager.getContext());
        }
        return INSTANCE.bookmarkManager;
    }

}
