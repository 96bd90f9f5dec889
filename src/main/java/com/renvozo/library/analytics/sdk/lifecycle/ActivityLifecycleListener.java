/*
 * Forwards Android activity callbacks to the dispatcher. Created, started, stopped and destroyed
 * each turn the Activity into an IntentInfo through the context's activity stream on the callback
 * thread, then pass it on with codes 1 to 4. Resumed, paused and save-state are ignored.
 */
package com.renvozo.library.analytics.sdk.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.intent.IntentInfo;

class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    private ActivityAsyncDispatcher dispatcher = new ActivityAsyncDispatcher();

    ActivityLifecycleListener() {
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        this.dispatcher.dispatch(TeemoContext.getInstance().getActivityStream().convert(activity), 1);
    }

    public void onActivityStarted(Activity activity) {
        IntentInfo intentInfo = TeemoContext.getInstance().getActivityStream().convert(activity);
        // Start rules are attached only when the converted info has a name and the activity
        // implements PageInfoProvider; otherwise includes stays as convert left it.
        if (intentInfo.name != null && (activity instanceof PageInfoProvider)) {
            intentInfo.includes = ((PageInfoProvider) activity).getStartPages();
        }
        this.dispatcher.dispatch(intentInfo, 2);
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
        IntentInfo intentInfo = TeemoContext.getInstance().getActivityStream().convert(activity);
        if (intentInfo.name != null && (activity instanceof PageInfoProvider)) {
            // Mirrors onActivityStarted, but the stop rules go into excludes rather than includes.
            intentInfo.excludes = ((PageInfoProvider) activity).getStopPages();
        }
        this.dispatcher.dispatch(intentInfo, 3);
    }

    public void onActivityDestroyed(Activity activity) {
        this.dispatcher.dispatch(TeemoContext.getInstance().getActivityStream().convert(activity), 4);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
