/*
 * Callback that receives the URL and target path once an APK download is queued.
 */
package com.renvozo.webview.download;

public interface DownloadStartListener {
    void onDownloadStarted(String downloadUrl, String downloadPath);
}
