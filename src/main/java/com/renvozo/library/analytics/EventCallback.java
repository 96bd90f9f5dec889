/*
 * Callback that MainClient calls with each upload response's code, body and outcome.
 */
package com.renvozo.library.analytics;

public interface EventCallback {
    /**
     * 事件发送过程回调
     */
    void onEvent(int action, String name, double time, boolean success, int failReason);
}
