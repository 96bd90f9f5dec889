/*
 * Answers whether the current process's pid and uid hold a named permission, using
 * Context.checkPermission.
 */
package com.renvozo.library.analytics.sdk.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

public class PermissionHelper {
    /**
     * 检查当前进程是否拥有指定权限，Android 6.0 以下视为已授予。
     */
    public static int checkPermission(Context context, String permission) {
        // TextUtils.isEmpty covers both null and the empty string, so either one throws before any
        // check runs.
        if (TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException("permission is null");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED;
        }
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(permission, pid, uid);
    }
}
