/*
 * Picks the callbacks to register: the full ActivityLifecycleListener unless the context reports
 * itself restricted, in which case RestrictedLifecycleListener.
 */
package com.renvozo.library.analytics.sdk.lifecycle;

import android.app.Application;

import com.renvozo.library.analytics.sdk.content.TeemoContext;

public class LifecycleCallbacksFactory {
    public static Application.ActivityLifecycleCallbacks createCallbacks(TeemoContext context) {
        if (!context.isRestricted()) {
            return new ActivityLifecycleListener();
        }
        return new RestrictedLifecycleListener();
    }
}
