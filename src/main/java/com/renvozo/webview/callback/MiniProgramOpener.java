/*
 * Default handler for opening a WeChat mini program from a web view. It only writes an error-level
 * log line and uses none of its arguments.
 */
package com.renvozo.webview.callback;

import android.app.Activity;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTCommandMiniProgramScript;
import com.renvozo.webview.utils.WebUtils;

/**
 * 同 {@link WebViewClientListener} 一样需要对具体的的这个调用进行分离封装
 */
public class MiniProgramOpener {

    public void openWeChatMiniProgram(Activity activity, CommonWebView webView, MTCommandMiniProgramScript.Model model) {
        WebUtils.logError("CommonWebView", "call onOpenWeChatMiniProgram");
    }
}
