package com.renvozo.library.analytics;

/**
 * 会话变化监听器
 */
public interface SessionListener {
    /**
     * 会话开始回调
     *
     * @param sessionId 当前会话唯一标识
     */
    void onSessionStart(String sessionId);

    /**
     * 会话结束回调
     *
     * @param sessionId 结束的会话唯一标识
     */
    void onSessionEnd(String sessionId);
}
