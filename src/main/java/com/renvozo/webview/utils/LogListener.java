/*
 * Callback receiving the tag and message pairs forwarded by WebUtils.logMessage.
 */
package com.renvozo.webview.utils;

public interface LogListener {
    void onLog(String tag, String message);
}
