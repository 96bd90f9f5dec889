/*
 * Passes each activity lifecycle step on to a content provider as an inserted row. Each walker
 * callback builds a provider URI for its step name ("create", "start", "stop" or "destroy")
 * through ActivityTaskUri. It then inserts one row holding the page name, event time and intent
 * summary. The URI carries a key built from this process id and event.value.type, so rows from
 * different processes get distinct keys.
 */
package com.renvozo.library.analytics.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Process;

import com.renvozo.library.analytics.core.provider.ActivityTaskUri;
import com.renvozo.library.analytics.sdk.contract.NodeWalker;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.intent.IntentInfo;

public final class ActivityTaskSender
    implements NodeWalker<Event<IntentInfo>> {
    /**
     * The action argument is a full URI string rather than a bare step name; the key is appended
     * to it as a query parameter.
     */
    private void insertTask(String action, Event<IntentInfo> event) {
        String taskKey = buildTaskKey(event);

        Uri uri = Uri.parse(action).buildUpon().appendQueryParameter("key", taskKey).build();

        ContentValues values = new ContentValues();
        values.put("name", event.value.name);
        values.put("time", event.timeMillis);

        String infoSummary = event.value.getSummary();
        values.put("intent", infoSummary);

        ContentResolver resolver = TeemoContext.getInstance().getContext().getContentResolver();

        Uri newUri = null;
        // Provider exceptions are printed and swallowed so a failed insert never breaks the
        // caller's lifecycle callback; both a thrown exception and a null result from insert end
        // in the error log below.
        try {
            newUri = resolver.insert(uri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (newUri == null) {
            TeemoLogger.error("ActivityTask", "OptionTask failed:" + action);
        }
    }

    private String buildTaskKey(Event<IntentInfo> event) {
        // Example: pid 1234 and type 7 give the key "1234:7".
        return Process.myPid() + ":" + event.value.type;
    }

    public void sendCreate(Event<IntentInfo> event) {
        Context context = TeemoContext.getInstance().getContext();
        insertTask(ActivityTaskUri.buildUri(context, "create"), event);
    }

    @Override
    public void onEnter(Event<IntentInfo> event) {
        sendCreate(event);
    }

    public void sendStart(Event<IntentInfo> event) {
        Context context = TeemoContext.getInstance().getContext();
        insertTask(ActivityTaskUri.buildUri(context, "start"), event);
    }

    @Override
    public void onVisit(Event<IntentInfo> event) {
        sendStart(event);
    }

    public void sendStop(Event<IntentInfo> event) {
        Context context = TeemoContext.getInstance().getContext();
        insertTask(ActivityTaskUri.buildUri(context, "stop"), event);
    }

    @Override
    public void onLeave(Event<IntentInfo> event) {
        sendStop(event);
    }

    public void sendDestroy(Event<IntentInfo> event) {
        Context context = TeemoContext.getInstance().getContext();
        insertTask(ActivityTaskUri.buildUri(context, "destroy"), event);
    }

    @Override
    public void onExit(Event<IntentInfo> event) {
        sendDestroy(event);
    }
}
