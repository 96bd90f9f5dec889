/*
 * Plain holder for a script request: URL, parameters, a refresh flag and a timeout defaulting to
 * 20,000.
 */
package com.renvozo.webview.mtscript;

import java.util.HashMap;

public class ScriptRequestConfig {
    public int timeout = 20_000;
    public boolean forceRefresh = false;
    public String url;
    public HashMap<String, String> params;
}
