package com.renvozo.library.analytics;

import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.lifecycle.PageInfoProvider;

/**
 * <h3>页面名称提供者</h3>
 */
public interface PageNameProvider extends PageInfoProvider {
    /**
     * 当前页面名称
     */
    @NonNull
    String getPageName();
}
