package com.bratarel.print4d.android.util;

import android.net.Uri;

/**
 * Implemented by fragments that receive the file chosen after their request (null if none)
 */
public interface ForwardFileChooserResultListener {
    void handleFileChooserResult(Uri pResult);
}
