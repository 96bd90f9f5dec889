/*
 * Declares one callback that receives a long count together with a non-null HttpClient response.
 */
package com.renvozo.library.analytics.consumer;

import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.network.HttpClient;

public interface DataCallback {
    void onDataBuilt(long totalCount, @NonNull HttpClient.HttpResponse response);
}
