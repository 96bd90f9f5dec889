package com.renvozo.library.analytics.sdk.contract;

/**
 * 配置项数据源.
 *
 */
public interface ConfigSource {

    /**
     * 查询数据源是否可用
     *
     * @param accessId 数据源对应的接入id
     * @return 数据源可用时返回true，否则返回false
     */
    boolean isAllowed(String accessId);

    /**
     * @return 数据源中的可用key
     */
    String[] listKeys();

    /**
     * @param key 配置项的key
     * @return 可用次数
     */
    int getCount(int key);

    /**
     * @param key 配置项的key
     * @return 记录上限
     */
    int getLimit(int key);

    /**
     * @param key 配置项的key
     * @return 对应的配置值
     */
    int resolveId(int key);
}
