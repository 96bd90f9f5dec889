/*
 * Resolves color and string resource ids through the Resources of the application object held by
 * BaseApplication, so callers need no Context of their own.
 */
package com.renvozo.library.util.app;

import android.content.res.Resources;

import com.renvozo.library.application.BaseApplication;

/**
 * 颜色工具类
 */
public class ColorUtils {
    /**
     * 获取资源管理器
     *
     * @return 资源管理器
     */
    public static Resources getResources() {
        return BaseApplication.getApplication().getResources();
    }

    /**
     * 获取颜色值
     *
     * @return 颜色值
     */
    public static int getColor(int resId) {
        // An unknown id makes Resources throw NotFoundException.
        return getResources().getColor(resId);
    }

    /**
     * 获取字符串值
     *
     * @return 字符串值
     */
    public static String getString(int resId) {
        return getResources().getString(resId);
    }
}
