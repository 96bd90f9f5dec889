/*
 * Receives a script's result string together with its common parameters.
 */
package com.renvozo.webview.callback;

import android.content.Context;

import java.util.HashMap;

public interface ScriptResultCallback {
    void onResult(Context context, String script, HashMap<String, String> commonParams, String result);
}
