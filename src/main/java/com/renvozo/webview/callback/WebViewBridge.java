/*
 * Defines the calls the host project implements so that web-page script commands can use app
 * features. These features are the loading indicator, sharing, downloads, opening pages, events,
 * script requests and error pages. Every method receives a Context.
 */
package com.renvozo.webview.callback;

import android.content.Context;
import android.webkit.WebView;

import com.renvozo.webview.mtscript.NavControlFlags;
import com.renvozo.webview.mtscript.ScriptRequestConfig;

import java.util.HashMap;

/**
 * 由项目实现的 mtscript 命令相关回调
 */

public interface WebViewBridge {

    void setLoadingShown(Context context, boolean shown);

    boolean canHandle(Context context, String scheme);

    boolean isSupported(Context context, String script);

    void setWebViewBouncesEnabled(Context context, boolean enabled);

    /**
     * Declares no methods, so it only marks the type of callback handed back to the
     * implementation.
     */
    interface BridgeResultCallback {}

    void shareContent(Context context, String title, String image, String description, String link, BridgeResultCallback callback);

    interface BridgeFileCallback {}

    void fetchResource(Context context, String url, String savePath, BridgeFileCallback callback);

    void openWebView(Context context, final boolean isLocal, String url, String data, NavControlFlags flags);

    void sharePhoto(Context context, String title, String image, int type, BridgeResultCallback callback);

    void sendEvent(Context context, String event, HashMap<String, String> otherValues);

    /**
     * Both script runners return their result as a String; the second one also takes a params map.
     */
    String runScriptForResult(Context context, String url, HashMap<String, String> headers, ScriptRequestConfig config);

    String runScriptWithExtras(Context context, String url, HashMap<String, String> params, HashMap<String, String> headers, ScriptRequestConfig config);

    void showErrorPage(Context context, WebView webView, String url);
}
