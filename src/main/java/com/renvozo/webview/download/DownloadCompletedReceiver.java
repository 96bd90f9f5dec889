/*
 * Handles the system download-complete broadcast for downloads that DownloadHelper queued, looking
 * each id up in that class's two static maps. Only ids still in downloadUrls are handled. Both
 * entries are dropped before the status check. A successful APK is then installed; any other file
 * is media-scanned and its path shown in a toast.
 */
package com.renvozo.webview.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.renvozo.library.util.app.AppUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.utils.WebUtils;

public class DownloadCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionString = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(actionString)) {

            // A missing extra yields -1, which the containsKey check below then screens out.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (DownloadHelper.downloadUrls != null && DownloadHelper.downloadUrls.containsKey(id)) {
                // Removed before the outcome is known, so a failed download still frees its URL
                // for another downloadApp call.
                DownloadHelper.downloadUrls.remove(id);

                if (DownloadHelper.downloadPaths != null) {
                    String path = DownloadHelper.downloadPaths.get(id);
                    DownloadHelper.downloadPaths.remove(id);
                    if (path == null || !isDownloadSuccessful(context, id)) {
                        return;
                    }

                    if (WebUtils.isApkUrl(path)) {
                        AppUtils.installApk(path);
                    } else {
                        WebUtils.scanMediaFile(path);
                        WebUtils.showToast(context.getString(R.string.meitu_webview_pic_save_at) + " " + path);
                    }
                }
            }
        }
    }

    /**
     * Reads the status column of the first row returned for the id. No service, no cursor or no
     * row all count as not successful, and the cursor is closed in every path.
     */
    public static boolean isDownloadSuccessful(Context context, long id) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return false;
        }
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            cursor.close();
        }
    }
}
