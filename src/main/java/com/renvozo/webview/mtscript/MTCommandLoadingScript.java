/*
 * Shows or hides a loading indicator by passing the show parameter to the command listener's
 * setLoadingShown, then posts the default reply.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * <p>
 * 显示或隐藏加载框
 */
public class MTCommandLoadingScript extends MTCommandScript {

    public MTCommandLoadingScript(Activity activity, CommonWebView webView, Uri uri) {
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
                // Without a listener or activity the indicator stays as it is, but the reply is
                // still posted.
                if (commandListener != null && activity != null) {
                    commandListener.setLoadingShown(activity, model.show);
                }
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        /**
         * An omitted show stays false, so such a command asks for the indicator to be hidden.
         */
        public boolean show;
    }
}
