/*
 * Reports start and finish events, each identified by a string tag.
 */
package com.renvozo.webview.callback;

public interface StringEventListener {
    void onStart(String tag);
    void onFinish(String tag);
}
