/*
 * Passes the share details from the parameters (title, image, description and link) to the command
 * listener's shareContent, together with the activity and a callback.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.callback.WebViewBridge;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * <p>
 * 分享当前页面（MTJs.callSharePageInfo 发出的标题、图片、描述和链接）
 */
public class MTCommandSharePageInfoScript extends MTCommandScript {

    public MTCommandSharePageInfoScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            protected void onModelReady(Model model) {
                Activity activity = getActivity();
                // With no listener or activity nothing is shared. Unlike most commands here, this
                // method posts no reply in either case.
                if (commandListener != null && activity != null) {
                    // The anonymous callback overrides nothing, so BridgeResultCallback's own
                    // defaults decide what happens with the share result.
                    commandListener.shareContent(activity, model.title, model.image, model.description, model.link,
                            new WebViewBridge.BridgeResultCallback() {
                            });
                }
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String title;
        public String image;
        public String description;
        public String link;
    }
}
