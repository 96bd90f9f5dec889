/*
 * Steps the web view back through its history, or finishes the activity when there is no page to
 * go back to.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * <p>
 * 返回上一页，没有上一页时关闭页面
 */
public class MTCommandGoBackScript extends MTCommandScript {

    public MTCommandGoBackScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        CommonWebView webView = getWebView();
        Activity activity = getActivity();
        // A null web view also leads to finish, since the first branch needs a web view that can
        // go back. No reply is posted to the page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (activity != null) {
            activity.finish();
        }
        return true;
    }
}
