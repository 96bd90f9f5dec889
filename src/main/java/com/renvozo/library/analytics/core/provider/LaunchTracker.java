/*
 * Turns per-Activity lifecycle reports into app-level state, launch events and sessions. A counter
 * of started pages drives it: the first start records app_start and opens or resumes a session,
 * and the last stop records app_end and schedules a delayed session end. A start before that delay
 * cancels the end so the session continues. Create and destroy move the state between 0 and 1 only
 * when the provider's total entry count crosses zero. Each event method returns the current state,
 * 0, 1 or 2, for the provider's transition check. Start source and extra values set beforehand are
 * consumed by the next launch records.
 */
package com.renvozo.library.analytics.core.provider;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.device.RandomUtil;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 应用生命周期监控
 */
class LaunchTracker {
    // 是否是第一个页面创建
    private final AtomicBoolean  firstOpenPending   = new AtomicBoolean(true);
    // 是否是最后一个页面销毁
    private final AtomicBoolean  firstClosePending  = new AtomicBoolean(true);
    // 是否是SDK生命周期内第一次打开Session
    private final AtomicBoolean  sessionStartPending = new AtomicBoolean(true);
    // 是否是SDK生命周期内第一次关闭Session
    private final AtomicBoolean  sessionStopPending  = new AtomicBoolean(true);
    // 是否是新 Session 的首次 app_start
    private final AtomicBoolean launchStartPending = new AtomicBoolean(false);
    // 当前处于活动状态的页面总数量
    private       AtomicInteger  activeCount        = new AtomicInteger(0);
    // 目前的 Session 信息
    private final SessionInfo sessionInfo = new SessionInfo();
    // Session 数据存储
    private final LongValueProvider sessionStore = new DbLongValueProvider();
    // App 启动埋点记录
    private final LaunchRecorder    launchRecorder   = new DefaultLaunchRecorder();

    /**
     * 0 nothing tracked, 1 tracked but none started, 2 at least one started.
     */
    private int state = 0;
    // 缓存首页的PageInfo数据
    private SoftReference<ActivityTaskParam> firstPageRef;
    // 从外界传入的启动来源
    private String startSource = null;
    private ContentValues startValues = null;
    private ContentValues stopValues = null;

    // 若App处在后台的情况下，延迟一段时间后判定 Session 停止
    // 如果后台时间内重新进入前台，则取消 Session 停止
    private final AtomicReference<SessionEndRunnable> pendingSessionEnd = new AtomicReference<>();

    /**
     * 返回的是当前活动页面总数量
     */
    public int getActiveCount() {
        return activeCount.get();
    }

    /**
     * Activity的Create操作
     *
     * @param param Activity的参数对象
     */
    public int onPageOpened(final ActivityTaskParam param) {
        // index and prevSize hold the total entry count before and after the create, so 0 and 1
        // mean the first tracked Activity appeared.
        if (param.index == 0 && param.prevSize == 1) {
            firstOpenPending.getAndSet(false);
            state = 1;
        }
        // Kept only while nothing is started and only with a non-empty intent. The soft reference
        // may be cleared, and it is reset at the last stop.
        if (firstPageRef == null && activeCount.get() == 0) {
            // 缓存首页的 param
            if (!TextUtils.isEmpty(param.intent)) {
                firstPageRef = new SoftReference<>(param);
                TeemoLogger.debug("AppAnalyzerImpl", "Save first opened PageInfo[%s]", param);
            }
        }
        return state;
    }

    /**
     * 设置 App 启动所传入的参数
     *
     * @param values 参数列表
     */
    public void setStartValues(ContentValues values) {
        startValues = values;
    }

    /**
     * 设置 App 启动来源
     *
     * @param source 启动来源
     */
    public void setStartSource(String source) {
        startSource = source;
    }

    /**
     * 设置 App 结束所传入的参数
     *
     * @param values 参数列表
     */
    public void setStopValues(ContentValues values) {
        stopValues = values;
    }

    /**
     * Activity的onStart操作
     *
     * @param param Activity的参数对象
     */
    public int onTaskStarted(final ActivityTaskParam param) {
        // Reaching 1 marks the first visible page. isCold is true only for the first start since
        // this tracker was created. startSession runs first because it may set launchStartPending,
        // which recordLaunchStart reads as isFirstStart.
        if (activeCount.incrementAndGet() == 1) {
            final boolean isCold = sessionStartPending.getAndSet(false);
            startSession(param); // 启动 Session
            recordLaunchStart(isCold, param); // 启动事件
            state = 2;
        }
        return state;
    }


    /**
     * Activity的onStop操作
     *
     * @param param Activity的参数对象
     */
    public int onTaskStopped(final ActivityTaskParam param) {
        // Reaching 0 marks the last visible page; the app_end record comes before the session end
        // is scheduled.
        if (activeCount.decrementAndGet() == 0) {
            firstPageRef = null;
            final boolean isCold = sessionStopPending.getAndSet(false);
            recordLaunchStop(isCold, param); // 关闭事件
            stopSession(param); // 关闭 Session
            state = 1;
        }
        return state;
    }

    /**
     * Activity的onDestroy操作
     *
     * @param param Activity的参数对象
     */
    public int onPageClosed(final ActivityTaskParam param) {
        // A count going from 1 to 0 means the last tracked Activity entry was removed.
        if (param.prevSize == 0 && param.index == 1) {
            firstClosePending.getAndSet(false);
            state = 0;
        }
        return state;
    }


    private void recordLaunchStart(boolean isCold, ActivityTaskParam param) {
        final ActivityTaskParam firstParam = firstPageRef != null ? firstPageRef.get() : null;
        // 当前页面没有 intent 而首页带有 intent 时，使用首页的 intent
        final boolean needOverride = firstParam != null && !TextUtils.isEmpty(firstParam.intent);
        final boolean shouldOverride = !TextUtils.isEmpty(param.intent);
        String intent = param.intent;
        // The first page's intent is used only when this page has none.
        if (needOverride && !shouldOverride) {
            intent = firstParam.intent;
            TeemoLogger.debug("AppAnalyzerImpl", "Override page started info[%s]", intent);
        }
        // True once per new session, because only startSession sets it.
        boolean isFirstStart = launchStartPending.getAndSet(false);
        long result = launchRecorder.recordLaunchStart(isCold, isFirstStart, param.time, intent, startSource, startValues);
        // Start values apply to one app_start; startSource stays until recordLaunchStop clears it.
        startValues = null;
        if (result <= 0) {
            TeemoLogger.error("AppAnalyzerImpl", "Failed store launch start:" + result);
        }
    }

    private void recordLaunchStop(boolean isCold, ActivityTaskParam param) {
        // Clears the source and both value sets so none carry over into the next launch.
        startSource = null;
        long result = launchRecorder.recordLaunchEnd(isCold, param.time, param.intent, stopValues);
        stopValues = null;
        startValues = null;
        if (result <= 0) {
            TeemoLogger.error("AppAnalyzerImpl", "Failed store launch stop:" + result);
        }
    }

    private void startSession(ActivityTaskParam param) {
        // A start within the end delay cancels the pending end, so the existing session id is
        // kept.
        SessionEndRunnable pendingEnd = pendingSessionEnd.getAndSet(null);
        if (pendingEnd != null) {
            // 取消尚未执行的 Session 结束任务
            ThreadManager.getInstance().cancel(pendingEnd);
        }
        synchronized (sessionInfo) {
            // Reset so stopSession can schedule an end again.
            sessionInfo.started = false;
            // The id is empty at first and after SessionEndRunnable has ended a session. Only then
            // is a new 32-character id made, its row id stored and a start broadcast sent.
            if (TextUtils.isEmpty(sessionInfo.sessionId)) { // 没有 Session ID，新开 Session
                launchStartPending.set(true);

                sessionInfo.sessionId = RandomUtil.randomString(32);
                TeemoLogger.debug("AppAnalyzerImpl", "Start new session:" + sessionInfo.sessionId);
                sessionInfo.startTime = sessionStore.queryLongByName(sessionInfo.sessionId);
                if (sessionInfo.startTime <= 0) {
                    TeemoLogger.error("AppAnalyzerImpl", "Failed store session start:" + sessionInfo.startTime);
                }
                broadcastSessionEvent("com.renvozo.library.analytics.ACTION_SESSION_START", sessionInfo.startTime, sessionInfo.sessionId);
            } else { // 还存在 Session ID 时
                sessionStore.queryLong(sessionInfo.startTime, sessionInfo.sessionId);
            }
        }
    }

    private void stopSession(ActivityTaskParam param) {
        synchronized (sessionInfo) {
            // started means an end task is already scheduled and neither cancelled by startSession
            // nor completed.
            if (sessionInfo.started) {
                return;
            }
            if (TextUtils.isEmpty(sessionInfo.sessionId)) {
                TeemoLogger.warn("AppAnalyzerImpl", "current session is already empty!");
                return;
            }
            // 延迟结束 Session ID，并且发送事件
            final int sessionTime = TeemoContext.getInstance().getStateStore().getSessionTimeMillis(10000);
            final long stopTime = param.time;
            sessionInfo.startTime = sessionStore.queryLongByName("");
            sessionInfo.started = true;
            // With a non-positive result no end task is posted and started stays true, so later
            // stops return early until a start resets it.
            if (sessionInfo.startTime > 0) {
                final SessionEndRunnable runnable =
                        new SessionEndRunnable(sessionInfo.startTime, // 开启延迟关闭 Session 任务时的行 ID
                                sessionInfo.sessionId); // 开启延迟关闭 Session 任务时的 ID
                pendingSessionEnd.set(runnable);
                ThreadManager.getInstance().postDelayed(runnable, sessionTime);
                TeemoLogger.debug("AppAnalyzerImpl", "Stop Session delay:" + sessionTime);
            } else {
                TeemoLogger.error("AppAnalyzerImpl", "Stop Session failed:" + sessionInfo.sessionId);
            }
        }
    }

    /**
     * Skipped when TeemoContext has no instance; otherwise sent locally with the session id and
     * row id as extras.
     */
    private void broadcastSessionEvent(String action, long startTime, String sessionId) {
        final TeemoContext teemoContext = TeemoContext.getInstance();
        if (teemoContext == null) {
            return;
        }
        final Intent intent = new Intent(action);
        intent.putExtra("EXTRA_SESSION_ID", sessionId);
        intent.putExtra("EXTRA_SESSION_ROW_ID", startTime);
        LocalBroadcastManager.getInstance(teemoContext.getContext()).sendBroadcast(intent);
    }

    /**
     * Fields are read and written only under the sessionInfo monitor.
     */
    private static class SessionInfo {
        public long    startTime;/*记录当前session对应的启动的在数据库中的rowId*/
        public String  sessionId; //session的唯一标识符,用来完成启动/Session事件的配对
        public boolean started; //当前session是否已经结束
    }

    private class SessionEndRunnable implements Runnable {

        private long   rowId;
        private String sessionId;

        SessionEndRunnable(long rowId, String id) {
            this.rowId = rowId;
            this.sessionId = id;
        }

        @Override
        public void run() {
            pendingSessionEnd.set(null);
            synchronized (sessionInfo) {
                // Session ID 与当前存的一致才能进行结束操作
                String presentId = sessionInfo.sessionId;
                // Ends the session only if its id is unchanged. Clearing the id makes the next
                // startSession open a new session, whose app_start carries first_start 1.
                if (TextUtils.equals(sessionId, presentId)) {
                    sessionInfo.started = false;
                    sessionInfo.sessionId = null;
                    sessionInfo.startTime = sessionStore.queryLongByName("");
                    broadcastSessionEvent("com.renvozo.library.analytics.ACTION_SESSION_END", sessionInfo.startTime, presentId);
                }
            }
        }
    }


}
