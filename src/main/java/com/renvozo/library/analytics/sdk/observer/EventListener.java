package com.renvozo.library.analytics.sdk.observer;

/**
 * <> 事件监听器</>
 */

public interface EventListener {
    /***
     * <p>事件到来</p>
     * @param event 可能的事件
     */
    public void onEvent(Event<String> event);
}
