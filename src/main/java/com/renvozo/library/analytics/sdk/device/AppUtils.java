/*
 * Reads app and environment details for analytics: version name, locale, raw time-zone offset, MD5
 * of the first signing certificate, and whether the current process is the main one. Package and
 * signature results live in static PackageCache fields. getPackageInfo refreshes the name and
 * version fields on every successful lookup, so getAppSignature fills the version cache too. A
 * cached value counts as absent while it is empty, so a failed lookup is retried on the next call.
 * No lock guards the cache, so concurrent first calls may each run the lookup.
 */
package com.renvozo.library.analytics.sdk.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * APP 信息工具类
 */
public final class AppUtils {

    /**
     * APP相关信息缓存
     */
    private static class PackageCache {
        /**
         * Shared by every AppUtils call; processName is written only by isMainProcess,
         * signatureMd5 only by getAppSignature, and the other three by update or isMainProcess.
         */
        static String packageName;
        static int versionCode;
        static String versionName;
        static String processName;
        static String signatureMd5;

        /**
         * 更新包名与版本信息
         */
        static void update(PackageInfo info) {
            // A null info leaves the earlier cached values untouched.
            if (info == null) {
                return;
            }
            packageName = info.packageName;
            versionCode = info.versionCode;
            versionName = info.versionName;
        }
    }

    /**
     * 获取包信息
     */
    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context, int flags) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo info = packageManager.getPackageInfo(packageName, flags);
            // Every successful lookup refreshes the cached name and version, whatever flags were
            // asked for.
            PackageCache.update(info);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取APP版本名
     */
    @Nullable
    public static String getVersionName(@NonNull Context context) {
        // Only the cache is returned, so after a failed lookup the empty value (null or "") comes
        // back and the next call tries again.
        if (TextUtils.isEmpty(PackageCache.versionName)) {
            getPackageInfo(context, 0);
        }
        return PackageCache.versionName;
    }

    /**
     * 获取区域信息
     */
    public static String[] getLocale() {
        Locale currentLocale = Locale.getDefault();
        String language = currentLocale.getLanguage();
        String country = currentLocale.getCountry();
        // An empty part becomes "Non" so both entries are non-empty, e.g. a locale with language
        // "en" and no country gives {"en", "Non"}.
        language = TextUtils.isEmpty(language) ? "Non" : language;
        country = TextUtils.isEmpty(country) ? "Non" : country;
        return new String[]{language, country};
    }

    /**
     * 获取时区信息
     */
    public static String getTimeZoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone != null) {
            // The raw offset leaves out daylight saving, so the result stays the same all year.
            int offsetInMillis = timeZone.getRawOffset();
            String offsetString = "GMT";
            // 距中区的小时
            int offsetHours = (int) TimeUnit.HOURS.convert(offsetInMillis, TimeUnit.MILLISECONDS);
            // Conversion truncates toward zero and minutes are dropped, so +5:30 (19,800,000 ms)
            // gives "GMT+5", -3:30 gives "GMT-3" and zero gives "GMT+0".
            if (offsetHours < 0) {
                offsetString += '-';
                offsetHours = -offsetHours;
            } else {
                offsetString += '+';
            }
            offsetString += offsetHours;
            return offsetString;
        }
        return null;
    }

    /**
     * 获取APP签名MD5
     */
    @Nullable
    public static String getAppSignature(Context context) {
        // cache.
        if (!TextUtils.isEmpty(PackageCache.signatureMd5)) {
            // A non-empty cached digest is returned without asking PackageManager again.
            return PackageCache.signatureMd5;
        }
        // try gain.
        PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (info == null) {
            return null;
        }
        Signature[] signatures = info.signatures;
        if (signatures == null || signatures.length < 1) {
            return null;
        }
        // Only the first signature is hashed, as hex of its encoded bytes.
        String md5 = Md5Util.md5Hex(signatures[0].toByteArray());
        // An empty digest is not cached, so later calls retry.
        if (TextUtils.isEmpty(md5)) {
            return null;
        }
        PackageCache.signatureMd5 = md5;
        return md5;
    }

    /**
     * True when the current process name equals the package name, e.g. process "com.app" for
     * package "com.app", but not "com.app:remote".
     */
    public static boolean isMainProcess(@NonNull Context context) {
        if (TextUtils.isEmpty(PackageCache.processName)) {
            ActivityManager localActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // If the service or the process list is unavailable, false is returned and nothing is
            // cached, so the next call looks again.
            if (localActivityManager == null) {
                return false;
            }

            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = localActivityManager.getRunningAppProcesses();
            if (runningAppProcesses == null) {
                return false;
            }
            int myPid = Process.myPid();
            // If no entry has this pid, processName stays empty and the check below is false
            // unless the package name is empty too.
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.pid == myPid) {
                    PackageCache.processName = appProcess.processName;
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(PackageCache.packageName)) {
            PackageCache.packageName = context.getPackageName();
        }

        return StringUtil.equalsOrBothEmpty(PackageCache.packageName, PackageCache.processName);
    }
}
