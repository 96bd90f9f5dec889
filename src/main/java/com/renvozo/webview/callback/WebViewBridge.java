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

    void setLoggable(Context context, boolean enable);

    boolean canHandle(Context context, String scheme);

    boolean isSupported(Context context, String script);

    void setWebViewBouncesEnabled(Context context, boolean enabled);

    interface BridgeResultCallback {}

    void shareContent(Context context, String template, String webType, String url, String from, BridgeResultCallback callback);

    interface BridgeFileCallback {}

    void fetchResource(Context context, String script, String url, BridgeFileCallback callback);

    void invokeScript(Context context, final boolean addLocationParam, String script, String expStatus, NavControlFlags flags);

    void requestFilePick(Context context, String title, String accept, int requestCode, BridgeResultCallback callback);

    void sendEvent(Context context, String event, HashMap<String, String> otherValues);

    String runScriptForResult(Context context, String script, HashMap<String, String> params, ScriptRequestConfig config);

    String runScriptWithExtras(Context context, String expStatus, HashMap<String, String> commonParams, HashMap<String, String> extrasParams, ScriptRequestConfig config);

    void injectJs(Context context, WebView webView, String entry);
}
