package com.renvozo.libmtsns.framwork.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * Small helpers the platforms share: package names, null/empty checks, install state of a
 * platform app and attaching a file to a share intent.
 */
public class ClassNameUtil {

    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_NOT_INSTALLED = 0;
    public static final int STATE_INSTALLED = 1;

    /**
     * The package of the class, or null for a null class.
     */
    public static String getPackageName(Class<?> clazz) {
        // getPackage() can also be null for some classes, which gives null here too.
        if (clazz == null || clazz.getPackage() == null) {
            return null;
        }
        return clazz.getPackage().getName();
    }

    public static boolean isNotNull(Object object) {
        // A List counts as present only when it has at least one element; an empty list gives
        // false.
        if (object instanceof List) {
            return isNotEmpty((List) object);
        }
        return object != null;
    }

    public static boolean isNotEmpty(List list) {
        return list != null && !list.isEmpty();
    }

    /**
     * 1 when the package is installed, 0 when it is not, -1 when it cannot be asked.
     */
    public static int getInstallState(Context context, String packageName) {
        // A null context or empty name gives -1, which callers comparing against STATE_INSTALLED
        // treat as not installed.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return STATE_UNKNOWN;
        }
        try {
            // Flags 0 only checks that the package exists. For apps targeting Android 11 or later,
            // a package not declared visible in the manifest also reports 0.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return STATE_INSTALLED;
        } catch (PackageManager.NameNotFoundException e) {
            return STATE_NOT_INSTALLED;
        }
    }

    /**
     * Puts the file as EXTRA_STREAM: a content Uri of the app's FileProvider (authority
     * "<package>.provider") from Android 7 on, a file Uri before.
     */
    public static void attachFile(Activity activity, Intent intent, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie under one of its paths; otherwise getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
    }
}
