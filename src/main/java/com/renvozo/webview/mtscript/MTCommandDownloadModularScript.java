/*
 * Hands a module download to WebH5ModuleUtils.downloadModule, with the topic, zip url and force
 * flag from the parameters plus the activity, web view and command listener. It then posts the
 * default reply.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebH5ModuleUtils;

/**
 * <p>
 * 下载 H5 模块的 zip 包
 */
public class MTCommandDownloadModularScript extends MTCommandScript {

    public MTCommandDownloadModularScript(Activity activity, CommonWebView webView, Uri uri) {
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
                // Without an activity nothing is downloaded. topic and url are passed unchecked,
                // so their null handling rests with downloadModule.
                if (activity != null) {
                    WebH5ModuleUtils.downloadModule(activity, model.topic, model.url, getWebView(), commandListener,
                            model.force);
                }
                // The reply carries no download result; it is the same plain reply that the other
                // commands send.
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        //模块名
        public String topic;
        //zip 下载地址
        public String url;
        //强制下载
        public boolean force;
    }
}
