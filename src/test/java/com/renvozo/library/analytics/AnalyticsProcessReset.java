package com.renvozo.library.analytics;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * On a device each start of the program is a new process; Robolectric keeps one class loader for
 * many tests. Before each test's Application is created, this clears the analytics SDK's
 * process-wide state (the started client, the providers' singletons, the activity states the
 * task provider counts, the gid updater's cache and throttle, and the crash handler it
 * installs), so every test starts the SDK as a fresh process does. The SDK's worker thread lives on, as its tasks may still run.
 */
public class AnalyticsProcessReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            // The SDK's classes are looked up through the running thread's context class loader.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The JVM keeps the default handler across tests, so one installed by an earlier
            // test's SDK would still catch this test's crashes.
            Thread.setDefaultUncaughtExceptionHandler(null);
            set(loader, "com.renvozo.library.analytics.BaseClient", "instance", null);
            set(loader, "com.renvozo.library.analytics.sdk.db.EventContentProvider", "instance", null);
            set(loader, "com.renvozo.library.analytics.sdk.db.EventDatabase", "instance", null);
            set(loader, "com.renvozo.library.analytics.sdk.content.TeemoEnv$StoragePaths", "cachedDataDir", null);
            set(loader, "com.renvozo.library.analytics.core.provider.ActivityTaskProvider", "currentState", 0);
            // These two fields are static final and cannot be replaced, so their objects are reset
            // in place.
            renew(loader, "com.renvozo.library.analytics.core.provider.ActivityTaskProvider", "stateCache");
            renew(loader, "com.renvozo.library.analytics.core.provider.ActivityTaskProvider", "launchTracker");
            // Robolectric empties the worker's queue between tests; idle handlers still waiting to
            // be added went with it
            set(loader, "com.renvozo.library.analytics.sdk.thread.IdleHandlerQueue", "pending", null);
            set(loader, "com.renvozo.library.analytics.gid.GidUpdater", "cachedGidInfo", null);
            set(loader, "com.renvozo.library.analytics.gid.GidUpdater", "updating", false);
            set(loader, "com.renvozo.library.analytics.gid.GidUpdater", "lastActiveTime", 0L);
            set(loader, "com.renvozo.library.analytics.gid.GidUpdater", "updateCount", 0);
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or set fails the setup of every test, instead of
            // letting stale state carry over.
            throw new IllegalStateException(e);
        }
    }

    private static void set(ClassLoader loader, String className, String name, Object value)
            throws ReflectiveOperationException {
        // With initialize false, the lookup does not run the class's static initializer; a class
        // not yet loaded already starts fresh.
        Field field = Class.forName(className, false, loader).getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the fields are static. Boxed values are unwrapped for
        // primitive fields, and a value of a wider type than the field throws
        // IllegalArgumentException.
        field.set(null, value);
    }

    /** Gives a static final object the state of a newly made one, field by field. */
    private static void renew(ClassLoader loader, String className, String name)
            throws ReflectiveOperationException {
        Field field = Class.forName(className, false, loader).getDeclaredField(name);
        field.setAccessible(true);
        Object current = field.get(null);
        // The runtime class needs a no-argument constructor, or NoSuchMethodException is thrown.
        java.lang.reflect.Constructor<?> constructor = current.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        // Only fields declared by the runtime class itself are copied, not those of its
        // superclasses. The object keeps its identity, so everything holding it sees the reset
        // state.
        for (Field member : current.getClass().getDeclaredFields()) {
            // Static fields belong to the class and are left as they are.
            if (!Modifier.isStatic(member.getModifiers())) {
                member.setAccessible(true);
                member.set(current, member.get(fresh));
            }
        }
    }
}
