package com.renvozo.library.analytics.sdk.contract;

/**
 * 配置项数据源.
 *
 */
public interface ConfigSource {

    /**
     * 查询事件是否为需要记录的调试事件
     *
     * @param eventId 事件id
     * @return 是调试事件时返回true，否则返回false
     */
    boolean isDebugEvent(String eventId);

    /**
     * @return 需要采集的应用包名
     */
    String[] getAppList();

    /**
     * @param defMillis 默认的会话超时毫秒数
     * @return 会话超时毫秒数
     */
    int getSessionTimeMillis(int defMillis);

    /**
     * @param defMillis 默认的上报间隔毫秒数
     * @return 上报间隔毫秒数
     */
    int getUploadTimeMillis(int defMillis);

    /**
     * @param defNum 默认的触发上报的记录条数
     * @return 触发上报的记录条数
     */
    int getUploadNumber(int defNum);
}
