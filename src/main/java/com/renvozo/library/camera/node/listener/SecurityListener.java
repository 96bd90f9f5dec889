/*
 * Two callbacks: one marks the start of a security flow, the other delivers a non-null list of
 * MTCamera.SecurityProgram entries.
 */
package com.renvozo.library.camera.node.listener;

import android.support.annotation.NonNull;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.listener.BaseListener;

import java.util.List;

public interface SecurityListener extends BaseListener {
    /**
     * 开始一次安全流程
     */
    void onSecurityStart();

    /**
     * 执行安全相关流程
     *
     * @param programList 安全流程数据
     */
    void onSecurityProgress(@NonNull List<MTCamera.SecurityProgram> programList);
}
