/*
 * Pairs script evaluations with callbacks: executeWithCallback stores the callback under a new
 * numeric key and makes the page call prompt with the marker "MTJs:commonJsExecute#" plus the key
 * and the script's value. handlePromptResult recognizes that marker, removes the matching callback
 * and runs it on the UI thread, and clearCallbacks drops all pending entries.
 */
package com.renvozo.webview.core;

import android.text.TextUtils;

import com.renvozo.webview.utils.UiThreads;
import com.renvozo.webview.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

public class JsExecutor {

    /**
     * Starts at 0, so the first key is "1". clearCallbacks resets it, so keys restart after a
     * clear.
     */
    private long callbackCounter = 0;
    private Map<String, JsValueCallback> callbacks = new HashMap<>();

    public static boolean isJsExecuteMessage(String message) {
        return !TextUtils.isEmpty(message) && message.startsWith("MTJs:commonJsExecute");
    }

    public void clearCallbacks() {
        WebUtils.logInfo("CommonWebView[JavascriptExecutor]", "clear");
        callbacks.clear();
        callbackCounter = 0;
    }

    public void executeWithCallback(CommonWebView webView, String command, JsValueCallback callback) {
        // 1. put callback
        long serialNumber = ++callbackCounter;
        // Example: with the counter at 0 and command "document.title", the page runs
        // prompt('MTJs:commonJsExecute#1',document.title).
        String callbackKey = String.valueOf(serialNumber);
        callbacks.put(callbackKey, callback);
        WebUtils.logInfo("CommonWebView[JavascriptExecutor]", "put key:" + callbackKey + " [" + hashCode() + "]");

        // 2. send message
        webView.loadUrl("javascript:prompt('"
                + "MTJs:commonJsExecute" + "#" + callbackKey + "'," + command + ")");
    }

    public boolean handlePromptResult(String originUrl, String value) {
        if (TextUtils.isEmpty(originUrl) || !originUrl.startsWith("MTJs:commonJsExecute")) {
            return false;
        }

        String[] originUrlArr = originUrl.split("#");
        // Numeric keys contain no "#", so a marker from executeWithCallback splits into exactly
        // two parts; any other shape is not treated as a result.
        if (originUrlArr.length != 2) {
            return false;
        }

        // 1. get callback
        String callbackKey = originUrlArr[1];
        value = WebUtils.unescapeUnicode(value);
        WebUtils.logDebug("CommonWebView[JavascriptExecutor]", "[" + callbackKey + "]onReceiveValue:" + value);
        WebUtils.logInfo("CommonWebView[JavascriptExecutor]", "remove key:" + callbackKey + " [" + hashCode() + "]");
        // Removing the callback means each key fires at most once. A stale or cleared key only
        // logs, yet true is still returned so the prompt counts as consumed.
        final JsValueCallback callback = callbacks.remove(callbackKey);
        if (callback != null) {
            // 2. fire callback
            final String callbackValue = value;
            UiThreads.post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(callbackValue);
                }
            });
        } else {
            WebUtils.logError("CommonWebView[JavascriptExecutor]", "callback is null");
        }

        return true;
    }

}
