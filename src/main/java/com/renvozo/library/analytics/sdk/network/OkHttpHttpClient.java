/*
 * Implements HttpClient on OkHttp, sending GET requests and POST requests with an octet-stream
 * body. Each synchronous call is turned into an HttpResponse instead of throwing.
 */
package com.renvozo.library.analytics.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpHttpClient extends HttpClient {
    public static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private OkHttpClient client;

    public OkHttpHttpClient(OkHttpClient client) {
        this.client = client;
    }

    private HttpResponse execute(Request request) {
        HttpResponse response = new HttpResponse();
        // -1 stays as the code whenever the call itself throws before a response is returned.
        response.code = -1;
        try {
            Response reps = this.client.newCall(request).execute();
            // success only means a response was received; a 404 or 500 still sets it true along
            // with that status code.
            response.success = true;
            response.code = reps.code();
            response.errorType = 0;
            response.body = reps.body().bytes();
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions map to errorType 3 for ConnectException, 4 for SocketTimeoutException and
            // 2 for anything else.
            if (e instanceof ConnectException) {
                response.success = false;
                response.errorType = 3;
            } else if (e instanceof SocketTimeoutException) {
                response.errorType = 4;
            } else {
                response.errorType = 2;
            }
        }
        return response;
    }

    public HttpResponse get(@NonNull String url) {
        return execute(new Request.Builder().url(url).get().build());
    }

    public HttpResponse post(@NonNull String url, @Nullable byte[] content) {
        // A null body becomes an empty array, so POST always sends a body, possibly of length
        // zero.
        if (content == null) {
            content = new byte[0];
        }
        return execute(new Request.Builder().url(url).post(RequestBody.create(OCTET_STREAM, content)).build());
    }
}
