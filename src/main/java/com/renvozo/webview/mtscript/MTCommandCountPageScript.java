/*
 * Reports page dwell time to the web view's page-time listener. It calls onStart with the page
 * name when start is true and onFinish otherwise, then posts the default reply.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.callback.StringEventListener;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * <p>
 * 页面停留时长统计：start 为 true 时开始，否则结束
 */
public class MTCommandCountPageScript extends MTCommandScript {

    public MTCommandCountPageScript(Activity activity, CommonWebView webView, Uri uri) {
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
            protected void onModelReady(Model model) {
                CommonWebView webView = getWebView();
                // The listener is fetched from the web view, so a null web view, or one without a
                // listener, skips the timing.
                StringEventListener listener = webView == null ? null : webView.getWebPageTimeEventListener();
                // A missing page name also skips it; the reply is posted in every one of these
                // cases.
                if (listener != null && model.page != null) {
                    // An omitted start stays false, so such a command is reported as onFinish
                    // rather than onStart.
                    if (model.start) {
                        listener.onStart(model.page);
                    } else {
                        listener.onFinish(model.page);
                    }
                }
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        //页面名
        public String page;
        public boolean start;
    }
}
