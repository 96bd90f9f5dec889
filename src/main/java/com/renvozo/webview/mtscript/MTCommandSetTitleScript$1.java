package com.renvozo.webview.mtscript;

import android.os.Build;
import android.webkit.WebChromeClient;

import com.renvozo.webview.core.CommonWebView;

class MTCommandSetTitleScript$1 extends MTCommandScript.ParamModelCallback<MTCommandSetTitleScript.Model> {

    final MTCommandSetTitleScript script;

    MTCommandSetTitleScript$1(MTCommandSetTitleScript script, Class modelClass) {
        script.super(modelClass);
        this.script = script;
    }

    @Override
    public void onModelReady(MTCommandSetTitleScript.Model model) {
        CommonWebView webView = script.getWebView();
        String title = "";
        if (webView != null) {
            WebChromeClient client = null;
            if (Build.VERSION.SDK_INT >= 26) {
                client = webView.getWebChromeClient();
            }
            if (client != null) {
                if (model.content != null) {
                    title = model.content;
                }

                client.onReceivedTitle(webView, title);
            }
        }
        script.doJsPostMessage(script.getDefaultCmdJsPost());
    }
}
