package com.bratarel.print4d.android.webservices;

/**
 * Answer of a web service request. On failure isSuccessful is false and the response may be null.
 */
public interface RequestCallback<T> {
    void onResponse(boolean isSuccessful, T response);
}
