/*
 * Turns mtcommand URIs from the page into script objects and runs them. createScript checks the
 * scheme, and createScriptByHost picks a script class by a case-insensitive host match.
 * executeCommand attaches the bridge callback, applies a 500 ms throttle keyed by script class for
 * scripts that ask for it, then calls execute. The throttle state is one static map shared by
 * every caller in the process.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.callback.WebViewBridge;
import com.renvozo.webview.core.CommonWebView;

import java.util.HashMap;
import java.util.Map;

public class MTCommandFactory {

    /**
     * Maps a script class name to the time of its last request in milliseconds. Entries are only
     * added or overwritten, never removed.
     */
    private static Map<String, Long> lastRequestTimes = new HashMap<>();

    public static MTCommandScript createScript(Activity activity, CommonWebView webView, Uri uri) {
        MTCommandScript script = null;
        // A null URI or a URI without a scheme yields null, which means the URL is not a command.
        // The scheme comparison is case-sensitive, unlike the host matching below.
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme != null && "mtcommand".equals(scheme)) {
            script = createScriptByHost(activity, webView, uri);
        }
        return script;
    }

    /**
     * Returns false for an unknown command and true for a throttled one. In every other case it
     * returns whatever the script's execute reports.
     */
    public static boolean executeCommand(Activity activity, CommonWebView webView, Uri uri, WebViewBridge callback) {
        MTCommandScript script = createScript(activity, webView, uri);
        boolean matched = script != null;
        if (matched) {
            // The listener is attached before execute, so the script can reach the bridge while it
            // runs.
            script.setCommandScriptListener(callback);
            boolean intervalChecked = script.isNeedProcessInterval();
            String key = script.getClass().getName();
            // A throttled call still returns true, so the caller treats the URL as consumed, but
            // execute never runs.
            if (intervalChecked && isThrottled(key)) {
                return true;
            }
            matched = script.execute();
        }
        return matched;
    }

    /**
     * The stored time is rewritten on every call, throttled or not. For example, calls at 1000,
     * 1300 and 1700 ms give diffs of 300 and 400, so both later calls are throttled: steady
     * requests under 500 ms apart stay blocked. The method is synchronized because the HashMap
     * itself is not thread-safe.
     */
    public static synchronized boolean isThrottled(String key) {
        Long lastRequestTime = lastRequestTimes.get(key); // 当前缓存的上次请求的时间。
        boolean throttled = false;
        if (lastRequestTime != null) {
            long diff = System.currentTimeMillis() - lastRequestTime;
            if (diff >= 0 && diff < 500) { // 两次请求的时间间隔可能出现负数，为避免这种错误，直接把间隔大于0小于500的时间都归结为限流。
                throttled = true;
            }
        }
        lastRequestTimes.put(key, System.currentTimeMillis()); // 更新最新的请求时间。
        return throttled;
    }

    private static MTCommandScript createScriptByHost(Activity activity, CommonWebView webView, final Uri uri) {
        String host = uri.getHost();
        // An empty host is reported as unmatched, the same as an unknown host.
        if (TextUtils.isEmpty(host)) {
            return null;
        } else if (host.equalsIgnoreCase("closeWebview")) {
            return new MTCommandCloseWebViewScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("getNetwork")) {
            return new MTCommandNetworkTypeScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("getproxy")
                || host.equalsIgnoreCase("postproxy")
                || host.equalsIgnoreCase("mtgetproxy")
                || host.equalsIgnoreCase("mtpostproxy")) {
            // All four proxy hosts share one script, which reads the host again to choose between
            // GET and POST and to decide on the whitelist check.
            return new MTCommandRequestProxyScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("localstorageget") || host.equalsIgnoreCase("localstorageset")) {
            return new MTCommandStorageScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("openapp")) {
            return new MTCommandOpenAppScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("isappinstalled")) {
            return new MTCommandCheckAppInstalledScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("link")) {
            return new MTCommandOpenWebViewScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("count")) {
            return new MTCommandCountScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("sharePageInfo")) {
            return new MTCommandSharePageInfoScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("saveImage")) {
            return new MTCommandDownloadImageScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("downloadmodule")) {
            return new MTCommandDownloadModularScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("loading")) {
            return new MTCommandLoadingScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("goBack")) {
            return new MTCommandGoBackScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("getImageBase64")) {
            return new MTCommandImageBase64GetScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("openPhotoLibrary")) {
            return new MTCommandOpenAlbumScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("openCamera")) {
            return new MTCommandOpenCameraScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("sharePhoto")) {
            return new MTCommandSharePhotoScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("setWebViewBouncesEnabled")) {
            return new MTCommandBouncesEnabledScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("drawImage")) {
            return new MTCommandDrawImageScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("countPage")) {
            return new MTCommandCountPageScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("broadcast")) {
            return new MTCommandBroadcastScript(activity, webView, uri);
        } else if (host.equalsIgnoreCase("setTitle")) {
            return new MTCommandSetTitleScript(activity, webView, uri);
        }
        return null;
    }

    /**
     * Only a case-sensitive prefix test. A true result does not mean createScriptByHost will
     * recognise the host.
     */
    public static boolean isCommand(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("mtcommand");
    }
}
