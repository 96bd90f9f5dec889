/*
 * Receives Activity lifecycle reports as insert calls whose path selects create, destroy, start,
 * stop or one of two settings, with a "pid:hashCode" key. It records each Activity's state in a
 * static ActivityStateCache and hands an ActivityTaskParam to a static LaunchTracker, whose
 * returned app-level state (0, 1 or 2) onStateChanged turns into a transition code sent to
 * observers of a "notify" URI. A stop that would end the last visible page is posted to
 * ThreadManager as a pending task, and a later start or destroy runs it early. A crash delete
 * replays stop and destroy for the Activities still cached for that process.
 */
package com.renvozo.library.analytics.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseIntArray;

import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.model.EventInfo;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

/**
 * 内部SDK的所有Activity声明周期拦截Provider。
 */
public final class ActivityTaskProvider extends ContentProvider {
    private static final String CLASS_TAG = "ActivityTaskProvider";

    /**
     * Static so every instance of this provider in the process shares one cache and one tracker.
     */
    private static final ActivityStateCache            stateCache    = new ActivityStateCache();
    private static final LaunchTracker                 launchTracker = new LaunchTracker();
    /**
     * Last app-level state reported by the tracker: 0 nothing tracked, 1 tracked but none started,
     * 2 at least one started.
     */
    private static int                                        currentState  = 0;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Set by the PageInvisibleRunnable constructor and cleared by its run, both under this
     * provider's monitor.
     */
    private Runnable pendingRunnable;

    /**
     * Cancels the pending task and runs it on the calling thread. The lock is reentrant, so run
     * finds itself still pending, clears the field and delivers the stop before the caller's own
     * event proceeds.
     */
    private void runPendingInvisible(final String command) {
        if (pendingRunnable != null) {
            synchronized (this) {
                if (pendingRunnable != null) {
                    ThreadManager.getInstance().cancel(pendingRunnable);
                    TeemoLogger.info(CLASS_TAG, "PageInvisibleDelayRunnable ahead with:[%s]", command);
                    pendingRunnable.run();
                }
            }
        }
    }

    /**
     * Path codes used by insert and delete; code 5 is served only by delete.
     */
    @Override
    public boolean onCreate() {
        Log.i("ActivityTaskProvider", "On Create with pid:" + Process.myPid());
        final String auth = ActivityTaskUri.getAuthority(getContext());
        uriMatcher.addURI(auth, "create", 1);
        uriMatcher.addURI(auth, "destroy", 2);
        uriMatcher.addURI(auth, "start", 3);
        uriMatcher.addURI(auth, "stop", 4);
        uriMatcher.addURI(auth, "crash", 5);
        uriMatcher.addURI(auth, "setStartSource", 6);
        uriMatcher.addURI(auth, "setAutoEventParams", 7);
        return true;
    }

    @Override
    public Uri insert(@NonNull final Uri uri, final ContentValues values) {
        final int code = uriMatcher.match(uri);
        TeemoLogger.debug(CLASS_TAG, "OnAction:%s with:%s", code, uri);
        // Every insert path, including the two settings, needs a numeric "pid:hashCode" key. A
        // missing or malformed key throws before the switch, and an unmatched code reaches the
        // UnsupportedOperationException.
        final String[] keys = uri.getQueryParameter("key").split(":");
        final int pid = Integer.parseInt(keys[0]);
        final int hashCode = Integer.parseInt(keys[1]);
        switch (code) {
            case 1:
                return handleCreate(pid, hashCode, values);
            case 2:
                return handleDestroy(pid, hashCode, values);
            case 3:
                return handleStart(pid, hashCode, values);
            case 4:
                return handleStop(pid, hashCode, values);
            case 6:
                return handleSetStartSource(values);
            case 7:
                return handleAutoEvent(uri.getQueryParameter("event"), values);
            default:
                break;
        }
        throw new UnsupportedOperationException("Unsupported URL " + uri);
    }

    /**
     * Reports the counts and states around the change back to the caller as query parameters of a
     * "return" URI.
     */
    private Uri buildReturnUri(final int prevSize, final int nowSize, final int prevState, final int nowState) {
        return Uri.parse(ActivityTaskUri.buildUri(getContext(), "return"))
                .buildUpon()
                .appendQueryParameter("prevSize", String.valueOf(prevSize))
                .appendQueryParameter("nowSize", String.valueOf(nowSize))
                .appendQueryParameter("prevState", String.valueOf(prevState))
                .appendQueryParameter("nowState", String.valueOf(nowState)).build();
    }

    private Uri handleCreate(final int pid, final int hashCode, final ContentValues values) {
        final ActivityStateCache cache = stateCache;
        final int pSize = cache.countStates();
        // Stores state 1. For the first Activity, pSize 0 becomes nowSize 1 and prevState is the
        // default 0.
        final int prevState = cache.putState(pid, hashCode, 1, 0);
        final int nowSize = cache.countStates();
        final ActivityTaskParam param = buildTaskParam(hashCode, pSize, nowSize, prevState, 1,
                values);
        onStateChanged(launchTracker.onPageOpened(param));
        return buildReturnUri(pSize, nowSize, prevState, 1);
    }

    private Uri handleDestroy(final int pid, final int hashCode, final ContentValues values) {
        final ActivityStateCache cache = stateCache;
        final int pSize = cache.countStates();
        // takeState removes the entry, so nowSize is pSize minus one when the Activity was cached.
        final int prevState = cache.takeState(pid, hashCode, 0);
        final int nowSize = cache.countStates();
        // 先执行尚未处理的延迟 stop
        runPendingInvisible("onDestroy");
        final ActivityTaskParam param = buildTaskParam(hashCode, pSize, nowSize, prevState, 0,
                values);
        onStateChanged(launchTracker.onPageClosed(param));
        return buildReturnUri(pSize, nowSize, prevState, 0);
    }

    private Uri handleStart(final int pid, final int hashCode, final ContentValues values) {
        final ActivityStateCache cache = stateCache;
        final int pSize = cache.countStates();
        final int prevState = cache.putState(pid, hashCode, 2, 0);
        final int nowSize = cache.countStates();
        final ActivityTaskParam param = buildTaskParam(hashCode, pSize, nowSize, prevState, 2,
                values);
        // Placed before runPendingInvisible: when A's deferred stop is pending with one active
        // page and B starts, the count goes to 2 with no app_start. The stop then brings it back
        // to 1 with no app_end, so the state stays 2.
        onStateChanged(launchTracker.onTaskStarted(param));
        // 执行尚未处理的延迟 stop
        runPendingInvisible("onStart");
        return buildReturnUri(pSize, nowSize, prevState, 2);
    }

    private Uri handleSetStartSource(final ContentValues values) {
        final int size = stateCache.countStates();
        launchTracker.setStartSource(values.getAsString("startSource"));
        // Equal sizes and zero states tell the caller nothing changed in the cache.
        return buildReturnUri(size, size, 0, 0);
    }

    private Uri handleAutoEvent(final String event, final ContentValues values) {
        final int size = stateCache.countStates();
        // Events other than app_start and app_end are ignored but still return a result URI.
        if ("app_start".equals(event)) {
            launchTracker.setStartValues(values);
        } else if ("app_end".equals(event)) {
            launchTracker.setStopValues(values);
        }
        return buildReturnUri(size, size, 0, 0);
    }

    private Uri handleStop(final int pid, final int hashCode, final ContentValues values) {
        final ActivityStateCache cache = stateCache;
        final int pSize = cache.countStates();
        // A stopped Activity goes back to state 1, the same value a create stores.
        final int prevState = cache.putState(pid, hashCode, 1, 0);
        final int nowSize = cache.countStates();
        final ActivityTaskParam param = buildTaskParam(hashCode, pSize, nowSize, prevState, 1,
                values);
        // A count of 1 means this stop would end the last visible page, so the decision waits for
        // a possible following start.
        if (launchTracker.getActiveCount() == 1) {
            // 最后一个活动页面的 stop 延迟处理
            TeemoLogger.info(CLASS_TAG, "PageInvisibleDelayRunnable submit with:[%s]", param);
            ThreadManager.getInstance().post(new PageInvisibleRunnable(param));
        } else {
            onStateChanged(launchTracker.onTaskStopped(param));
        }
        return buildReturnUri(pSize, nowSize, prevState, 1);
    }

    /**
     * Callers pass the count before the change in the slot named nowSize and the count after in
     * pSize, and both are forwarded in that order. A missing "time" value fails when the Long is
     * unboxed.
     */
    private ActivityTaskParam buildTaskParam(final int hashCode, final int nowSize, final int pSize,
                                             final int prevState, final int nowState, final ContentValues values) {
        final long time = values.getAsLong("time");
        final String activity = values.getAsString("name");
        final String intent = values.getAsString("intent");
        return new ActivityTaskParam(nowSize, pSize, prevState, nowState, hashCode, activity, intent, time);
    }

    @Override
    public Cursor query(@NonNull final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        // query, update and getType are not served; only insert and delete take requests.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(@NonNull final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void onStateChanged(final int nowState) {
        final int prevState = currentState;
        currentState = nowState;
        final int what;
        // Transition codes: 0→1 is 101, 1→2 is 102, 2→1 is 103 and 1→0 is 104. No change gives 0
        // and sends nothing. Any other pair, such as 0→2, is logged as an error and not notified.
        if (nowState == prevState) {
            what = 0;
        } else if (prevState == 0 && nowState == 1) {
            what = 101;
        } else if (prevState == 1 && nowState == 2) {
            what = 102;
        } else if (prevState == 2 && nowState == 1) {
            what = 103;
        } else if (prevState == 1 && nowState == 0) {
            what = 104;
        } else {
            what = -1;
        }
        if (what == -1) {
            TeemoLogger.error(CLASS_TAG, "App ChangedState calculate warring with:[%s, %s]", prevState, nowState);
        } else {
            TeemoLogger.debug(CLASS_TAG, "App ChangedState with:[%s, %s]->[%s]", prevState, nowState, what);
            if (0 != what) {
                notifyStateChanged(what);
            }
        }
    }

    @Override
    public String getType(@NonNull final Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(@NonNull final Uri uri, final String selection, final String[] selectionArgs) {
        final int code = uriMatcher.match(uri);
        TeemoLogger.debug(CLASS_TAG, "OnDelete:%s with:%s", code, uri);
        final String key = uri.getQueryParameter("key");
        final int pid;
        try {
            // The delete key is the process id alone; a missing or non-numeric key returns -1.
            pid = Integer.parseInt(key);
        } catch (final NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        // Returns -2 unless the path is "crash" and pid is non-zero, 0 when nothing is cached for
        // the process, and otherwise the number of entries replayed.
        if (pid != 0 && code == 5) {
            final String summary = uri.getQueryParameter("summary");
            final String stack = uri.getQueryParameter("detail");
            // The crash event is stored only when both summary and detail are present.
            if (summary != null && stack != null) {
                final EventInfo info = new EventInfo.EventInfoBuilder().setEventId("crash_info")
                        .setTime(System.currentTimeMillis()).setEventType(5).setEventSource(1)
                        .putParam("summary", summary).putParam("detail", stack).build();
                EventStoreManager.insertEvent(getContext(), info);
            }
            final SparseIntArray array = stateCache.copyStates(pid);
            if (array == null) {
                return 0;
            }
            // Synthetic values for the replayed callbacks: the current time with empty name and
            // intent.
            final ContentValues values = new ContentValues();
            values.put("time", System.currentTimeMillis());
            values.put("name", "");
            values.put("intent", "");
            final int size = array.size();
            for (int i = 0; i < size; ++i) {
                final int hashCode = array.keyAt(i);
                final int state = array.valueAt(i);
                // State 0 is only removed. State 2 gets a stop and then a destroy so the tracker's
                // active count drops, and state 1 gets a destroy alone.
                if (state == 0) {
                    stateCache.takeState(pid, hashCode, 0);
                } else {
                    if (state == 2) {
                        handleStop(pid, hashCode, values);
                    }
                    handleDestroy(pid, hashCode, values);
                }
            }
            TeemoLogger.info(CLASS_TAG, "Destroy %s page on crash.", size);
            return size;
        }
        return -2;
    }

    private void notifyStateChanged(final int what) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Observers read the transition code from the "key" query parameter; exceptions from
        // notifyChange are printed and not rethrown.
        final Uri uri = Uri.parse(ActivityTaskUri.buildUri(getContext(), "notify")).buildUpon()
                .appendQueryParameter("key", String.valueOf(what)).build();
        try {
            context.getContentResolver().notifyChange(uri, null);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deferred last-page stop. Constructing one replaces any earlier pending instance, and run
     * acts only while it is still the registered one, so a replaced or already-run instance does
     * nothing.
     */
    private class PageInvisibleRunnable implements Runnable {

        private final ActivityTaskParam param;

        PageInvisibleRunnable(final ActivityTaskParam param) {
            this.param = param;
            synchronized (ActivityTaskProvider.this) {
                pendingRunnable = this;
            }
        }

        @Override
        public void run() {
            synchronized (ActivityTaskProvider.this) {
                if (pendingRunnable != this) {
                    TeemoLogger.warn(CLASS_TAG, "PageInvisibleDelayRunnable cancel:[Cache isn't self!]");
                    return;
                }
                // The lock is released before onTaskStopped, so the tracker call runs outside the
                // provider monitor.
                pendingRunnable = null;
            }
            TeemoLogger.debug(CLASS_TAG, "PageInvisibleDelayRunnable real operation:[%s]", param);
            onStateChanged(launchTracker.onTaskStopped(param));
        }

    }

}
