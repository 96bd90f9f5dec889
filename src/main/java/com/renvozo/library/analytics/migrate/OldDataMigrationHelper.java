/*
 * Uploads data left by an older SDK on a background thread. This happens only in internal builds
 * whose upload is not yet marked complete. start is guarded by the started flag, and
 * tryUploadOldData skips while an uploader thread is registered. The thread gathers gid info and
 * connection settings into an UploadConfig and runs its upload.
 */
package com.renvozo.library.analytics.migrate;

import com.renvozo.library.analytics.migrate.upload.UploadConfig;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.Lifecycle;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.network.HttpClientFactory;
import com.renvozo.library.analytics.sdk.contract.Callbacks;

public class OldDataMigrationHelper implements Lifecycle {

    private boolean started = false;
    private OldDataUploader uploader;

    @Override
    public void stop() {
    }

    /**
     * The OldDataUploader constructor stores itself in the uploader field, so this early return
     * blocks a second thread until run clears the field.
     */
    private void tryUploadOldData(TeemoContext context) {

        if (uploader != null) {
            return;
        }

        if (UploadConfig.isUploadComplete(context)) {
            TeemoLogger.debug("AnalyticsMigrationHelper", "Don't need to upload old data.");
        } else {
            OldDataUploader uploader = new OldDataUploader();
            uploader.start();
        }
    }

    /**
     * Runs on the uploader thread, so the gid lookup and the upload do not run on the thread that
     * called start.
     */
    private void uploadOldData() {
        final TeemoContext context = TeemoContext.getInstance();
        // 连接后台需要gid信息
        final Callbacks.GidInfoResult result = context.getGidInfoSupplier().getGidInfo(
                context, false);
        UploadConfig config = new UploadConfig(context.getContext(),
                context.getAppKey(),
                context.getRsaKey(),
                context.getAppPassword(),
                context.getEtVersion(),
                context.isSwitcherOn(Switcher.NETWORK),
                context.isInternalTest(),
                HttpClientFactory.createClient(context),
                result.getGid(),
                result.getStatus());
        config.upload();
    }

    @Override
    public void start() {
        if (started) {
            return;
        }
        // Set before the internal-build check, so even a non-internal first call marks the helper
        // as started and later calls return at once.
        started = true;
        TeemoContext teemoContext = TeemoContext.getInstance();
        if (!teemoContext.isInternal()) {
            return;
        }
        tryUploadOldData(teemoContext);
    }

    private class OldDataUploader extends Thread {

        private OldDataUploader() {
            setName("Teemo-OldDataUploader");
            OldDataMigrationHelper.this.uploader = this;
        }

        @Override
        public void run() {
            OldDataMigrationHelper.this.uploadOldData();
            // Cleared after the upload returns, so a later tryUploadOldData call could start a new
            // thread.
            OldDataMigrationHelper.this.uploader = null;
        }
    }
}
