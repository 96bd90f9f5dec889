/*
 * Gates network refreshes and wraps permission checks for the analytics context. canRefresh tests
 * four things in order: main process, the NETWORK switcher, the INTERNET permission and network
 * availability. The first failure decides the result, and its reason is logged under the caller's
 * tag.
 */
package com.renvozo.library.analytics.sdk.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.device.DeviceUtil;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

public class PermissionPolicy {

    /**
     * Returns the raw PackageManager status rather than a boolean.
     */
    public static int checkPermissionStatus(Context context, String permName) {
        return PermissionHelper.checkPermission(context, permName);
    }

    public static boolean canRefresh(TeemoContext context, String tag) {
        // Stays null when every check passes, so nothing is logged on success.
        String reason = null;
        boolean granted;
        if (!context.isInternal()) {
            reason = "Cancel refresh current isn't main process.";
            granted = false;
        } else if (!context.isSwitcherOn(Switcher.NETWORK)) {
            reason = "Cancel refresh current NETWORK switcher Off.";
            granted = false;
        } else if (!isGranted(context.getContext(), Manifest.permission.INTERNET)) {
            reason = "Cancel refresh current miss net permission.";
            granted = false;
        } else if (!DeviceUtil.NetworkUtil.isNetworkAvailable(context.getContext())) {
            reason = "Cancel refresh current miss network.";
            granted = false;
        } else {
            granted = true;
        }

        if (!TextUtils.isEmpty(reason)) {
            TeemoLogger.debug(tag, reason);
        }

        return granted;
    }

    public static boolean isGranted(Context context, String permName) {
        // Goes through PermissionHelper, so below API 23 every permission reads as granted.
        return checkPermissionStatus(context, permName) == PackageManager.PERMISSION_GRANTED;
    }
}
