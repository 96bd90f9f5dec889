package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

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
        requestParams(new MTCommandSetTitleScript$1(this, Model.class));
        return true;
    }

    public static class Model implements UnProguard {
        //标题
        public String content;
    }
}
