/*
 * Collects a request's method, URL, query parameters, headers and body parts in concurrent maps,
 * and turns them into an OkHttp Request in build, which HttpManager calls before creating a Call.
 * The body shape depends on which of the four part maps are filled. None gives an empty POST body,
 * and a single kind gives a form, a single raw part or a multipart body. Any mix gives one
 * multipart form. Every body except the empty one is wrapped in ProgressRequestBody so the
 * listener set beforehand sees upload progress.
 */
package com.renvozo.grace.http;

import android.content.Context;

import com.renvozo.grace.http.utils.HttpLogger;
import com.renvozo.grace.http.callback.progress.ProgressRequestBody;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpRequest {
    private static final String TAG = HttpRequest.class.getSimpleName();
    private Context context;

    private String method = null;
    private String url = "";
    private ConcurrentHashMap<String, String> queryParams = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, String> formParams = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, String> multipartParams = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, File> files = new ConcurrentHashMap<String, File>();
    private ConcurrentHashMap<String, byte[]> byteContents = new ConcurrentHashMap<String, byte[]>();

    /**
     * One builder is reused across build calls; each call overwrites its URL and headers, and POST
     * paths overwrite its body.
     */
    private Request.Builder requestBuilder = new Request.Builder();
    private Call call = null;
    private ProgressRequestBody.ProgressListener progressListener;
    private Object tag = null;


    public HttpRequest() {

    }

    public HttpRequest(String method, String url) {
        this(method, url, null);
    }

    public HttpRequest(String method, String url, Map<String, String> headers) {
        this(method, url, headers, null);
    }

    public HttpRequest(String method, String url, Map<String, String> headers, Map<String,
            String> formParams) {
        // Only GET or POST, ignoring case and surrounding spaces, is kept. Anything else leaves
        // method null, and build then picks GET or POST from the parameters.
        if (null != method && method.length() > 0) {
            if (method.trim().equalsIgnoreCase("GET")
                    || method.trim().equalsIgnoreCase("POST")) {
                this.method = method;
            }
        }

        // A null or empty url leaves the field at its initial empty string.
        if (null != url && url.length() > 0) {
            setUrl(url);
        }

        if (null != headers && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                addHeader(entry.getKey(), entry.getValue());
            }
        }

        if (null != formParams && !formParams.isEmpty()) {
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                addFormParam(entry.getKey(), entry.getValue());
            }
        }

    }

    private RequestBody wrapBody(RequestBody source){
        return new ProgressRequestBody(source,progressListener);
    }

    /**
     * 构造query后的url。
     */
    private String buildUrl() {
        if (null == queryParams || queryParams.isEmpty()) {
            return url;
        }

        // An empty or unparseable url is returned unchanged and the query parameters are dropped.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (null == httpUrl){
            return url;
        }

        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder.build().toString();
    }


    private Headers buildHeaders() {
        return Headers.of(headers);
    }


    /**
     * 构造get请求。
     */
    private Request buildGetRequest() {
        // Request.Builder defaults to GET when no body has been attached.
        return requestBuilder.build();
    }


    /**
     * 构造POST请求。
     */
    private Request buildPostRequest() {
        // The empty body is not wrapped, so no progress callbacks fire for it.
        if (hasNoParams()) {
            //create empty body.
            requestBuilder.post(RequestBody.create(MediaType.parse("application/octet-stream"), ""));
        }else if(!formParams.isEmpty() && multipartParams.isEmpty() && files.isEmpty() && byteContents.isEmpty()){
            //form request
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            requestBuilder.post(wrapBody(formBuilder.build()));

        }else if(formParams.isEmpty() && !multipartParams.isEmpty() && files.isEmpty() && byteContents.isEmpty()){
            //text request

            if(multipartParams.size() > 1){
                // Several text entries become a multipart form with one field per key.
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                for (Map.Entry<String, String> entry : multipartParams.entrySet()) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
                requestBuilder.post(wrapBody(builder.build()));
            }else {
                for (Map.Entry<String, String> entry : multipartParams.entrySet()) {
                    // A single text entry becomes the whole body, with its key parsed as the media
                    // type. Key "application/json" with value "{}" posts "{}" typed as JSON, while
                    // an unparseable key gives a null media type.
                    requestBuilder.post(wrapBody(RequestBody.create(MediaType.parse(entry.getKey()), entry.getValue())));
                    break;
                }
            }

        }else if(formParams.isEmpty() && multipartParams.isEmpty() && !files.isEmpty() && byteContents.isEmpty()){
            //file request

            if(files.size() > 1){
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File file = entry.getValue();
                    // Each file part uses the map key as field name and the file's own name as
                    // filename.
                    builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                }
                requestBuilder.post(wrapBody(builder.build()));
            }else {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    // A single file is sent raw as the whole body, and its key is not sent.
                    requestBuilder.post(wrapBody(RequestBody.create(MediaType.parse("application/octet-stream"), entry.getValue())));
                    break;
                }
            }

        }else if(formParams.isEmpty() && multipartParams.isEmpty() && files.isEmpty() && !byteContents.isEmpty()){
            //byte request
            if(byteContents.size() > 1){
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                for (Map.Entry<String, byte[]> entry : byteContents.entrySet()) {
                    String key = entry.getKey();
                    byte[] content = entry.getValue();
                    // Byte parts have no filename of their own, so the key serves as both field
                    // name and filename.
                    builder.addFormDataPart(entry.getKey(), key, RequestBody.create(MediaType.parse("application/octet-stream"), content));
                }
                requestBuilder.post(wrapBody(builder.build()));
            }else {
                for (Map.Entry<String, byte[]> entry : byteContents.entrySet()) {
                    // A single byte array is sent raw as the whole body, and its key is not sent.
                    requestBuilder.post(wrapBody(RequestBody.create(MediaType.parse("application/octet-stream"), entry.getValue())));
                    break;
                }
            }

        }else {
            //mix request
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            //1 add forms.
            if (!formParams.isEmpty()) {
                for (Map.Entry<String, String> entry : formParams.entrySet()) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }

            //2 add texts
            if (!multipartParams.isEmpty()) {

                for (Map.Entry<String, String> entry : multipartParams.entrySet()) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }

            //3 add files
            if (!files.isEmpty()) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    String key = entry.getKey();
                    File file = entry.getValue();
                    builder.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                }
            }

            //4 add byte
            if (!byteContents.isEmpty()) {
                for (Map.Entry<String, byte[]> entry : byteContents.entrySet()) {
                    String key = entry.getKey();
                    byte[] content = entry.getValue();
                    builder.addFormDataPart(key, key, RequestBody.create(MediaType.parse("application/octet-stream"), content));
                }
            }
            requestBuilder.post(wrapBody(builder.build()));

        }

        return requestBuilder.build();
    }


    /**
     * Query parameters and headers do not count as parameters here.
     */
    private boolean hasNoParams() {
        return formParams.isEmpty() && multipartParams.isEmpty() && files.isEmpty() && byteContents
                .isEmpty();
    }

    /**
     * URL and headers are applied before the body so both GET and POST paths build from the same
     * state.
     */
    protected Request build() {
        requestBuilder.url(buildUrl());
        requestBuilder.headers(buildHeaders());

        // Example: new HttpRequest("PUT", url) with one form param keeps method null, so the code
        // below sends it as a POST form.
        if (null != method) {
            if (method.trim().equalsIgnoreCase("GET")) {
                return buildGetRequest();
            } else if (method.trim().equalsIgnoreCase("POST")) {
                return buildPostRequest();
            }
        }

        // 如果方法为空,则根据是否有参数构造GET或POST请求.
        if (hasNoParams()) {
            return buildGetRequest();
        } else {
            return buildPostRequest();
        }

    }

    public void setProgressListener(ProgressRequestBody.ProgressListener listener){
        this.progressListener = listener;
    }


    public void setUrl(String url) {
        HttpUrl httpUrl = null;
        try{
            httpUrl = HttpUrl.parse(url);
        }catch (Exception e){
            e.printStackTrace();
        }
        this.url = httpUrl == null ? "" : httpUrl.toString();
    }


    public void addFile(String key, File file) {
        // ConcurrentHashMap rejects nulls, so null keys or values are skipped instead of throwing;
        // a repeated key replaces the earlier entry.
        if (null != key && null != file) {
            files.put(key, file);
        }
    }


    public void addHeader(String key, String val) {
        if (null != key && null != val) {
            // A repeated header name replaces the earlier value, so each name carries one value.
            headers.put(key, val);
        }
    }

    public void setCall(Call call){
        this.call = call;
    }

    public Context getContext() {
        return context;
    }

    public void addFormParam(String key, String value) {
        if (null != key && null != value) {
            formParams.put(key, value);
        }
    }

    public String getUrl() {
        return url;
    }

    public void cancel(){
        // Before HttpManager has stored a Call there is nothing to cancel and this does nothing.
        if(null != call){
            HttpLogger.logger.debug(TAG ,"Cancel in HttpRequest :\u3000" + url);
            call.cancel();
        }
    }

    public boolean isCanceled(){
        // Returns false until a Call has been stored.
        if(null != call){
            return call.isCanceled();
        }

        return false;
    }

}
