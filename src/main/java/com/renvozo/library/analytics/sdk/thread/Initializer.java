package com.renvozo.library.analytics.sdk.thread;

import android.support.annotation.AnyThread;
import android.support.annotation.WorkerThread;

/**
 * 初始化接口。
 */
public interface Initializer {
    /**
     * 初始化,在初始化时需要子线程执行的内容。
     */
    @WorkerThread
    void initialize();

    /**
     * 是否已完成初始化。
     */
    @AnyThread
    boolean isInitialized();

}
