package com.renvozo.grace.http.utils.interceptor;

import com.renvozo.grace.http.utils.HttpLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Application interceptor: logs each request's method, URL and headers as it leaves the caller.
 */
public class HeaderInterceptor implements Interceptor {

    private static final String TAG = HeaderInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Headers print one "name: value" per line. The request is passed on unchanged.
        HttpLogger.logger.debug(TAG, request.method() + " " + request.url() + "\n" + request.headers());
        return chain.proceed(request);
    }
}
