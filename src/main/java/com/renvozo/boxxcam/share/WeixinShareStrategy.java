package com.renvozo.boxxcam.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.library.application.BaseApplication;

import java.io.File;

public abstract class WeixinShareStrategy extends ShareTarget {

    /**
     * Picks one of three payloads: a link when a URL is set, a GIF when the path ends in ".gif"
     * (case-sensitive), else a still image. circle is applied to the link and image payloads only.
     */
    protected void shareToWeixin(FragmentActivity activity, ShareManager.ShareParams params, boolean circle) {
        com.renvozo.libmtsns.framwork.i.c handler = com.renvozo.libmtsns.framwork.a_2.a(activity, PlatformWeixin.class);

        // With no handler, nothing is sent and no toast is shown.
        if (handler == null) {
            return;
        }

        handler.a(this);

        String filePath = params.getImagePath();

        //没有图片 就用默认的logo
        if (TextUtils.isEmpty(filePath)) {
            Bitmap bitmap = BitmapFactory.decodeResource(BaseApplication.e().getResources(), R.mipmap.ic_launcher_round);

            if (bitmap != null && !bitmap.isRecycled()) {

                // The fallback file is named after the resource id and is reused once written, so
                // the first cached copy keeps being sent.
                File defaultLogo = new File(BaseApplication.e().getExternalCacheDir(), String.valueOf(R.mipmap.ic_launcher_round));

                filePath = defaultLogo.getAbsolutePath();

                if (!defaultLogo.exists()) {

                    // If writing the fallback fails, the share is dropped silently.
                    if (!com.renvozo.library.util.b.a_2.a(bitmap, filePath, Bitmap.CompressFormat.JPEG)) {
                        return;
                    }
                }
            } else {
                //图片损坏
                return;
            }
        }

        com.renvozo.libmtsns.framwork.i.c.c_2 weixinParams;

        if (!TextUtils.isEmpty(params.getUrl())) {

            PlatformWeixin.k shareParams = new PlatformWeixin.k();
            weixinParams = shareParams;

            shareParams.o = filePath;
            shareParams.a = true;

            if (!TextUtils.isEmpty(params.getTitle())) {
                shareParams.p = params.getTitle();
            }

            if (!TextUtils.isEmpty(filePath)) {
                shareParams.o = filePath;
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                shareParams.g = params.getSummary();
            }

            if (circle) {
                shareParams.e = true;
            }

            shareParams.c = params.getUrl();
            shareParams.b = activity.getString(R.string.install_wechat_tips);

        } else if (filePath.endsWith(".gif")) {

            // filePath is non-empty here, since an empty one was replaced or the method already
            // returned. The GIF payload is sent and returns before the send at the end.
            PlatformWeixin.g imageParams = new PlatformWeixin.g();

            imageParams.o = filePath;

            if (!TextUtils.isEmpty(params.getTitle())) {
                imageParams.d = params.getTitle();
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                imageParams.p = params.getSummary();
            }

            imageParams.a = true;
            handler.b(imageParams);

            return;

        } else {

            PlatformWeixin.i imageParams = new PlatformWeixin.i();
            weixinParams = imageParams;

            imageParams.o = filePath;

            if (!TextUtils.isEmpty(params.getTitle())) {
                imageParams.e = params.getTitle();
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                imageParams.p = params.getSummary();
            }

            imageParams.a = true;

            if (circle) {
                imageParams.d = true;
            }

            imageParams.b = activity.getString(R.string.install_wechat_tips);
        }

        handler.b(weixinParams);
    }
}
