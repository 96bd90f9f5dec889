/*
 * Share strategy whose share call goes through shareToWeixin with its flag set to true, while
 * shareDirect only launches the target app by package name. Nothing happens if the activity is
 * null, finishing or destroyed. If the package has no launch intent, a toast asks the user to
 * install the app.
 */
package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.library.util.app.ColorUtils;

public class ShareMoments extends WeixinShareStrategy {

    @Override
    public void share(FragmentActivity activity, final ShareManager.ShareParams params) {
        shareToWeixin(activity, params, true);
    }

    @Override
    public void shareDirect(FragmentActivity activity, final ShareManager.ShareParams params) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        openWeChat(activity);
    }

    private void openWeChat(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String packageName = "com.tencent.mm";
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            ToastUtils.showToast(null, ColorUtils.getString(R.string.install_wechat_tips));
        }
    }
}
