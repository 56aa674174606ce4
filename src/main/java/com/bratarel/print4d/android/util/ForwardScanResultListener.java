package com.bratarel.print4d.android.util;

/**
 * Implemented by fragments that receive the asset id of a scan they requested
 */
public interface ForwardScanResultListener {
    void handleScannerResult(String pAssetId);
}
