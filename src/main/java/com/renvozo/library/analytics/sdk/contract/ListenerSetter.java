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
     * 页面结束
     *
     * @param category 页面名称
     * @param actions  附加的参数
     */
    @AnyThread void onPageStop(String category, IntentSpec.Rule... actions);

    /**
     * 页面开始
     *
     * @param category 页面名称
     * @param actions  附加的参数
     */
    @AnyThread void onPageStart(String category, IntentSpec.Rule... actions);

}
