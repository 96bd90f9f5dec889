/*
 * Abstracts blocking GET and POST calls that return an HttpResponse. Its fields are
 * package-private, so only implementations in this package, such as OkHttpHttpClient, fill them.
 */
package com.renvozo.library.analytics.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

public abstract class HttpClient {

    public static class HttpResponse {
        byte[] body;
        int code;
        int errorType;
        boolean success;

        public int getErrorType() {
            return this.errorType;
        }

        public int getCode() {
            return this.code;
        }

        public byte[] getBody() {
            return this.body;
        }

        public boolean isSuccess() {
            return this.success;
        }

        public String toString() {
            // Prints the body as a list of numeric byte values, not as text.
            return "HttpResponse{code=" + this.code + ", body=" + Arrays.toString(this.body) + '}';
        }
    }

    public abstract HttpResponse get(@NonNull String url);

    public abstract HttpResponse post(@NonNull String url, @Nullable byte[] body);
}
