/*
 * Queues image and APK downloads with the platform DownloadManager and records each returned
 * download id in two static maps, one to the source URL and one to the local file path.
 * DownloadCompletedReceiver reads and clears these maps when a download finishes, so an entry
 * lives from enqueue until its completion broadcast. downloadApp also uses the URL map to refuse a
 * URL that is still in flight. Both download methods report failure with a toast and a false
 * return.
 */
package com.renvozo.webview.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.storage.StorageUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.utils.WebFileUtils;
import com.renvozo.webview.utils.WebUtils;

import java.io.File;
import java.util.HashMap;

/**
 * <p>
 * 使用系统DownloadManager下载图片和应用。
 */
public class DownloadHelper {

    /**
     * Download id to source URL. Entries are added only after enqueue succeeds and are removed by
     * the completion receiver.
     */
    protected static HashMap<Long, String> downloadUrls = new HashMap<Long, String>();
    /**
     * Download id to destination file path, filled alongside downloadUrls and read by the receiver
     * to choose between install and media scan.
     */
    protected static HashMap<Long, String> downloadPaths = new HashMap<Long, String>();

    /**
     * 下载图片到本地相册
     */
    public static boolean downloadImage(String url) {
        if (TextUtils.isEmpty(url)) {
            WebUtils.logError("DownloadHelper", "download url is null or length = 0");
            return false;
        }
        // Checks free space only; downloadApp also creates its directory through
        // ensureDownloadDirectory.
        if (!StorageUtils.hasMinimumSpaceForCache()) {// 如果没有SD卡,或者空间不够
            WebUtils.logError("DownloadHelper", "SD Card can not Write");
            return false;
        }

        Context context = BaseApplication.getApplication();
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The destination comes from WebFileUtils.getImagePath(url).
            // MTCommandDownloadImageScript calls the same method to report the path, so the two
            // must stay in step.
            File destFile = new File(WebFileUtils.getImagePath(url));
            request.setDestinationUri(Uri.fromFile(destFile));
            // Hidden from the Downloads list, with the MIME type guessed from the URL extension,
            // e.g. a URL ending in .png gives image/png.
            request.setVisibleInDownloadsUi(false);
            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
            request.allowScanningByMediaScanner();
            // The maps are written only after enqueue returns, so an exception leaves them
            // unchanged.
            long id = downloadManager.enqueue(request);
            downloadUrls.put(id, url);
            downloadPaths.put(id, destFile.getPath());

            WebUtils.logInfo("DownloadHelper", "start save image: " + url);
            WebUtils.showToast(context.getString(R.string.meitu_webview_saving));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            WebUtils.showToast(context.getString(R.string.meitu_webview_download_failed));
        }

        return false;
    }

    /**
     * 删除已存在的同名apk文件，返回apk文件名
     */
    private static String prepareApkFileName(Context context, String url) {
        // Falls back to a fixed name when the guess is null. Any file with that name in the public
        // Downloads directory is deleted, so the new download does not meet an older copy at the
        // same path.
        String fileName = URLUtil.guessFileName(url, null, null);
        if (fileName == null) {
            fileName = "application.apk";
        }
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            boolean result = file.delete();
            WebUtils.logError("DownloadHelper", fileName + " apk file exist, delete it, result: " + result);
        }
        return fileName;
    }

    public static boolean downloadApp(String url, DownloadStartListener downloadStartListener) {
        if (TextUtils.isEmpty(url)) {
            WebUtils.logError("DownloadHelper", "download url is null or length = 0");
            return false;
        }
        // Scans the in-flight URLs, so the same URL is refused until the receiver removes its
        // entry on completion.
        if (downloadUrls.containsValue(url)) {
            WebUtils.logError("DownloadHelper", "file is downloading! so return. " + url);
            return false;
        }

        if (!ensureDownloadDirectory(Environment.DIRECTORY_DOWNLOADS)) {
            return false;
        }

        Context context = BaseApplication.getApplication();
        String fileName = prepareApkFileName(context, url);

        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            long id = downloadManager.enqueue(request);
            downloadUrls.put(id, url);
            // Built the same way as in prepareApkFileName, so it names the file the request
            // targets.
            String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                    + File.separator + fileName;
            downloadPaths.put(id, savePath);

            WebUtils.logInfo("DownloadHelper", "start download app: " + url);
            WebUtils.showToast(context.getString(R.string.meitu_webview_start_download) + fileName);

            // The listener is called only after enqueue succeeded and the maps hold the new id.
            if (downloadStartListener != null) {
                downloadStartListener.onDownloadStarted(url, savePath);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            WebUtils.showToast(context.getString(R.string.meitu_webview_download_failed));
        }

        return false;
    }

    /*
         * 确保下载目录可用
         */
    private static boolean ensureDownloadDirectory(String dir) {
        if (!StorageUtils.hasMinimumSpaceForCache()) {// 如果没有SD卡,或者空间不够
            return false;
        }

        File dirFile = Environment.getExternalStoragePublicDirectory(dir);

        // True when the directory already exists; otherwise the result of mkdirs decides, so a
        // plain file at that path gives false.
        return (!dirFile.exists() || !dirFile.isDirectory()) && !dirFile.mkdirs() ? false : true;
    }

}
