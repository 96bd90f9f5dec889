/*
 * Takes an enabled flag from the command parameters and passes it, with the activity, to the
 * command listener's setWebViewBouncesEnabled. The default reply is posted either way.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * <p>
 * 开关页面滚到边缘时的回弹（Android 上为 over-scroll）
 */
public class MTCommandBouncesEnabledScript extends MTCommandScript {

    public MTCommandBouncesEnabledScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        // The work runs in onModelReady once requestParams has built a Model; execute returns true
        // in every case.
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            protected void onModelReady(Model model) {
                Activity activity = getActivity();
                // With no listener or activity the setting is left unchanged, but the reply below
                // is still posted.
                if (commandListener != null && activity != null) {
                    commandListener.setWebViewBouncesEnabled(activity, model.enabled);
                }
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        /**
         * When the parameters omit it, the field keeps Java's default false, so bounces are
         * switched off.
         */
        public boolean enabled;
    }
}
