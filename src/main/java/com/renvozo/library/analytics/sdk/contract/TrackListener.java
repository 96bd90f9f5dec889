package com.renvozo.library.analytics.sdk.contract;

import com.renvozo.library.analytics.sdk.observer.Subject;
import com.renvozo.library.analytics.sdk.observer.ValueListener;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;

/**
 * 事件监听器
 *
 */
public interface TrackListener extends Subject<ValueListener> {
    /**
     * 响应到指定事件后调用
     *
     * @param intent 指定类别和动作之后的{@link IntentSpec}对象
     */
    void onEvent(IntentSpec intent);
}
