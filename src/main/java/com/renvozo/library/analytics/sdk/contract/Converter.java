package com.renvozo.library.analytics.sdk.contract;

import android.support.annotation.NonNull;

/**
 * 转换接口.
 *
 */
public interface Converter<In, Out> {

    /**
     * 转换函数
     *
     * @param in 输入值
     * @return 转换后的内容
     */
    @NonNull Out convert(In in);
}
