package com.renvozo.webview.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvozo.library.util.app.AppUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.utils.WebUtils;

public class DownloadCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionString = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(actionString)) {

            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (DownloadHelper.downloadUrls != null && DownloadHelper.downloadUrls.containsKey(id)) {
                DownloadHelper.downloadUrls.remove(id);

                if (DownloadHelper.downloadPaths != null) {
                    String path = DownloadHelper.downloadPaths.get(id);
                    DownloadHelper.downloadPaths.remove(id);
                    if (path == null) {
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
}
