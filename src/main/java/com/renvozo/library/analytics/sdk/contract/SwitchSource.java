package com.renvozo.library.analytics.sdk.contract;

/**
 * 数据源开关
 *
 */

public interface SwitchSource {

    /**
     * 判断开关是否为开启状态
     *
     * @return 开启状态时返回true，否则返回false
     */
    boolean isEnabled();

    /**
     * 判断开关是否可用
     *
     * @return 可用时返回true，否则返回false
     */
    boolean isReady();
}
