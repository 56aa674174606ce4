package com.bratarel.print4d.android;

import android.app.Application;

/**
 * Sets up {@link Print4DManager} before any activity, service or receiver of the app runs.
 */
public class Print4DApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Print4DManager.init(this);
    }
}
