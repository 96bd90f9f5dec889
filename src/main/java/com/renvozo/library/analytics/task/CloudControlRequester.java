/*
 * Periodically downloads a JSON control document and stores it Base64-encoded in the registry.
 * Both start and onEvent go through requestIfDue. It skips when GDPR is on, a request thread
 * exists, refresh is not permitted, or too little time has passed since the last successful fetch:
 * 5 minutes in internal test, 12 hours otherwise. The fetch runs on its own thread. The timestamp
 * is saved only when fetching and parsing succeed, so a failure is retried on the next trigger.
 */
package com.renvozo.library.analytics.task;

import android.content.SharedPreferences;
import android.util.Base64;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.EventListener;
import com.renvozo.library.analytics.sdk.observer.Lifecycle;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.network.HttpClient;
import com.renvozo.library.analytics.sdk.network.HttpClientFactory;
import com.renvozo.library.analytics.sdk.permission.PermissionPolicy;
import com.renvozo.library.analytics.sdk.storage.StorageKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download cloud control settings from server.
 *
 */
public class CloudControlRequester implements Lifecycle, EventListener {
    /**
     * Non-null while a fetch runs; RequestThread's constructor sets it and run clears it at the
     * end.
     */
    private RequestThread thread;

    @Override
    public void start() {
        requestIfDue();
    }

    @Override
    public void stop() {
    }

    @Override
    public void onEvent(Event<String> event) {
        requestIfDue();
    }

    /**
     * Request cloud control if due.
     */
    private void requestIfDue() {
        if (TeemoContext.getInstance().isGdprEnabled() || thread != null) {
            return;
        }

        TeemoContext context = TeemoContext.getInstance();
        if (!PermissionPolicy.canRefresh(context, "CloudControlRequester")) {
            return;
        }
        SharedPreferences sp = context.getRegistry().getPreferences();
        // Defaults to 0, so the first call is always due.
        long lastRequestTime = sp.getLong("CloudLastRequestTime", 0);
        long offset = System.currentTimeMillis() - lastRequestTime;
        // For example, in internal test a request 3 minutes after the last success is skipped; one
        // 6 minutes after proceeds.
        long delta = context.isInternalTest() ? 1000L * 60 * 5 : 1000L * 60 * 60 * 12;
        if (offset < delta) {
            return;
        }

        TeemoLogger.debug("CloudControlRequester", "Request with timeout:[%s, %s]", offset, delta);
        new RequestThread().start();
    }

    /**
     * Fetch control from server and save it.
     *
     * @return true if success fetch. false if tried but failed by network or parsing exception
     */
    private boolean fetchAndSave() {
        TeemoContext context = TeemoContext.getInstance();
        String controlUrl = context.getCloudControlUrl();
        HttpClient http = HttpClientFactory.createClient(controlUrl);

        // The status code only goes to the log; any non-empty body that parses as a JSON object is
        // stored.
        HttpClient.HttpResponse response = http.get(controlUrl);
        byte[] body = response.getBody();
        if (body == null || body.length <= 0) {
            return false;
        }

        String data = new String(body);
        TeemoLogger.debug("CloudControlRequester", "HttpCode:[%s] Body:%s", response.getCode(), data);
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            return false;
        }

        // The parsed object is re-serialised before encoding, so the stored text is JSONObject's
        // form rather than the raw body; Base64.DEFAULT also inserts line breaks.
        String encode = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
        context.getRegistry().put(StorageKey.cloudControl, encode);
        return true;
    }

    /**
     * Internal thread to run {@code #fetchAndSave} method.
     */
    private class RequestThread extends Thread {
        RequestThread() {
            CloudControlRequester.this.thread = this;
            this.setName("Teemo-CloudControlRequester");
        }

        @Override
        public void run() {
            if (fetchAndSave()) {
                long currentTime = System.currentTimeMillis();
                TeemoContext context = TeemoContext.getInstance();
                // apply writes the timestamp asynchronously; the next due check reads it from the
                // same preferences.
                context.getRegistry().getPreferences().edit().putLong("CloudLastRequestTime", currentTime).apply();
                TeemoLogger.debug("CloudControlRequester", "Refresh cloud control success.");
            }

            // Cleared whether or not the fetch succeeded, so the next trigger can start a new
            // thread.
            thread = null;
        }
    }
}
