/*
 * Bundles the settings for uploading migrated data and hands itself to the uploader. The
 * constructor stores the values and then builds a MigrateKeyValueStore from this config, and
 * getUid and getLastUploadTime read from that store. upload runs an OldDbUploader over this
 * config, while isUploadComplete asks OldDbUploader through a StorageManager built from a
 * TeemoContext. All fields are final, so an instance cannot change after construction.
 */
package com.renvozo.library.analytics.migrate.upload;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.renvozo.library.analytics.migrate.persistence.store.MigrateKeyValueStore;
import com.renvozo.library.analytics.migrate.upload2.OldDbUploader;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.network.HttpClient;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

/**
 * 上传配置
 */
public class UploadConfig {

    private final Context context;

    /**
     * 应用 app key
     */
    private final String appKey;

    /**
     * RSA key
     */
    private final String rsaKey;

    /**
     * App password
     */
    private final String appPassword;

    private final int etVersion;

    /**
     * 网络开关是否打开
     */
    private final boolean networkEnabled;

    /**
     * 是否使用测试服务器
     */
    private final boolean useTestServer;
    private final HttpClient httpClient;
    /**
     * gid
     */
    private final String gid;
    private final int gidStatus;
    private final MigrateKeyValueStore storage;

    public UploadConfig(Context context, String appKey, String rsaKey, String appPassword, int etVersion, boolean networkEnabled, boolean useTestServer,
                        HttpClient httpClient, String gid, int gidStatus) {
        this.context = context;
        this.appKey = appKey;
        this.rsaKey = rsaKey;
        this.appPassword = appPassword;
        this.etVersion = etVersion;
        this.networkEnabled = networkEnabled;
        this.useTestServer = useTestServer;
        this.httpClient = httpClient;
        this.gid = gid;
        this.gidStatus = gidStatus;
        // The store is built last, after every other field is assigned, so it receives a fully set
        // config.
        this.storage = new MigrateKeyValueStore(this);
    }

    /**
     * Being static, this can be checked without building a config; it needs only the TeemoContext.
     */
    public static boolean isUploadComplete(TeemoContext teemoContext){
        return OldDbUploader.isUploadComplete(new StorageManager(teemoContext));
    }

    @WorkerThread
    public void upload(){
        // Each call builds a new uploader, and the annotation marks the method as not for the main
        // thread.
        OldDbUploader oldDbUploader = new OldDbUploader(this);
        oldDbUploader.upload();
    }


    public boolean isNetworkEnabled() {
        return networkEnabled;
    }


    public HttpClient getHttpClient() {
        return httpClient;
    }

    public boolean isAllowed() {
        return false;
    }

    public Context getContext() {
        return context;
    }

    public int getGidStatus() {
        return gidStatus;
    }

    public String getGid() {
        return gid;
    }

    public String getUid(){
        // Returns null when no uid has been stored.
        return storage.getString("uid", Constants.nullValue);
    }


    public long getLastUploadTime(){
        // Returns 0 when no upload time has been recorded.
        return storage.getLong("last_upload_data_time",0);
    }

    public String getRsaKey() {
        return rsaKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppPassword() {
        return appPassword;
    }

    public int getEtVersion() {
        return etVersion;
    }

    /**
     * The server is chosen only by the useTestServer flag; networkEnabled has no effect on it.
     */
    public String getUploadUrl(){
        if(useTestServer){
            return "http://test.stats.example/plain";
        }
        return "https://stats.example/plain";
    }

}
