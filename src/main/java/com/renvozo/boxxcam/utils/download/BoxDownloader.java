/*
 * Downloads files through the system DownloadManager into the public Downloads directory and
 * tracks each one by the ID that enqueue returns. A single shared instance registers a receiver
 * for ACTION_DOWNLOAD_COMPLETE when it is created. startDownload checks the URL, refuses one
 * already tracked, makes sure the directory exists and deletes an old file of the same name. It
 * then enqueues the request and records its URL, target path and listener in three concurrent
 * maps. The public get, put and remove methods let other code read and clear those per-ID entries.
 */
package com.renvozo.boxxcam.utils.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.utils.Logger;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.storage.StorageUtils;
import com.renvozo.webview.utils.WebUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用下载工具类
 */
public class BoxDownloader {
    private final String TAG = "BoxDownloadManager";

    private static BoxDownloader instance;

    private DownloadCompletedReceiver completedReceiver = new DownloadCompletedReceiver();
    /**
     * startDownload scans these values to refuse a second download of a URL until
     * removeDownloadingUrl clears its ID.
     */
    private ConcurrentHashMap<Long, String> downloadingUrls = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, String> downloadPaths = new ConcurrentHashMap<>();
    /**
     * One listener per download ID; setListener keeps the first one and ignores null.
     */
    private ConcurrentHashMap<Long, DownloadListener2> listeners = new ConcurrentHashMap<>();

    /**
     * The receiver is registered only when the instance is first built; if the application context
     * is null at that moment, it is never registered for this instance.
     */
    public static BoxDownloader getInstance() {
        if (instance == null) {
            synchronized (BoxDownloader.class) {
                if (instance == null) {
                    instance = new BoxDownloader();
                    instance.registerReceiver();
                }
            }
        }
        return instance;
    }

    public interface DownloadListener2 {
        void onComplete();
    }

    /**
     * 删除老旧数据并且生成文件名
     */
    private String prepareTargetFile(Context context, String url) {
        // With no content disposition or MIME type, the name comes from the URL path, e.g.
        // .../app-release.apk gives app-release.apk.
        String fileName = URLUtil.guessFileName(url, null, null);
        fileName = (null == fileName) ? "application.apk" : fileName;

        // Clears a same-named file in the public Downloads directory the download goes to.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        return fileName;
    }

    /**
     * 确保存在相应文件夹
     */
    private boolean ensureDirectory(String directory) {
        if (!StorageUtils.isExternalStorageAvailable()) {
            return false;
        }
        File file = Environment.getExternalStoragePublicDirectory(directory);
        // && binds tighter than ||, so this is true when the directory already exists or mkdirs
        // creates it; a plain file at that path leads to mkdirs, which then fails.
        return file.exists() && file.isDirectory() || file.mkdirs();
    }

    private void registerReceiver() {
        Context context = BaseApplication.getApplication();
        // Without an application context nothing is registered, and unregisterReceiver skips in
        // the same way.
        if (context == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(completedReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        Context context = BaseApplication.getApplication();
        if (context == null) {
            return;
        }
        context.unregisterReceiver(completedReceiver);
    }

    public DownloadListener2 getListener(long downloadId) {
        if (listeners.containsKey(downloadId)) {
            return listeners.get(downloadId);
        }
        return null;
    }

    public void setListener(long downloadId, DownloadListener2 downloadListener2) {
        if (listeners.containsKey(downloadId) || downloadListener2 == null) {
            return;
        }
        listeners.put(downloadId, downloadListener2);
    }

    public void putDownloadingUrl(long downloadId, String downloadURL) {
        if (!TextUtils.isEmpty(downloadURL)) {
            downloadingUrls.put(downloadId, downloadURL);
        }
    }

    public boolean download(String url, DownloadListener2 listener) {
        return startDownload(url, listener);
    }

    public void removeListener(long downloadId) {
        listeners.remove(downloadId);
    }

    public void putDownloadPath(long downloadId, String path) {
        if (!TextUtils.isEmpty(path)) {
            downloadPaths.put(downloadId, path);
        }
    }

    /**
     * 进行相关资源的下载
     */
    public boolean startDownload(String url, DownloadListener2 listener) {
        if (TextUtils.isEmpty(url)) {
            Logger.debug(TAG, "download url is null or length = 0");
            return false;
        }
        // The same URL under any tracked ID blocks a new request, and the call returns false
        // without storing a listener.
        if (downloadingUrls.containsValue(url)) {
            WebUtils.logError(TAG, "file is downloading! so return. " + url);
            return false;
        }

        if (!ensureDirectory(Environment.DIRECTORY_DOWNLOADS)) {
            return false;
        }

        Context context = BaseApplication.getApplication();

        // Must run before enqueue so the same-named old copy is gone; the name is reused below for
        // the title, the destination and the stored path.
        String fileName = prepareTargetFile(context, url);

        try {
            DownloadManager download = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            // Every download is labelled as an Android package, whatever the URL points to.
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The returned ID keys the URL, path and listener entries.
            long downloadId = download.enqueue(request);
            putDownloadingUrl(downloadId, url);
            // Built from the same directory and name as the request destination, so
            // getDownloadPath matches the file DownloadManager writes.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;
            Logger.error("test", "path: " + path);
            putDownloadPath(downloadId, path);
            WebUtils.logInfo(TAG, "start download app: " + url);
            WebUtils.showToast(context.getString(R.string.meitu_webview_start_download) + fileName);
            setListener(downloadId, listener);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void removeDownloadingUrl(long key) {
        downloadingUrls.remove(key);
    }

    public void removeDownloadPath(long downloadId) {
        if (downloadPaths.containsKey(downloadId)) {
            downloadPaths.remove(downloadId);
        }
    }

    public String getDownloadPath(long downloadId) {
        if (downloadPaths.containsKey(downloadId)) {
            return downloadPaths.get(downloadId);
        }
        return null;
    }

    /**
     * Unregisters the completion receiver when the garbage collector finalizes this object.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unregisterReceiver();
    }
}
