package com.renvozo.library.analytics.core.provider;

import android.support.annotation.Nullable;

/**
 * 长整型值提供者
 *
 */
interface LongValueProvider {

    /**
     * 解析长整型值
     *
     * @param oldValue 以前的值
     * @param eventId 事件ID
     * @return 此次产生的值
     */
    long queryLong(long oldValue, @Nullable String eventId);

    /**
     * 解析长整型值
     *
     * @param eventId 事件ID
     * @return long值
     */
    long queryLongByName(@Nullable String eventId);
}
