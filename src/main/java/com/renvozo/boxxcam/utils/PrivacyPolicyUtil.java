/*
 * Remembers privacy-policy acceptance per app version name in a private SharedPreferences file.
 * acceptPolicy stores the current version name as both key and value, and hasAcceptedPolicy checks
 * for that key, so an update with a new version name asks for acceptance again. Both go through
 * getVersionName, which caches the name in a static field.
 */
package com.renvozo.boxxcam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.boxxcam.R;

/**
 * 用于判断是否同意隐私条例
 */
public class PrivacyPolicyUtil {
    private static final String KEY_RECORD = "private_protocol_record";
    /**
     * Read from resources when the class loads, so the application object must already exist the
     * first time this class is used.
     */
    public static final String privacyTermsUrl = BaseApplication.getApplication().getResources().getString(R.string.privacy_terms_url);
    public static final String serviceTermsUrl = BaseApplication.getApplication().getResources().getString(R.string.service_terms_url);
    private static String cachedVersionName = null;

    public static boolean hasAcceptedPolicy(Context context) {
        boolean hasAccepted = false;
        // A null context reports not accepted.
        if (context == null) return hasAccepted;

        String versionName = getVersionName(context);
        SharedPreferences privacyProtocol = context.getSharedPreferences(KEY_RECORD, Context.MODE_PRIVATE);
        String recordVersion = null;
        if (versionName != null) {
            // Only whether the key exists matters; the stored value is never compared.
            recordVersion = privacyProtocol.getString(versionName, null);
        }
        if (recordVersion != null) {
            hasAccepted = true;
        }

        return hasAccepted;
    }

    /**
     * Records that the policy was accepted for the current version name; an unknown version name
     * records nothing.
     */
    public static void acceptPolicy(Context context) {
        String versionName = getVersionName(context);
        if (versionName != null) {
            context.getSharedPreferences(KEY_RECORD, Context.MODE_PRIVATE).edit().putString(versionName, versionName).apply();
        }
    }

    /**
     * 获取并缓存当前应用的版本名
     */
    private static String getVersionName(Context context) {
        // Cached for the life of the process; a lookup failure leaves it null, so the next call
        // tries again.
        if (cachedVersionName == null) {
            try {
                cachedVersionName = context.getApplicationContext().
                        getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                //ignore
            }
        }
        return cachedVersionName;
    }

}
