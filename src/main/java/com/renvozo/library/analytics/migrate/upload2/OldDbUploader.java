/*
 * Sends the contents of the old AnalyticsSdk.db once, then deletes that database. upload opens the
 * file, marking the job complete when it is missing or t_session is empty; buildEntity checks
 * permission and network before loading sessions into a packet; uploadEntity serializes, encrypts
 * and posts it. The completion flag and a failure count live in shared preferences: a reply of
 * "T", or a third non-"T" reply, marks the job complete and deletes the database, while a non-200
 * status or a processing error leaves everything for a later call.
 */
package com.renvozo.library.analytics.migrate.upload2;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.analytics.migrate.security.DataSecurity;
import com.renvozo.library.analytics.migrate.database.DatabaseHelper;
import com.renvozo.library.analytics.migrate.model.ReportPacket;
import com.renvozo.library.analytics.migrate.upload.UploadConfig;
import com.renvozo.library.analytics.sdk.permission.PermissionPolicy;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.device.DeviceUtil;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.network.HttpClient;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public class OldDbUploader {
    /**
     * Supplies context, keys, URL, HTTP client and the network switch to every step.
     */
    private UploadConfig config;

    public OldDbUploader(UploadConfig config) {
        this.config = config;
    }


    /**
     * Returns null, so nothing is sent, unless INTERNET is granted, the network switch is on and a network
     * is available; synchronized so sessions load one at a time.
     */
    private synchronized ReportPacket buildEntity(DatabaseHelper database) {

        if (!PermissionPolicy.isGranted(config.getContext(), Manifest.permission.INTERNET)
        ) {
            return null;
        }
        if (!config.isNetworkEnabled()) {
            return null;
        }
        if (!DeviceUtil.NetworkUtil.isNetworkAvailable(config.getContext())) {
            return null;
        }

        return database.loadSessions(config);
    }

    private void uploadEntity(@NonNull ReportPacket entity, DatabaseHelper database) {

        UploadConfig config = this.config;
        // The shared TeemoContext is needed later to delete the database; without it nothing is
        // sent.
        TeemoContext context = TeemoContext.getInstance();
        if (context == null) {
            return;
        }

        String appKey = config.getAppKey();
        String rsaKey = config.getRsaKey();
        // The version is cut to a short before the zero check, so a version whose low 16 bits are
        // zero is refused too.
        short etVersion = (short) config.getEtVersion();
        String appPassword = config.getAppPassword();

        // All four credentials must be present before encryption; any missing one returns
        // silently, without logging.
        if (TextUtils.isEmpty(appKey)
                || TextUtils.isEmpty(rsaKey)
                || TextUtils.isEmpty(appPassword)
                || etVersion == 0) {
            return;
        }
        // Every failing branch sets errorMessage, which is logged once at the end; the success and
        // non-200 paths return before that.
        String errorMessage;
        byte[] data;

        // A serialization failure is logged here and again below through errorMessage, so it
        // appears twice.
        try {
            data = entity.toBytes();
        } catch (IOException e) {
            data = null;
            logMessage("Failed to process avro data.");
        }

        if (data == null) {
            errorMessage = "Failed to process avro data.";
        } else {
            int type = 9;
            byte[] processedData = DataSecurity.encrypt(appKey, rsaKey, appPassword, etVersion, type, data);
            if (processedData == null) {
                errorMessage = "Failed to process final data.";
            } else {
                String uploadUrl = config.getUploadUrl();
                HttpClient client = config.getHttpClient();
                int statusCode;

                // A missing client is logged rather than thrown, leaving the database in place for
                // a later attempt.
                if (client == null) {
                    errorMessage = ("The networkClient is null please init the param");
                } else {

                    HttpClient.HttpResponse response = client.post(uploadUrl, processedData);
                    statusCode = response.getCode();
                    // Any status other than 200 returns without logging or counting a failure, so
                    // the database stays and the count is unchanged.
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        return;
                    } else {

                        byte[] responseData = response.getBody();
                        if (responseData != null) {
                            // Decoded with the platform default charset; only a body exactly equal
                            // to "T" counts as success.
                            String result = new String(responseData);
                            logMessage("Post: http response code:"
                                    + statusCode + " result:" + result);

                            boolean move = false;
                            StorageManager preferencesWrapper = createPreferencesWrapper();
                            //当服务器端发回T
                            if (TextUtils.equals("T", result)) {
                                markUploadComplete(preferencesWrapper);
                                move = true;
                            } else {
                                // Other replies count as failures; the returned flag says whether
                                // the limit was reached, in which case the database is dropped
                                // anyway.
                                move = recordUploadError(preferencesWrapper);
                            }
                            if (move) {
                                // The helper is closed first so its connection is released before
                                // the file is deleted.
                                database.close();
                                if (context.getContext().deleteDatabase("AnalyticsSdk.db")) {
                                    logMessage("Delete database:AnalyticsSdk.db");
                                }
                            }
                            return;
                        }

                        // Reached only for a 200 reply with no body; it is logged but not counted
                        // as a failure.
                        errorMessage = "Post: http response data is null."
                                + " code:" + statusCode;
                    }
                }
            }
        }
        logMessage(errorMessage);
    }

    private static void logMessage(String message) {
        TeemoLogger.debug("MigrateDBUploader", message);
    }

    /**
     * Reports whether a previous run marked the job done; false when the flag was never written.
     */
    public static boolean isUploadComplete(StorageManager preferency) {
        return preferency.getPreferences().getBoolean("OldDbUploadComplete", false);
    }

    /**
     * @return 打开旧数据库，如果不能打开，则跳过
     */
    private DatabaseHelper openOldDatabase() {
        Context context = config.getContext();
        File databaseFile = context.getDatabasePath("AnalyticsSdk.db");
        if (!databaseFile.exists()) {
            return null;
        }
        DatabaseHelper helper = new DatabaseHelper(context);
        // An empty t_session means nothing to send, so the file is deleted and null returned,
        // which upload treats like a missing file.
        if (DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "t_session") <= 0) {
            helper.close();
            context.deleteDatabase("AnalyticsSdk.db");
            return null;
        }
        return helper;
    }

    /**
     * 记录上报错误，
     *
     * @return 是否退出
     */
    @SuppressWarnings("ConstantConditions")
    private boolean recordUploadError(StorageManager preferenceWrapper) {

        SharedPreferences sharedPreferences = preferenceWrapper.getPreferences();
        // Example: a stored count of 2 becomes 3, reaching the limit, so complete is set and the
        // caller deletes the database; from 0 or 1 it becomes 1 or 2 and the flag stays false.
        int nErrorCount = sharedPreferences.getInt("OldDbUploadErrorCount", 0) + 1;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        boolean complete = false;
        if (nErrorCount >= 3) {
            edit.putInt("OldDbUploadErrorCount", nErrorCount);
            edit.putBoolean("OldDbUploadComplete", true);
            complete = true;
        } else {
            edit.putInt("OldDbUploadErrorCount", nErrorCount);
            edit.putBoolean("OldDbUploadComplete", false);
        }

        // apply writes asynchronously; the returned flag, not the stored one, decides the
        // deletion.
        edit.apply();
        return complete;
    }

    /**
     * A new StorageManager is built on each call from the current TeemoContext instance.
     */
    private StorageManager createPreferencesWrapper() {
        TeemoContext context = TeemoContext.getInstance();
        return new StorageManager(context);
    }

    /**
     * 标记已完成上报
     */
    private void markUploadComplete(StorageManager wrapper) {
        SharedPreferences sharedPreferences = wrapper.getPreferences();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("OldDbUploadComplete", true);
        edit.apply();
    }

    /**
     * Each call repeats the whole attempt; this method does not consult isUploadComplete itself.
     */
    public void upload() {
        DatabaseHelper database = openOldDatabase();

        if (database == null) {
            logMessage("Don't upload old data, db is null.");
            // A missing or emptied database is marked complete, so isUploadComplete then reports
            // true.
            markUploadComplete(createPreferencesWrapper());
            return;
        }

        ReportPacket entity = buildEntity(database);
        // Null comes from a failed permission or network check or from loadSessions; nothing is
        // recorded, so a later call tries again.
        if (entity == null) {
            logMessage("Build DataEntity is null");
            return;
        }
        logMessage("Upload start");
        uploadEntity(entity, database);
        logMessage("Upload end");
    }


}
