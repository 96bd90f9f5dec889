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
     * 渠道信息
     */
    private final String channel;

    /**
     * SDK 的版本号
     */
    private final String sdkVersion;

    private final int appId;

    /**
     * 是否debug模式
     */
    private final boolean debugMode;

    /**
     * 是否使用测试服务器
     */
    private final boolean useTestServer;
    private final HttpClient deviceInfo;
    /**
     * 初始化时传入的自定义数据
     */
    private final String customData;
    private final int processType;
    private final MigrateKeyValueStore storage;

    public UploadConfig(Context context, String appKey, String channel, String sdkVersion, int appId, boolean debugMode, boolean useTestServer,
                        HttpClient deviceInfo, String customData, int processType) {
        this.context = context;
        this.appKey = appKey;
        this.channel = channel;
        this.sdkVersion = sdkVersion;
        this.appId = appId;
        this.debugMode = debugMode;
        this.useTestServer = useTestServer;
        this.deviceInfo = deviceInfo;
        this.customData = customData;
        this.processType = processType;
        // Built last, because the store receives this object and may read its fields while being
        // constructed.
        this.storage = new MigrateKeyValueStore(this);
    }

    /**
     * True only when the old database's data has already been fully uploaded; the check goes
     * through a new StorageManager on the given context.
     */
    public static boolean isUploadComplete(TeemoContext teemoContext){
        return OldDbUploader.isUploadComplete(new StorageManager(teemoContext));
    }

    /**
     * Uploading runs synchronously through OldDbUploader, so call it off the main thread.
     */
    @WorkerThread
    public void upload(){
        OldDbUploader oldDbUploader = new OldDbUploader(this);
        oldDbUploader.upload();
    }


    public boolean isDebugMode() {
        return debugMode;
    }


    public HttpClient getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Always returns false, whatever was passed to the constructor.
     */
    public boolean isAllowed() {
        return false;
    }

    public Context getContext() {
        return context;
    }

    public int getProcessType() {
        return processType;
    }

    public String getCustomData() {
        return customData;
    }

    public String getUid(){
        // Returns null when no uid has been stored, because the default is the null constant.
        return storage.getString("uid", Constants.nullValue);
    }


    public long getLastUploadTime(){
        // Returns 0 when no upload time has been stored.
        return storage.getLong("last_upload_data_time",0);
    }

    public String getChannel() {
        return channel;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public int getAppId() {
        return appId;
    }

    /**
     * The server is chosen only by the useTestServer flag; debugMode has no effect on it.
     */
    public String getUploadUrl(){
        if(useTestServer){
            return "http://test.stats.example/plain";
        }
        return "https://stats.example/plain";
    }

}
