/*
 * Collects app and device helpers that rely on the application instance from BaseApplication. They
 * cover package version lookups, device model and OS release, a check whether another package is
 * installed, and launching a viewer for a local file. A first-launch flag lives in the default
 * MMKV instance; setFirstHome and isFirstHome share the key "is first home", and isFirstHome
 * reports true until false has been stored. Most failures become a fallback value (0, null or
 * false) or are only logged.
 */
package com.renvozo.boxxcam.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.storage.FileUtils;
import com.tencent.mmkv.MMKV;

import java.io.File;

/**
 * 应用工具类
 * 
 * 提供应用相关的工具方法，包括版本信息、设备信息、文件打开等功能
 * 
 */
public class AppUtil {
    /** 日志标签 */
    private static final String TAG = AppUtil.class.getSimpleName();

    /**
     * 获取应用版本号
     * 
     * @return 版本号，失败返回 0
     */
    public static int getVersionCode() {
        Context context = BaseApplication.getApplication();
        // Without an application instance there is no PackageManager to ask, so 0 doubles as the
        // error value.
        if (context == null) {
            return 0;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 打开文件
     * 
     * 使用系统应用打开指定路径的文件
     * 支持 Android 7.0+ 的 FileProvider
     * 
     * @param path 文件路径
     * @param authority 文件提供者authority，为空时使用默认值
     */
    public static void openFile(String path, String authority) {
        try {
            String mimType = "";
            
            // An empty extension leaves the type as the empty string, while an extension that
            // MimeTypeMap does not know yields null.
            String extension = FileUtils.getFileExtension(path);
            if (!TextUtils.isEmpty(extension)) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimType = mime.getMimeTypeFromExtension(extension);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && BaseApplication.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
                // setFlags replaces all flags, so FLAG_ACTIVITY_NEW_TASK is set here together with
                // the read grant, as in the else branch, since this starts from an application context.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The authority falls back to the package name plus ".provider" and must match a
                // provider declared in the manifest. A path outside that provider's configured
                // roots makes getUriForFile throw IllegalArgumentException, which the catch below
                // logs.
                Uri contentUri = FileProvider.getUriForFile(BaseApplication.getApplication(),
                        TextUtils.isEmpty(authority) ? (BaseApplication.getApplication().getPackageName() + ".provider") : authority,
                        new File(path));
                intent.setDataAndType(contentUri, mimType);
            } else {
                // Older targets still accept a plain file URI. NEW_TASK is required because the
                // activity is started from the application context.
                intent.setDataAndType(Uri.fromFile(new File(path)), mimType);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Any failure, such as no installed activity able to view this type, is only logged
            // through Debug.error, so the caller gets no result or signal.
            BaseApplication.getApplication().startActivity(intent);
        } catch (Exception e) {
            Debug.error(e);
        }
    }

    /**
     * 设置是否首次启动
     * 
     * @param isFirstHome true 表示首次启动，false 表示非首次
     */
    public static void setFirstHome(boolean isFirstHome) {
        // The same key is read by isFirstHome, so both methods must keep the string identical.
        MMKV.defaultMMKV().encode("is first home", isFirstHome);
    }

    /**
     * 检查指定包名的应用是否已安装
     * 
     * @param packageName 包名
     * @return true 表示已安装，false 表示未安装
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // NameNotFoundException leaves packageInfo null, which is reported as not installed.
            packageInfo = BaseApplication.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return packageInfo != null;
    }

    /**
     * 获取设备型号
     * 
     * @return 设备型号字符串
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取系统版本
     * 
     * @return 系统版本号字符串
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取应用版本名称
     * 
     * @return 版本名称字符串，失败返回 null
     */
    public static String getVersionName() {
        Context context = BaseApplication.getApplication();
        if (context == null) {
            // Null doubles as the error value, both here and when the package lookup fails.
            return null;
        }
        
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch
        (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 检查是否首次启动
     * 
     * @return true 表示首次启动，false 表示非首次
     */
    public static boolean isFirstHome() {
        return MMKV.defaultMMKV().decodeBool("is first home", true);
    }
}
