package com.renvozo.boxxcam.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.library.util.Debug.Debug;

public class MarketUtil {

    /**
     * 引导用户到应用商店
     *
     * @param context     context
     * @param packageName 包名
     */
    public static boolean openAppMarket(Context context, String packageName) {
        // Without a network the store is not opened; the user gets a toast and the call returns
        // false.
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtils.showToast(R.string.network_error);
            return false;
        }

        if (ChannelUtil.isGoogleChannel()) {
            return openGooglePlay(context, packageName);
        } else {
            return openMarketIntent(context, packageName);
        }
    }

    /**
     * 通过 market:// 协议打开应用商店的详情页
     */
    private static boolean openMarketIntent(Context context, String packageName) {
        try {
            String str = "market://details?id=" + packageName;
            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            localIntent.setData(Uri.parse(str));
            context.startActivity(localIntent);
            return true;
        } catch (Exception e) {
            // 打开应用商店失败
            Logger.error("MarketUtil", "openApplicationMarket failed.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 在GooglePlay商店打开App,如果没有安装GooglePlay将使用浏览器打开play商店页面
     *
     * @param appPackageName 如上的包名
     */
    private static boolean openGooglePlay(Context context, String appPackageName) {
        try {
            // Returns null when the Play Store app is not installed, so the next line throws and
            // control moves to the browser fallback.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
            intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                // NEW_TASK lets the browser start even when context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception e1) {
                Debug.printStackTrace(e1);
            }
        }
        // Reached only when both the Play Store start and the browser start failed.
        return false;
    }
}
