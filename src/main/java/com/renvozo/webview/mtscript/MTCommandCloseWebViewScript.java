/*
 * Handles the close command by finishing the hosting Activity when one is still attached. It
 * reports the command as handled either way.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

// 关闭webview
public class MTCommandCloseWebViewScript extends MTCommandScript {

    public MTCommandCloseWebViewScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        // Subjects this command to the factory's 500 ms per-class throttle.
        return true;
    }
}
