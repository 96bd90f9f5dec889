/*
 * Shared registry of pluggable command handlers. getProcessors returns the static list itself, so
 * every caller sees the same entries. Each processor offers two entry points: one for cases
 * needing the web view, and one needing only the Activity, where the web view may be null.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.callback.MiniProgramOpener;
import com.renvozo.webview.core.CommonWebView;

import java.util.ArrayList;

public abstract class MTScriptProcessor {
    private static ArrayList<MTScriptProcessor> processors = new ArrayList<>();
    private static MiniProgramOpener scriptHandler = null;

    public static ArrayList<MTScriptProcessor> getProcessors() {
        return processors;
    }

    /**
     * MTJs解析器，需要WebView的地方
     * @param webView
     * @param uri
     * @return
     */
    public abstract boolean handleWithWebView(CommonWebView webView, Uri uri);

    /**
     * MTJs解析器，只需要Activity的地方
     * @param activity
     * @param webView 可能存在空的地方
     * @param uri
     */
    public abstract boolean handleWithActivity(Activity activity, CommonWebView webView, Uri uri);
}
