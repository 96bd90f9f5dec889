/*
 * Steers navigation and page lifecycle for a CommonWebView. Valid URLs load normally, while other
 * URLs, and failed loads with an unsupported scheme, go through a fixed chain of handlers: the
 * script dispatcher, the view's listener, bridge commands, registered processors, file-URI
 * handling and finally the unhandled-URL dispatcher. onPageStarted records each page URL without
 * its fragment, and onPageFinished uses that record to inject the bridge and init scripts once per
 * load. Listeners and the bridge are read from the bound view on every call, so setWebView must
 * come first, which CommonWebView.setWebViewClient does.
 */
package com.renvozo.webview.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvozo.webview.callback.WebViewBridge;
import com.renvozo.webview.callback.WebViewClientListener;
import com.renvozo.webview.mtscript.MTCommandFactory;
import com.renvozo.webview.mtscript.MTJavaScriptFactory;
import com.renvozo.webview.mtscript.MTScriptProcessor;
import com.renvozo.webview.mtscript.ScriptDispatcher;
import com.renvozo.webview.utils.WebH5ModuleUtils;
import com.renvozo.webview.utils.WebUtils;

import java.util.HashSet;
import java.util.List;

public class CommonWebViewClient extends WebViewClient {

    private static final String TAG = "CommonWebViewClient";

    /**
     * Fragment-free URLs of pages that have started but not yet been injected; an entry is removed
     * when its page finishes, so a finish without a recorded start skips injection.
     */
    private HashSet<String> initializedPages = new HashSet<>();
    /**
     * Set by an unhandled load error and cleared only when a network, file or content page starts;
     * while set, the listener's onPageFinished is suppressed.
     */
    private boolean hasError = false;

    private CommonWebView webView;

    private String stripFragment(String url) {
        try {
            return url.split("#")[0];
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }

    /**
     * 处理自定义Url Scheme
     *
     * @param view
     * @param url
     * @return true url已经被处理，false  url没有被处理
     */
    private boolean handleCustomUrl(WebView view, String url) {
        // Returns false only for a non-CommonWebView or a non-Activity context; every URL that
        // passes these checks ends up reported as handled, even when no step took it.
        if (!(view instanceof CommonWebView)) {
            return false;
        }

        if (!(view.getContext() instanceof Activity)) {
            return false;
        }

        if (ScriptDispatcher.handleUrl(view.getContext(), url)) {
            return true;
        }

        Uri uri = Uri.parse(url);
        CommonWebView webView = (CommonWebView) view;

        // 1. 如果通过监听器处理此 URI，则直接返回
        if (interceptUriByListener(webView, uri)) {
            return true;
        }

        // 2. 通过 MTScript 处理此 URI
        if (MTCommandFactory.isCommand(url)) {
            if (MTCommandFactory.executeCommand((Activity) view.getContext(), webView, uri, getCommandScriptListener())) {
                return true;
            }
        }

        // 3. 通过 MTProcessorScript 处理此 URI
        for (MTScriptProcessor processor : ((List<MTScriptProcessor>) MTScriptProcessor.getProcessors().clone())) {
            if (!processor.handleWithWebView(webView, uri)) {
                continue;
            }
            if (processor.handleWithActivity((Activity) view.getContext(), webView, uri)) {
                return true;
            }
        }

        // 4. 通过监听器处理文件 URI
        if (overrideUriByListener(webView, uri)) {
            return true;
        }

        // 5. 其余非命令 URI 交由 Scheme Script 处理
        if (!MTCommandFactory.isCommand(url)) {
            ScriptDispatcher.handleUnhandledUrl(view.getContext(), url);
        }
        return true;
    }

    /**
     * 是否通过监听器进行拦截
     *
     * @param webView
     * @param uri
     * @return 返回 true 不会继续处理此 url；返回 false 继续处理
     */
    private boolean interceptUriByListener(CommonWebView webView, Uri uri) {
        return getWebViewListener() != null && getWebViewListener().shouldOverrideUrlLoading(webView, uri);
    }

    /**
     * 是否先检查页面后再注入JS
     *
     * @return
     */
    protected boolean isJsInjectionEnabled() {
        // Returns false here; a subclass returning true makes onPageFinished ask the page first
        // instead of using initializedPages.
        return false;
    }

    /**
     * The bridge script is loaded before anything else, and the init script follows only when
     * WebH5ModuleUtils allows the current URL.
     */
    private void initJsWebPage() {
        WebUtils.logDebug(TAG, "doInitJsWebPage");

        // Must init mt bridge first.
        webView.loadUrl(MTJavaScriptFactory.getBridgeScript());

        // Check if current allowed so that load javascript content.
        if (WebH5ModuleUtils.isAllowedUrl(webView.getUrl())) {
            webView.loadUrl(MTJavaScriptFactory.getInitScript(webView));
        }
    }

    /**
     * 是否通过监听器处理文件 URI
     *
     * @param webView
     * @param uri
     * @return
     */
    private boolean overrideUriByListener(CommonWebView webView, Uri uri) {
        return getWebViewListener() != null && getWebViewListener().shouldHandleFileUri(webView, uri);
    }

    private WebViewClientListener getWebViewListener() {
        if (webView != null) {
            return webView.getCommonWebViewListener();
        }
        return null;
    }

    private WebViewBridge getCommandScriptListener() {
        if (webView != null) {
            return webView.getMTCommandScriptListener();
        }
        return null;
    }

    /**
     * 设置CommonWebView
     *
     * @param webView
     */
    public void setWebView(CommonWebView webView) {
        this.webView = webView;
    }

    /**
     * 处理 Receive Error
     *
     * @param view
     * @param errorCode
     * @param description
     * @param failingUrl
     * @return
     */
    protected boolean handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // For an unsupported-scheme error the URL gets a second chance as a custom scheme, and
        // true tells the caller to skip the platform handler. Otherwise the error is recorded in
        // hasError, passed to the listener, and false is returned.
        WebUtils.logWarn(TAG, "onReceivedError[code:" + errorCode + "]:" + failingUrl);

        if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
            if (handleCustomUrl(view, failingUrl)) {
                WebUtils.logInfo(TAG, "progressJS success");
                return true;
            }
        }

        hasError = true;
        if (getWebViewListener() != null) {
            getWebViewListener().onReceivedError(view, errorCode, description, failingUrl);
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        WebUtils.logInfo(TAG, "onPageFinished:" + url);

        if (isJsInjectionEnabled()) {
            // 先检查页面是否需要注入 MTJs，再初始化
            boolean onBackPressedInWebView = getWebViewListener() != null &&
                    getWebViewListener().onBackPressedInWebView(webView);
            if (!onBackPressedInWebView) {
                webView.executeJavascript(MTJavaScriptFactory.getBridgeMissingCheck(), new JsValueCallback() {
                    @Override
                    public void onReceiveValue(String value) {
                        WebUtils.logInfo(TAG, "onPageFinished: This page already inject MTJs : " + value);
                        if ("true".equals(value)) {
                            initJsWebPage();
                        }
                    }
                });
            }
        } else {
            // 检测页面的url是否已经插入过js，防止history的时候重复插入
            String urlWithoutFragment = stripFragment(url);
            if (initializedPages.contains(urlWithoutFragment)) {
                initializedPages.remove(urlWithoutFragment);

                boolean onBackPressedInWebView = getWebViewListener() != null &&
                        getWebViewListener().onBackPressedInWebView(webView);
                if (!onBackPressedInWebView) {
                    initJsWebPage();
                }
            } else {
                WebUtils.logError(TAG, "This page already init js:" + url);
            }
        }

        if (!hasError && getWebViewListener() != null) {
            getWebViewListener().onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        WebUtils.logInfo(TAG, "onPageStarted:" + url);
        // Every started URL is recorded, but only network, file and content URLs clear the error
        // flag and reach the listener.
        initializedPages.add(stripFragment(url));
        if (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url) || URLUtil.isContentUrl(url)) {
            hasError = false;//当前是普通页面加载
            if (getWebViewListener() != null) {
                getWebViewListener().onPageStarted(view, url, favicon);
            }
        }
    }

    /**
     * 处理 6.0 以下版本的加载错误
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        WebUtils.logInfo(TAG, "onReceivedError 6.0-"); // 只针对6.0以下版本处理
        // Handled here only below API 23; on newer systems the resource-request overload below
        // handles main-frame errors.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && handleReceivedError(view, errorCode, description, failingUrl)) {
            return;
        } else {
            super.onReceivedError(view, errorCode, description, description);
        }
    }

    /**
     * 处理 MainFrame 的加载错误
     */
    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        WebUtils.logInfo(TAG, "onReceivedError 6.0+");

        // Only main-frame requests on API 21+ are handled. Error code and description are readable
        // only from API 23, otherwise -1 and an empty string are used. A missing request URL falls
        // back to the view's current URL.
        if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (request.isForMainFrame()) {   // 仅处理 MainFrame
                final int errorCode ;
                final String description ;
                if (error != null) {
                    errorCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? error.getErrorCode() : -1;
                    description = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? String.valueOf(error.getDescription()) : "";
                } else {
                    errorCode = -1;
                    description = "";
                }
                Uri uri = request.getUrl();
                if (handleReceivedError(view, errorCode, description, uri != null ? uri.toString() : webView.getUrl())) {
                    return ;
                }
            }
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The platform default cancels the load, so pages with certificate errors are not shown.
        super.onReceivedSslError(view, handler, error);
        Log.e(TAG, "call WebViewClient#onReceivedSslError; Current WebPage SSL has error. Don't ignore the problem by handler.proceed()");
    }

    /**
     * 处理非标准 URL（自定义 Scheme）的跳转
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebUtils.logDebug(TAG, "shouldOverrideUrlLoading:" + url);

        // Anything URLUtil accepts as a valid URL goes to the default handling; other schemes go
        // through handleCustomUrl.
        if (URLUtil.isValidUrl(url)) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        if (handleCustomUrl(view, url)) {
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
