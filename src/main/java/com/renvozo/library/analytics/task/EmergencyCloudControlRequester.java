/*
 * Periodically downloads the emergency control JSON and stores it Base64-encoded under its own
 * storage key. The flow matches the regular cloud control requester, but it uses a separate
 * last-request preference key and a shorter 2-hour interval, so the two schedules never share
 * timing state. start and onEvent both go through requestIfDue. That method skips when GDPR is on,
 * a fetch thread exists, refresh is not permitted, or the interval since the last success has not
 * passed. Only a successful fetch and parse updates the saved time.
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
 * Download emergency cloud control settings from server.
 *
 */
public class EmergencyCloudControlRequester implements Lifecycle, EventListener {
    /**
     * Non-null while a fetch runs; set in RequestThread's constructor and cleared at the end of
     * run.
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
     * Request emergency cloud control if due.
     */
    private void requestIfDue() {
        if (TeemoContext.getInstance().isGdprEnabled() || thread != null) {
            return;
        }

        TeemoContext context = TeemoContext.getInstance();
        if (!PermissionPolicy.canRefresh(context, "EmergencyCloudControlRequester")) {
            return;
        }
        SharedPreferences sp = context.getRegistry().getPreferences();
        // Defaults to 0, so the first check after install is always due.
        long lastRequestTime = sp.getLong("EmergencyCloudLastRequestTime", 0);
        long offset = System.currentTimeMillis() - lastRequestTime;
        // For example, outside internal test a request 90 minutes after the last success is
        // skipped; one at 2 hours 1 minute proceeds.
        long delta = context.isInternalTest() ? 1000L * 60 * 5 : 1000L * 60 * 60 * 2;
        if (offset < delta) {
            return;
        }

        TeemoLogger.debug("EmergencyCloudControlRequester", "Request with timeout:[%s, %s]", offset, delta);
        new RequestThread().start();
    }

    /**
     * Fetch emergency control from server and save it.
     *
     * @return true if success fetch. false if tried but failed by network or parsing exception
     */
    private boolean fetchAndSave() {
        TeemoContext context = TeemoContext.getInstance();
        String controlUrl = context.getEmergencyControlUrl();
        HttpClient http = HttpClientFactory.createClient(controlUrl);

        // The response code is logged but not checked; a non-empty body that parses as a JSON
        // object is enough to succeed.
        HttpClient.HttpResponse response = http.get(controlUrl);
        byte[] body = response.getBody();
        if (body == null || body.length <= 0) {
            return false;
        }

        String data = new String(body);
        int responseCode = response.getCode();
        TeemoLogger.debug("EmergencyCloudControlRequester", "HttpCode:[%s] Body:%s", responseCode, data);
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            return false;
        }

        // The stored value is the re-serialised JSONObject, encoded with Base64.DEFAULT line
        // wrapping.
        String encode = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
        context.getRegistry().put(StorageKey.emergencyCloudControl, encode);
        return true;
    }

    /**
     * Internal thread to run {@code #fetchAndSave} method.
     */
    private class RequestThread extends Thread {
        RequestThread() {
            thread = this;
            this.setName("Teemo-EmergencyCloudControlRequester");
        }

        @Override
        public void run() {
            if (fetchAndSave()) {
                long currentTime = System.currentTimeMillis();
                TeemoContext context = TeemoContext.getInstance();
                // Only a successful fetch records the time, so a failed attempt is retried on the
                // next trigger instead of waiting 2 hours.
                context.getRegistry().getPreferences().edit().putLong("EmergencyCloudLastRequestTime", currentTime).apply();
                TeemoLogger.debug("EmergencyCloudControlRequester", "Refresh emergency cloud control success.");

            }

            // Cleared after success or failure so later triggers can start another fetch.
            thread = null;
        }
    }
}
