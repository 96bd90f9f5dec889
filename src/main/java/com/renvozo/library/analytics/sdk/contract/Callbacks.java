package com.renvozo.library.analytics.sdk.contract;

import com.renvozo.library.analytics.sdk.content.TeemoContext;

/**
 * 数据结果回调集合.
 */
public interface Callbacks {

    /**
     * 唯一ID数据提供接口.
     */
    interface GidInfoSupplier {

        /**
         * @param context          用于获取当前宿主信息
         * @param needCreateIfNull 是否需要创建
         * @return 数据结果
         */
        GidInfoResult getGidInfo(TeemoContext context, boolean needCreateIfNull);
    }

    /**
     * 唯一ID变化监听.
     */
    interface GidChangeListener {

        /**
         * 响应唯一ID发起变更后回调
         *
         * @param result 当前操作对应的信息
         */
        void onGidChanged(GidInfoResult result);
    }

    /**
     * 唯一ID数据结果.
     *
     */
    interface GidInfoResult {
        /**
         * @return 唯一ID
         */
        String getGid();

        /**
         * @return 唯一ID的状态
         */
        int getStatus();

    }
}
