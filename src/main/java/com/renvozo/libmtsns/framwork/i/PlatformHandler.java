/*
 * Base for every platform handler: keeps a weak reference to the current Activity, a shared
 * default Listener and a PlatformConfig loaded on first use. Callers hand Params to start, which
 * checks that the Activity is alive and the login state before calling the subclass's doStart
 * directly or through runOnReady. The notify and send helpers post listener calls to the
 * Activity's UI thread and drop them when the Activity is gone or finishing; a per-request
 * Listener, when given, takes precedence over the shared one. PlatformManager caches instances,
 * reattaches Activities and clears listeners on them.
 */
package com.renvozo.libmtsns.framwork.i;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renvozo.libmtsns.framwork.PlatformManager;
import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.libmtsns.framwork.util.SNSLog;

import java.lang.ref.WeakReference;

public abstract class PlatformHandler {

    /**
     * Weak so a cached handler does not keep its Activity alive; getActivity may therefore return
     * null.
     */
    private WeakReference<Activity> activityRef;
    private Listener listener;
    private PlatformConfig config;

    protected PlatformHandler(Activity activity) {
        attachActivity(activity);
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * Also treats a finishing Activity as absent, unlike getActivity.
     */
    @Nullable
    public Activity getActivityIfAlive() {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
            if (activity != null && activity.isFinishing())
                activity = null;
        }
        return activity;
    }

    /**
     * Loaded once from PlatformManager by this subclass's package; throws RuntimeException when no
     * config matches.
     */
    protected PlatformConfig getConfig() {
        if(config == null) {
            config = PlatformManager.getPlatformConfig(getActivity(), this.getClass());
        }
        return config;
    }

    protected boolean isActive() {
        if (getActivityIfAlive() != null) {
            return true;
        } else {
            SNSLog.d("Platform context error." + "Please check context availability");
            return false;
        }
    }

    /**
     * Uses callback if given, else the shared listener as read on the UI thread at run time; with
     * neither, the result is dropped.
     */
    protected void notifyResult(final int requestCode, final int result, final Listener callback) {
        Activity activity = getActivityIfAlive();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Listener listener;
                if (callback != null) {
                    listener = callback;
                } else {
                    if (PlatformHandler.this.listener == null) return;
                    listener = PlatformHandler.this.listener;
                }
                listener.onResult(PlatformHandler.this, requestCode, result);
            }
        });
    }

    protected void notifyFailure(final int requestCode, final ShareResult result, final Listener callback, final Object... params) {
        Activity activity = getActivityIfAlive();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Listener listener;
                if (callback != null) {
                    listener = callback;
                } else {
                    if (PlatformHandler.this.listener == null) return;
                    listener = PlatformHandler.this.listener;
                }
                listener.onFailure(PlatformHandler.this, requestCode, result, params);
            }
        });
    }

    /**
     * Always goes to the shared listener, ignoring any per-request callback.
     */
    protected void sendFailure(final int requestCode, final ShareResult result, final Object... params) {
        Activity activity = getActivityIfAlive();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(PlatformHandler.this, requestCode, result, params);
                }
            }
        });
    }

    protected void notifyCode(final int requestCode, final Listener callback) {
        Activity activity = getActivityIfAlive();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Listener listener;
                if (callback != null) {
                    listener = callback;
                } else {
                    if (PlatformHandler.this.listener == null) return;
                    listener = PlatformHandler.this.listener;
                }
                listener.onStatus(PlatformHandler.this, requestCode);
            }
        });
    }


    /**
     * Like notifyCode but only ever reaches the shared listener.
     */
    protected void notifyStatus(final int status) {
        Activity activity = getActivityIfAlive();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStatus(PlatformHandler.this, status);
                }
            }
        });

    }

    protected abstract ShareResult buildResult(int status);


    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onNewIntent(Intent intent) {
    }

    // 返回 true 时 start() 跳过登录检查
    public abstract boolean isLoggedIn();

    public abstract void onErrorCode(int errorCode);

    public void attachActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Null by default, so dispatchActivityResult never routes results here until a subclass lists
     * its request codes.
     */
    public int[] getRequestCodes() {
        return null;
    }

    /**
     * When isLoggedIn returns true, or when checkLogin is false, the request starts at once. With
     * loginFirst it waits for runOnReady. Otherwise the listener gets an ERROR_LOGIN failure with
     * code 65537.
     */
    public void start(Params params) {
        // Also returns early, without a callback, when the Activity is gone or finishing.
        if (params == null || !isActive()) {
            SNSLog.d("Input params is null,Please check params availability!");
            return;
        }
        // checkLogin false runs doStart at once; checkLogin true while logged out with loginFirst
        // true defers to runOnReady, whose callback checks isActive again because the Activity may
        // have finished meanwhile.
        if (!params.checkLogin || isLoggedIn()) {
            doStart(params);
        } else if (params.loginFirst) {
            runOnReady(new Callback() {
                @Override
                public void run() {
                    if (!isActive()) return;
                    doStart(params);
                }
            });
        } else {
            // This failure goes to the shared listener directly on the calling thread, not through
            // notifyFailure, and params.callback is not used.
            Listener callback = listener;
            Activity activity = getActivityIfAlive();
            if (callback != null && activity != null) {
                callback.onFailure(this, 65537,
                        ShareResult.fromCode(activity, ShareResult.ERROR_LOGIN));
            }
        }
    }

    public void startWith(RequestCode requestCode) {
        startWith(requestCode, null);
    }

    /**
     * The base version does nothing, so startWith has no effect unless a subclass overrides it.
     */
    protected void startWith(final RequestCode requestCode, final Callback callback){}

    protected abstract void runOnReady(Callback callback);

    protected abstract void doStart(@NonNull Params params);

    public abstract void execute();

    public void reexecute() {
        execute();
    }

    public interface Callback {
        void run();
    }

    public static abstract class Params {
        public String title;
        public String content;
        /**
         * Only subclasses can turn off the login gate; it is on by default.
         */
        protected boolean checkLogin = true;
        public boolean loginFirst = false;
        public Listener callback = null;

        protected Params() {
        }

        protected abstract int getRequestType();
    }


    public static abstract class RequestCode {

        public int getCode() {
            // The default equals the request type start uses when reporting a login failure.
            return 65537;
        }

    }
}
