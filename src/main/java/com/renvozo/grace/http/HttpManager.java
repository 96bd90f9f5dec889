/*
 * Runs HttpRequest objects on one shared OkHttp client, synchronously through execute or
 * asynchronously through enqueue. Each request is turned into an OkHttp Request by
 * HttpRequest.build. The resulting Call is stored back on the request so it can be cancelled
 * later. setConfig swaps the shared client for one derived from the current client. Interceptors
 * and pools carry over while timeouts, DNS and TLS settings are replaced, and calls already
 * created keep the client they were made on.
 */
package com.renvozo.grace.http;

import android.text.TextUtils;

import com.renvozo.grace.http.utils.HttpLogger;
import com.renvozo.grace.http.utils.interceptor.CallTracker;
import com.renvozo.grace.http.utils.interceptor.HeaderInterceptor;
import com.renvozo.grace.http.utils.interceptor.NetworkInterceptor;
import com.renvozo.grace.http.callback.HttpCallback;
import com.renvozo.grace.http.download.FileCallback;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpManager
{
    private static final String TAG = HttpManager.class.getSimpleName();

    private OkHttpClient client;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile HttpManager instance;

    private NetworkInterceptor networkInterceptor;
    private HeaderInterceptor headerInterceptor;
    private CallTracker callTracker;

    public static HttpManager getInstance() {
        if (null == instance) {
            synchronized (HttpManager.class) {
                if (null == instance) {
                    instance = new HttpManager();
                }
            }
        }

        return instance;
    }

    /**
     * The constructor is public, so instances with their own client can exist beside the
     * singleton.
     */
    public HttpManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(HttpConfig.DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(HttpConfig.DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HttpConfig.DEFAULT_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        builder.retryOnConnectionFailure(true);

        //拦截器
        headerInterceptor = new HeaderInterceptor();
        networkInterceptor = new NetworkInterceptor();
        callTracker = new CallTracker();

        // Application interceptors run in the order added, header interceptor first. callTracker
        // is a network interceptor, so it sees each network hop, including redirects and retries.
        builder.addInterceptor(headerInterceptor);
        builder.addInterceptor(networkInterceptor);
        builder.addNetworkInterceptor(callTracker);

        client = builder.build();
    }

    private final Response doExecute(HttpRequest req, OkHttpClient client) throws IOException {
        Request request = req.build();

        Call call = client.newCall(request);
        // The Call is stored before the blocking execute so HttpRequest.cancel from another thread
        // can abort it.
        req.setCall(call);
        return call.execute();
    }


    private final void doEnqueue(HttpRequest req, HttpCallback callBack, OkHttpClient client) {
        Request request;

        try{
            request = req.build();
        }catch (Exception e){
            // A build failure, for example an invalid URL or header, never reaches the network. It
            // is reported through onFailure with a null Call and an IOException carrying only the
            // original message.
            if(callBack == null ){
                HttpLogger.logger.error(TAG , "not set callback . use default callback onFailure " + e.getMessage());
            }else {
                callBack.getCallback().onFailure(null ,new IOException(e.getMessage()));
            }
            return ;
        }

        Call call = client.newCall(request);
        req.setCall(call);
        // Without a callback, the default handler closes the response so the connection is
        // released back to the pool.
        call.enqueue(callBack == null ? new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpLogger.logger.error(TAG , "not set callback . use default callback onFailure " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                HttpLogger.logger.debug(TAG , "not set callback . use default callback onResponse");
                response.close();
            }
        }: callBack.getCallback());
    }

    /**
     * 根据用户设置，更新HttpClient.
     */
    private OkHttpClient buildClient(HttpConfig parameters) {
        if (null == client) {
            throw new NullPointerException("okhttpclient instance is null.");
        }

        // newBuilder keeps the current client's interceptors, dispatcher and connection pool. The
        // values below come fresh from the config rather than stacking on earlier settings.
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(parameters.getConnectTimeout(), TimeUnit.MILLISECONDS);
        builder.readTimeout(parameters.getReadTimeout(), TimeUnit.MILLISECONDS);
        builder.writeTimeout(parameters.getWriteTimeout(), TimeUnit.MILLISECONDS);

        //set dns
        builder.dns(parameters.getDns() != null ? parameters.getDns() : Dns.SYSTEM);

        //set https trust
        if (parameters.isTrustAllCerts()) {
            // If the trust manager lookup or TLS setup fails, the exception is only logged and the
            // builder keeps its previous socket settings.
            try {
                // Use the platform's default trust manager for certificate chains
                final X509TrustManager trustManager = defaultTrustManager();
                // Install the trust manager
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);

                // Create an ssl socket factory with the trust manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                if (null != sslSocketFactory) {
                    builder.sslSocketFactory(sslSocketFactory, trustManager);
                }
            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException exception) {
                HttpLogger.logger.exception(exception);
            }
        }
        return  builder.build();
    }

    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the platform's default
        // certificate store. The first X509TrustManager found is returned.
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new NoSuchAlgorithmException("no default X509TrustManager");
    }

    /**
     * 把请求绑定到回调上。
     */
    private void bindCallback(HttpRequest req, HttpCallback callback) {

        // With no request or no callback nothing is bound.
        if (null == req || null == callback) {
            return;
        }

        callback.setRequest(req);

        // The request is registered with the network interceptor only for a FileCallback whose
        // request has a Context and whose URL is non-empty.
        if (callback instanceof FileCallback){
            if (req.getContext() != null){

                FileCallback fileCallback = (FileCallback)callback;
                if (!TextUtils.isEmpty(fileCallback.getUrl())){
                    if(callTracker != null){
                        networkInterceptor.bindRequest(req, fileCallback.getUrl());
                    }
                }
            }
        }
    }

    /**
     * 同步请求。
     */
    public HttpResponse execute(HttpRequest req) throws IOException {
        // The returned HttpResponse holds the live OkHttp Response, so the caller must read or
        // close its body.
        Response response = doExecute(req, client);
        return new HttpResponse(req, response);
    }

    public void setConfig(HttpConfig config){
        if (null == client) {
            throw new NullPointerException("okhttpclient instance is null.");
        }

        if (null == config) {
            throw new NullPointerException("parameters is null.");
        }

        // Only calls created after this line use the new client.
        client = buildClient(config);
    }

    /**
     * 异步请求
     */
    @SuppressWarnings("unchecked")
    public void enqueue(HttpRequest req, HttpCallback callBack) {
        // Binding first means the callback already knows its request when doEnqueue reports a
        // build failure.
        bindCallback(req, callBack);
        doEnqueue(req, callBack, client);
    }
}
