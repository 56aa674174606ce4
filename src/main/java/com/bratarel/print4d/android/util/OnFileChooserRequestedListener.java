package com.bratarel.print4d.android.util;

/**
 * Implemented by the activity that opens the file chooser for a fragment
 */
public interface OnFileChooserRequestedListener {
    void onFileChooserRequested();
}
