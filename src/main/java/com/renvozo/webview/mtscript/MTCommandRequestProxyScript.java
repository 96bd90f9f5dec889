/*
 * Performs an HTTP request on behalf of the page and posts the response back to JavaScript.
 * execute obtains the parsed Model and hands it to executeRequest. That method chooses GET or POST
 * from the host, applies the whitelist check for the mt-prefixed hosts, and builds params, headers
 * and a ScriptRequestConfig. It then runs the call through the bridge listener on a worker thread.
 * A reply that is valid JSON is optionally cached under cache_key and posted to the handler.
 * Anything else posts code 110 and may show an error page. Loading and error UI changes go through
 * the main thread.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.net.NetworkUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebH5ModuleUtils;
import com.renvozo.webview.utils.WebUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MTCommandRequestProxyScript extends MTCommandScript {

    private static final String TAG = "CommonWebView[MTCommandRequestProxyScript]";

    /**
     * Kept as a field because the worker thread and showErrorPage read it after executeRequest
     * returns. For GET it includes the appended query string.
     */
    private String requestUrl;

    public MTCommandRequestProxyScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        // execute reports true regardless of what executeRequest later decides, because that
        // method's boolean is discarded here.
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            public void onModelReady(final Model model) {
                executeRequest(model);
            }
        });
        return true;
    }

    private boolean executeRequest(final Model model) {
        Uri uri = getProtocolUri();
        if (uri == null) {
            WebUtils.logError(TAG, "uri == null , return");
            return false;
        }

        String host = uri.getHost();
        // Only postproxy and mtpostproxy use POST; getproxy and mtgetproxy use GET.
        final boolean isPost =
                host != null && ("postproxy".equalsIgnoreCase(host) || "mtpostproxy"
                        .equalsIgnoreCase(host));

        //是否在 忽略前缀的 白名单之内
        final boolean isPassPrefixUrl =
                host != null && ("mtgetproxy".equalsIgnoreCase(host) || "mtpostproxy"
                        .equalsIgnoreCase(host));

        // For mt-prefixed hosts that fail the whitelist check, the request is dropped. Nothing is
        // posted to the page, yet the method returns true.
        if (isPassPrefixUrl && !isWhiteListHost()) {
            WebUtils.logError(TAG, "current url is not in WHITE LIST.");
            return true;
        }

        requestUrl = model.url;
        // A missing url returns before any loading is shown or any message is posted.
        if (TextUtils.isEmpty(requestUrl)) {
            WebUtils.logError(TAG, "mRequestURL isEmpty , return");
            return false;
        }

        final boolean needShowError = model.show_error;
        final boolean needShowLoading = model.show_loading;
        final String cacheKey = model.cache_key;

        final ScriptRequestConfig config = new ScriptRequestConfig();
        // forceRefresh is set only for the mt-prefixed hosts.
        config.forceRefresh = isPassPrefixUrl;
        config.url = model.url;

        // Loading appears only when a listener exists. The later dismiss checks only
        // needShowLoading, but dismissLoading re-checks the listener itself.
        if (needShowLoading && commandListener != null) {
            commandListener.setLoadingShown(getActivity(), true);
        }

        final HashMap<String, String> headers;
        final HashMap<String, String> params;

        // Both branches parse data the same way. POST passes params to runScriptWithExtras. GET
        // also appends them to the URL and still stores them in config.params.
        if (isPost) {
            params = parseJsonToMap(model.data);
            config.params = params;
        } else {
            // 默认为get方式
            params = parseJsonToMap(model.data);
            // For example, requestUrl ".../list?page=1" with data {"q":"a b"} becomes
            // ".../list?page=1&q=a%20b". A null queryString leaves the URL unchanged.
            String queryString = buildQueryString(params);
            config.params = params;
            if (!TextUtils.isEmpty(queryString)) {
                requestUrl = requestUrl + queryString;
            }
        }

        //设置超时
        if (model.timeoutInterval > 0) {
            // A zero or negative timeoutInterval leaves the config's own timeout in place.
            config.timeout = model.timeoutInterval;
        }

        headers = parseHeaders(model.headers);

        new Thread(new Runnable() {
            @Override
            public void run() {
                WebUtils.logInfo(TAG, "start request");
                String data = null;
                // With no network, or with no listener below, data stays null and falls into the
                // error branch, so the page receives code 110.
                boolean canNetworking = NetworkUtils.isNetworkAvailable(BaseApplication.getApplication());
                if (canNetworking) {
                    if (isPost) {
                        if (commandListener != null) {
                            data = commandListener.runScriptWithExtras(getActivity(), requestUrl, params, headers, config);
                        }
                    } else {
                        if (commandListener != null) {
                            data = commandListener.runScriptForResult(getActivity(), requestUrl, headers, config);
                        }
                    }
                } else {
                    WebUtils.logWarn(TAG, "NetUtils.canNetworking == false");
                }

                if (data != null && WebH5ModuleUtils.isValidJson(data)) {
                    WebUtils.logInfo(TAG, "request data is valid");
                    if (!TextUtils.isEmpty(cacheKey) && !TextUtils.isEmpty(data)) {
                        // The cache is written before the page is notified, so a reader of
                        // cache_key sees the same data.
                        WebH5ModuleUtils.saveKeyValueToFile(cacheKey, data);
                    }
                    // The JSON text is inserted verbatim, so the page receives it as an object
                    // literal rather than a string.
                    doJsPostMessage(buildJsPostMessage(data));
                    if (needShowLoading) {
                        dismissLoading();
                    }
                } else {
                    WebUtils.logError(TAG, "request data is not valid");
                    // 非标准JSON时会被判定为错误
                    doJsPostMessage(MTJavaScriptFactory.buildPostCodeMessage(getHandlerCode(), 110));
                    if (needShowLoading) {
                        dismissLoading();
                    }
                    if (needShowError) {
                        // The error page appears only on failure and only when show_error was
                        // requested.
                        showErrorPage();
                    }
                }
            }
        }, "CommonWebView-MTCommandRequestProxyScript").start();

        return true;
    }

    private void showErrorPage() {
        // Posted to the main thread because the caller is the worker thread and the listener
        // touches UI.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (commandListener != null) {
                    commandListener.showErrorPage(getActivity(), getWebView(), requestUrl);
                }
            }
        });
    }

    private void dismissLoading() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (commandListener != null) {
                    commandListener.setLoadingShown(getActivity(), false);
                }
            }
        });
    }

    /**
     * Values come from optString, so nested objects and numbers arrive as their text form. Empty
     * keys are skipped, but empty values are kept. Empty input, malformed JSON or an object with
     * no usable keys yields null.
     */
    private HashMap<String, String> parseJsonToMap(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        HashMap<String, String> result = null;
        try {
            JSONObject dataJSON = new JSONObject(data);
            Iterator<String> keys = dataJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = dataJSON.optString(key);
                if (!TextUtils.isEmpty(key)) {
                    if (result == null) {
                        result = new HashMap<>();
                    }
                    result.put(key, value);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return result;
    }

    private String buildJsPostMessage(String data) {
        String realData = data;
        if (TextUtils.isEmpty(data)) {
            // Empty data becomes an empty JS string literal so the generated call stays
            // syntactically valid.
            realData = " '' ";
        }
        return "javascript:MTJs.postMessage({handler: " + getHandlerCode() + ", data: " + realData + "});";
    }

    /**
     * Pairs with an empty key or value are skipped, and both parts are percent-encoded. The first
     * pair starts with '&' if requestUrl already holds '?', otherwise with '?'. Pair order follows
     * HashMap iteration, not the JSON order. The method returns null when no pair is usable.
     */
    private String buildQueryString(HashMap<String, String> params) {
        if (params == null) {
            return null;
        }
        String result = null;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            String pair = Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue());
            if (TextUtils.isEmpty(result)) {
                result = (requestUrl != null && requestUrl.contains("?") ? "&" : "?") + pair;
            } else {
                result = result + "&" + pair;
            }
        }
        return result;
    }

    /**
     * Unlike parseJsonToMap, this also drops empty values. It treats "{}" as no headers without
     * parsing.
     */
    private HashMap<String, String> parseHeaders(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        if ("{}".equals(data)) {
            return null;
        }
        HashMap<String, String> result = null;
        try {
            JSONObject dataJSON = new JSONObject(data);
            Iterator<String> keys = dataJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = dataJSON.optString(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    if (result == null) {
                        result = new HashMap<>();
                    }
                    result.put(key, value);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    /**
     * data and headers hold JSON object text that is parsed into maps. timeoutInterval applies
     * only when it is positive.
     */
    public static class Model implements UnProguard {
        public String data;
        public String url;
        public String cache_key;
        public boolean show_loading;
        public boolean show_error;
        public String headers;
        public int timeoutInterval;

        @Override
        public String toString() {
            return "Model{" +
                    "data='" + data + '\'' +
                    ", url='" + url + '\'' +
                    ", cache_key='" + cache_key + '\'' +
                    ", show_loading=" + show_loading +
                    ", show_error=" + show_error +
                    ", headers='" + headers + '\'' +
                    ", timeoutInterval=" + timeoutInterval +
                    '}';
        }
    }
}
