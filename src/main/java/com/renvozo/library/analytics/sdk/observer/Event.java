/*
 * Immutable event record carrying an optional value plus wall-clock and since-boot timestamps.
 */
package com.renvozo.library.analytics.sdk.observer;

import android.os.SystemClock;

/**
 * <p>事件的消息体</p>
 */

public class Event<Param> {
    /**事件发生的时间戳*/
    public final long timeMillis;
    /** 需要传递的新加值 可以为空 使用时请进行空值判断*/
    public final Param value;
    /**事件发生时的开机运行时间戳*/
    public final long elapsedRealtime;

    public Event(Param value) {
        this(value, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    /**
     * The boxed times are unboxed on assignment, so a null time throws NullPointerException.
     */
    public Event(Param value, Long timeMillis, Long elapsedRealtime) {
        this.value = value;
        this.timeMillis = timeMillis;
        this.elapsedRealtime = elapsedRealtime;
    }
}
