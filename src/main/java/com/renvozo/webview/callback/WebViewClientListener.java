package com.renvozo.webview.callback;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.renvozo.webview.core.CommonWebView;

/**
 * 在这个 WebViewClientListener 里面统一处理一些项目中需要的其它和 webview.client 相关的逻辑
 * 总的原理就是把 webview 进行一层的透传包装
 */

public interface WebViewClientListener {

    /**
     * 主要用来处理 scheme 的自定义跳转
     */
    boolean shouldOverrideUrlLoading(CommonWebView webView, Uri uri);

    /**
     * 统一处理 file scheme
     */
    boolean shouldHandleFileUri(CommonWebView webView, Uri uri);

    /**
     * 透传 onPageStarted 给项目内使用 webview 的模块
     */
    void onPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * 透传 onPageFinished 给项目内使用 webview 的模块
     */
    void onPageFinished(WebView view, String url);

    /**
     * 透传 onReceivedError 给项目内使用 webview 的模块
     */
    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    /**
     * 处理项目中特殊的下载逻辑
     */
    boolean onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

    /**
     * 处理 webview 中的返回键
     * return true 表示已经处理过了
     */
    boolean onBackPressedInWebView(CommonWebView webView);

}
