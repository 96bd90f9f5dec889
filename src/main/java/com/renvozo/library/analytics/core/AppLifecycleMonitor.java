/*
 * Watches the provider's notify URI and turns the numeric key in each notified URI into app-level
 * callbacks. It holds two listener registries: ValueListener ones attached through attach, and
 * Lifecycle ones attached through the object returned by getBoolRegistrar. onChange maps key 102
 * to a value of 102 plus start, and key 103 to a value of 101 plus stop. Each dispatch is posted
 * through ThreadManager rather than run on the notifying thread.
 */
package com.renvozo.library.analytics.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.analytics.core.provider.ActivityTaskUri;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.Lifecycle;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;
import com.renvozo.library.analytics.sdk.observer.Subject;
import com.renvozo.library.analytics.sdk.observer.ValueListener;

public class AppLifecycleMonitor extends ContentObserver implements Subject<ValueListener> {
    /**
     * A separate Subject lets the same monitor accept a second registry type; attaching through it
     * only stores the registry in boolCallbacks.
     */
    private final Subject<Lifecycle> boolRegistrar = new Subject<Lifecycle>() {
        @Override
        public void attach(ObserverRegistry<Lifecycle> registry) {
            boolCallbacks = registry;
        }
    };

    private ObserverRegistry<ValueListener> intCallbacks;
    private ObserverRegistry<Lifecycle> boolCallbacks;

    public AppLifecycleMonitor(Context context) {
        // With a null Handler, onChange runs directly on the thread that delivers the
        // notification, which is why dispatch is moved off it through ThreadManager.post.
        super(null);

        final ContentResolver resolver = context.getContentResolver();

        // The URI is built from the TeemoContext context, while the resolver comes from the
        // constructor's own context argument.
        final Uri uri = Uri.parse(ActivityTaskUri.buildUri(TeemoContext.getInstance().getContext(), "notify"));

        try {
            // If registration throws, the error is only printed, and the monitor then receives no
            // notifications.
            resolver.registerContentObserver(uri, false, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyIntCallbacks(final int value) {
        // Returns before posting when no registry is attached or it is empty; the field is read
        // again inside the runnable when it finally runs.
        if (intCallbacks == null || intCallbacks.size() <= 0) {
            return;
        }

        ThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ValueListener application = intCallbacks.getProxy();
                application.onValue(value);
            }
        });
    }

    private void notifyBoolCallbacks(final boolean start) {
        if (boolCallbacks == null || boolCallbacks.size() <= 0) {
            return;
        }

        ThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Lifecycle application = boolCallbacks.getProxy();
                if (start) {
                    application.start();
                } else {
                    application.stop();
                }
            }
        });
    }

    public Subject<Lifecycle> getBoolRegistrar() {
        return boolRegistrar;
    }

    @Override
    public void attach(ObserverRegistry<ValueListener> registry) {
        intCallbacks = registry;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        TeemoLogger.debug("AppLifecycleMonitor", "On provider changed:%s", uri);

        if (uri == null) {
            return;
        }

        String key = uri.getQueryParameter("key");
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Keys other than 102 and 103 are ignored; a non-numeric key has its stack trace printed
        // and is dropped.
        try {
            int value = Integer.parseInt(key);
            if (value == 102) {
                notifyIntCallbacks(102);
                notifyBoolCallbacks(true);
            } else if (value == 103) {
                notifyIntCallbacks(101);
                notifyBoolCallbacks(false);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
