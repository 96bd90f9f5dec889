package com.renvozo.grace.http.utils.interceptor;

import com.renvozo.grace.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resumes file downloads: a request bound to a local file asks the server only for the bytes the
 * file does not hold yet.
 */
public class NetworkInterceptor implements Interceptor {

    /**
     * Maps a URL string to a file path. Entries are removed on first use, so each binding affects
     * only one call.
     */
    private final Map<String, String> boundPaths = new ConcurrentHashMap<>();

    /**
     * Binds the request's URL to the file the download is written into.
     */
    public void bindRequest(HttpRequest request, String path) {
        boundPaths.put(request.getUrl(), path);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The lookup uses OkHttp's string form of the URL, so a binding stored under a differently
        // written URL is not found.
        String path = boundPaths.remove(request.url().toString());
        if (path != null) {
            long written = new File(path).length();
            // A missing or empty file has length 0 and sends no Range header. Example: 1024 bytes
            // on disk gives "bytes=1024-".
            if (written > 0) {
                request = request.newBuilder().header("Range", "bytes=" + written + "-").build();
            }
        }
        return chain.proceed(request);
    }
}
