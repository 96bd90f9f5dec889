/*
 * Times chain.proceed with System.nanoTime, then logs the URL, the status code and the elapsed
 * milliseconds at debug level. The response is returned unchanged.
 */
package com.renvozo.grace.http.utils.interceptor;

import com.renvozo.grace.http.utils.HttpLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor: logs each call's status code and the time it took on the wire.
 */
public class CallTracker implements Interceptor {

    private static final String TAG = CallTracker.class.getSimpleName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        // Dividing nanoseconds by 1,000,000 truncates to whole milliseconds, so 2,500,000 ns logs
        // as 2 ms. If proceed throws, nothing is logged.
        long tookMs = (System.nanoTime() - start) / 1000000L;
        HttpLogger.logger.debug(TAG, request.url() + " -> " + response.code() + " (" + tookMs + " ms)");
        return response;
    }
}
