package com.bratarel.print4d.android.util;

/**
 * Implemented by the activity that opens the scanner for a fragment
 */
public interface OnScanRequestedListener {
    void onScanRequested();
}
