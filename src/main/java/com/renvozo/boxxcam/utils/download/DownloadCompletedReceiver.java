package com.renvozo.boxxcam.utils.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvozo.library.util.app.AppUtils;

/**
 * Receives the system's download-complete broadcast for the downloads BoxDownloader started:
 * clears their entries, tells the listener and installs the package once it downloaded successfully.
 */
public class DownloadCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        BoxDownloader downloader = BoxDownloader.getInstance();
        String path = downloader.getDownloadPath(id);
        // Downloads started elsewhere (the web pages' own downloader) are not ours.
        if (path == null) {
            return;
        }
        // The entries are dropped before the listener runs, so the listener already sees this
        // download as finished.
        downloader.removeDownloadingUrl(id);
        downloader.removeDownloadPath(id);
        // The listener is fetched before its entry is removed, so it is called at most once.
        BoxDownloader.DownloadListener2 listener = downloader.getListener(id);
        downloader.removeListener(id);
        // The listener ends the update either way, so a later check can try again.
        if (listener != null) {
            listener.onComplete();
        }
        // The listener is told even when the download failed; only a successful download gets
        // installed.
        if (com.renvozo.webview.download.DownloadCompletedReceiver.isDownloadSuccessful(context, id)) {
            AppUtils.installApk(path);
        }
    }
}
