/*
 * Turns a page command into an app-internal broadcast. The action must begin with the fixed
 * prefix, and the intent is limited to the host's own package. The intent carries the page data
 * and the current page URL as extras. The page gets the default reply only after a broadcast is
 * sent.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebUtils;

/**
 * <p>
 * 通过广播传递数据（dispatch）
 */
public class MTCommandBroadcastScript extends MTCommandScript {

    public MTCommandBroadcastScript(Activity activity, CommonWebView webView, Uri uri) {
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
                sendActionBroadcast(model);
            }
        });
        return true;
    }

    protected boolean sendActionBroadcast(Model model) {
        final String allowedAction = "com.renvozo";
        // Actions that are empty or lack the prefix are dropped silently, with no reply to the
        // page.
        if (!TextUtils.isEmpty(model.action) && model.action.startsWith(allowedAction)) {
            try {
                Activity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent(model.action);
                    // setPackage keeps delivery to receivers inside this app.
                    intent.setPackage(activity.getPackageName());
                    if (model.data != null) {
                        // The data extra is left out, rather than set to null, when the page sent
                        // none.
                        intent.putExtra("data", model.data);
                    }

                    CommonWebView webView = getWebView();
                    intent.putExtra("source_url", webView.getUrl());
                    activity.sendBroadcast(intent);
                    WebUtils.logInfo("MTScript", "send broadcast - action:" + model.action + " data:" + model.data + " url: " + intent.getStringExtra("source_url"));

                    doJsPostMessage(getDefaultCmdJsPost());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;// 不管解析成功与否，都不阻塞后面的流程执行。
    }

    public static class Model implements UnProguard {
        public String action;
        public String data;

    }
}
