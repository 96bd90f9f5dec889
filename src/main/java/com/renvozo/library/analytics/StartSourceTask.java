/*
 * Sends the start source to a content provider by inserting a row at the setStartSource URI. The
 * URI is keyed by this process id followed by ":0", e.g. "1234:0".
 */
package com.renvozo.library.analytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.renvozo.library.analytics.core.provider.ActivityTaskUri;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

class StartSourceTask implements Runnable {
    String startSource;

    @Override
    public void run() {
        String uriString = ActivityTaskUri.buildUri(TeemoContext.getInstance().getContext(), "setStartSource");
        Uri uri = Uri.parse(uriString).buildUpon().appendQueryParameter("key", android.os.Process.myPid() + ":0").build();
        ContentValues values = new ContentValues();
        values.put("startSource", startSource);
        ContentResolver resolver = TeemoContext.getInstance().getContext().getContentResolver();

        Uri value = null;
        try {
            // A thrown exception is printed and leaves value null, so both an exception and a null
            // insert result lead to the error log below.
            value = resolver.insert(uri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value == null) {
            TeemoLogger.error("SetupMainClient", "setStartSource failed:" + startSource);
        }
    }
}
