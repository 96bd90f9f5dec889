package com.renvozo.library.analytics.sdk.contract;

import android.support.annotation.AnyThread;

import com.renvozo.library.analytics.sdk.observer.Subject;
import com.renvozo.library.analytics.sdk.observer.ValueListener;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;

/**
 * 事件监听设置器.
 *
 */
@AnyThread
public interface ListenerSetter extends Subject<ValueListener> {

    /**
     * 单次追踪指定事件
     *
     * @param category 指定的事件类别
     * @param actions  指定的事件动作
     */
    @AnyThread void trackOnce(String category, IntentSpec.Rule... actions);

    /**
     * 追踪指定事件
     *
     * @param category 指定的事件类别
     * @param actions  指定的事件动作
     */
    @AnyThread void track(String category, IntentSpec.Rule... actions);

}
