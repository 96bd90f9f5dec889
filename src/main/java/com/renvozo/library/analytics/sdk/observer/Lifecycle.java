package com.renvozo.library.analytics.sdk.observer;

/**
 * 模块自动生命周期接口
 */
public interface Lifecycle {
    /**
     * <p>启动当前模块</p>
     */
    public void start();

    /**
     * <p>停止当前模块</p>
     */
    public void stop();
}
