package com.renvozo.library.analytics.sdk.contract;

/**
 * 数据源开关
 *
 */

public interface SwitchSource {

    /**
     * 判断应用列表采集开关是否为开启状态
     *
     * @return 开启状态时返回true，否则返回false
     */
    boolean isAppListEnabled();

    /**
     * 判断定位采集开关是否为开启状态
     *
     * @return 开启状态时返回true，否则返回false
     */
    boolean isGpsEnabled();
}
