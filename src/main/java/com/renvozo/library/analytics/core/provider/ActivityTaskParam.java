/*
 * Immutable record of one Activity lifecycle change, built by ActivityTaskProvider and read by
 * LaunchTracker to decide app-level state, launch events and sessions.
 */
package com.renvozo.library.analytics.core.provider;

import android.support.annotation.Nullable;

/**
 * Activity操作参数对象
 */
class ActivityTaskParam {
    // 本次操作前的Activity总数
    final int index;
    // 本次操作后的Activity总数
    final int prevSize;
    // 本次Activity之前的状态
    final int nowSize;
    // 本次Activity当前的状态
    final int prevState;
    // 本次操作Activity的Hash值
    final int hashCode;
    // 本次Activity名称
    @Nullable
    final String name;
    // 本次Activity所携带的Intent String化（不一定有）
    final String intent;
    // 本次操作发生的时间
    final long time;

    /**
     * buildTaskParam fills index with the count before the change, prevSize with the count after,
     * nowSize with the old state and prevState with the new one; the first create gives index 0
     * and prevSize 1.
     */
    public ActivityTaskParam(int index, int prevSize, int nowSize, int prevState, int hashCode, @Nullable String name,
                             String intent, long time) {
        this.index = index;
        this.prevSize = prevSize;
        this.nowSize = nowSize;
        this.prevState = prevState;
        this.hashCode = hashCode;
        this.name = name;
        this.intent = intent;
        this.time = time;
    }

    @Override
    public String toString() {
        // Sizes, states and intent are left out, so log lines show only hash, name and time.
        return "ActivityTaskParam{" +
                "mHashCode=" + hashCode +
                ", mName='" + name + '\'' +
                ", mTime=" + time +
                '}';
    }
}
