package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.renvozo.webview.utils.WebUtils;

/**
 * Hands the page's non-http URLs to the system: phone and mail links before anything else, and
 * every other scheme nothing in the page's chain handled (app deep links).
 */
public class ScriptDispatcher {

    private static final String TAG = "ScriptDispatcher";

    /**
     * @return true if the URL was a phone or mail link and was handed to the system
     */
    public static boolean handleUrl(Context context, String url) {
        // Only tel: and mailto: prefixes are claimed, matched case-sensitively; an empty URL or
        // any other scheme returns false and is left to the caller.
        if (TextUtils.isEmpty(url)
                || !(url.startsWith(WebView.SCHEME_TEL) || url.startsWith(WebView.SCHEME_MAILTO))) {
            return false;
        }
        startView(context, url);
        return true;
    }

    /**
     * Opens the URL with the app that handles its scheme, if one is installed.
     */
    public static void handleUnhandledUrl(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            startView(context, url);
        }
    }

    private static void startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context requires a new task; without the flag
        // the platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            WebUtils.logWarn(TAG, "no app for " + url);
        }
    }
}
