/*
 * Passes a named statistics event and its string parameters, with the activity, to the command
 * listener's sendEvent, then posts the default reply.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

/**
 * <p>
 * 页面统计事件
 */
public class MTCommandCountScript extends MTCommandScript {

    public MTCommandCountScript(Activity activity, CommonWebView webView, Uri uri) {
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
                Activity activity = getActivity();
                // Events without a name are dropped, as are those with no listener or activity.
                // params may be null and is passed on as received.
                if (commandListener != null && activity != null && model.event != null) {
                    commandListener.sendEvent(activity, model.event, model.params);
                }
                // The reply goes out whether or not the event was sent.
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        //事件名
        public String event;
        //事件参数
        public HashMap<String, String> params;
    }
}
