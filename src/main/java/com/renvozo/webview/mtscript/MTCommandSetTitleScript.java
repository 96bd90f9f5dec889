/*
 * Sets the title by calling the web view's own WebChromeClient.onReceivedTitle with the content
 * parameter. The title thus takes the same route as one the page reports itself. The default reply
 * follows.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebChromeClient;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * <p>
 * 设置页面标题：交给 WebChromeClient.onReceivedTitle，和页面自己的标题走同一条路
 */
public class MTCommandSetTitleScript extends MTCommandScript {

    public MTCommandSetTitleScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            public void onModelReady(Model model) {
                CommonWebView webView = getWebView();
                String title = "";
                if (webView != null) {
                    WebChromeClient client = null;
                    // WebView.getWebChromeClient exists only from API 26 (Android 8.0). Below that
                    // the client stays null and the title is not set at all.
                    if (Build.VERSION.SDK_INT >= 26) {
                        client = webView.getWebChromeClient();
                    }
                    if (client != null) {
                        // A null content becomes an empty title, so onReceivedTitle is never
                        // handed null.
                        if (model.content != null) {
                            title = model.content;
                        }

                        client.onReceivedTitle(webView, title);
                    }
                }
                // The reply is posted even when no web view or client was found.
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        //标题
        public String content;
    }
}
