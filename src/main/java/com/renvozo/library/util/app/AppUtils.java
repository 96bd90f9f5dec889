/*
 * Static helpers that query and act on installed packages through the application Context from
 * BaseApplication. Package-info lookups return null, an empty string or zero instead of throwing,
 * and the version and package-name getters build on getPackageInfo. installApk turns a file path
 * into a view intent, with a MIME type looked up from the file extension, and starts it. launchApp
 * starts another package's launcher activity from a Context the caller supplies.
 */
package com.renvozo.library.util.app;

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

import java.io.File;

/**
 * 应用工具类
 */
public class AppUtils {
    /**
     * 获取应用信息
     *
     * @return 应用信息
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = BaseApplication.getApplication().getPackageManager();
            // Flags 0 asks for basic package info only; any exception is swallowed and leaves
            // packageInfo null.
            packageInfo = packageManager.getPackageInfo(BaseApplication.getApplication().getPackageName(), 0);
        } catch (Exception e) {
        }
        return packageInfo;
    }

    /**
     * 安装Apk-使用默认参数
     *
     * @param fileName 本地文件路径
     */
    public static void installApk(String fileName) {
        installApk(fileName, null);
    }

    /**
     * 安装Apk
     *
     * @param fileName         本地文件路径
     * @param fileProviderName 部分情况下需要用到 android.support.v4.content.FileProvider,就需要传递该参数，为空时使用 包名 + ".provider"
     */
    public static void installApk(String fileName, String fileProviderName) {
        try {
            // With no extension the type stays an empty string rather than a looked-up MIME type.
            String extension = FileUtils.getFileExtension(fileName);
            String type = "";
            if (!TextUtils.isEmpty(extension)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24 && BaseApplication.getApplication().getApplicationInfo().targetSdkVersion >= 24) {
                // setFlags replaces any earlier flags; the read grant lets the receiving app open
                // the content Uri, and NEW_TASK is required because the intent is started from the
                // application Context, not an Activity.
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                String providerName = fileProviderName;
                if (TextUtils.isEmpty(fileProviderName)) {
                    providerName = BaseApplication.getApplication().getPackageName()
                        + ".provider";
                }
                // The authority must match a FileProvider declared in the manifest whose paths
                // cover this file; otherwise getUriForFile throws and the catch below prints it.
                Uri contentUri = FileProvider.getUriForFile(
                    BaseApplication.getApplication(), providerName, new File(fileName));
                i.setDataAndType(contentUri, type);
            } else {
                i.setDataAndType(Uri.fromFile(new File(fileName)), type);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            BaseApplication.getApplication().startActivity(i);
        } catch (Exception e) {
            // Failures are only printed, so callers get no signal that the install screen did not
            // open.
            Debug.printStackTrace(e);
        }

    }

    /**
     * 启动应用
     *
     * @param packageName 启动应用的 package name
     * @return 启动是否成功
     */
    public static boolean launchApp(Context context, String packageName) {
        if (null == context) {
            String logMsg = "launch App context is null";
            Debug.error(logMsg);
            return false;
        }

        // Null when the package is not installed or has no launcher activity, which leads to the
        // false branch below.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (null != launchIntent) {
            context.startActivity(launchIntent);
            return true;
        } else {
            String logMsg = "launch App, the get Intent is null. Make sure the app has installed.";

            Debug.error(logMsg);
            return false;
        }
    }

    /**
     * 获取应用包名
     *
     * @return 包名
     */
    public static String getPackageName() {
        String packageName = "";
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            // Empty string, not null, when package info could not be read.
            return packageName;
        }
        packageName = packageInfo.packageName;
        return packageName;
    }

    /**
     * 判断是否安装
     *
     * @return 是否安装
     */
    public static boolean isInstalled(String pkgName) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = BaseApplication.getApplication().getPackageManager();
            // Only NameNotFoundException is caught; it means the package is absent and leaves
            // packageInfo null.
            packageInfo = packageManager.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null;
    }

    /**
     * 获取应用版本号
     *
     * @return 版本号
     */
    public static int getVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            // 0 is returned when package info could not be read.
            return 0;
        }
        return packageInfo.versionCode;
    }

    /**
     * 获取应用版本名称
     *
     * @return 版本名称
     */
    public static String getVersionName() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName;
    }
}
