/*
 * Events from the update dialog flow to a caller: cancel, download start, download completion, and
 * the moment right after the dialog is requested.
 */
package com.renvozo.boxxcam.pull;

public interface UpdateCallback {
    /**
     * 取消更新
     */
    void onCancel();
    /**
     * 开始下载
     */
    void onDownloadStart();
    /**
     * 下载完成
     */
    void onDownloadComplete();
    /**
     * 更新弹窗弹出后执行
     */
    void onDismiss();
}
