/*
 * Base for WeChat targets: shareToWeixin builds and starts a PlatformWeixin share, and circle
 * chooses the timeline flag. A missing image path is replaced by the launcher icon, which is saved
 * once to the external cache. After that, a url gives a web page share, a .gif path gives an emoji
 * share, and any other path gives an image share.
 */
package com.renvozo.boxxcam.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.framwork.PlatformManager;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.bitmap.BitmapUtils;

import java.io.File;

public abstract class WeixinShareStrategy extends ShareTarget {

    /**
     * Returns early with no feedback when there is no handler, when the default icon cannot be
     * decoded, or when saving it fails.
     */
    protected void shareToWeixin(FragmentActivity activity, ShareManager.ShareParams params, boolean circle) {
        PlatformHandler handler = PlatformManager.getHandler(activity, PlatformWeixin.class);

        if (handler == null) {
            return;
        }

        handler.setListener(this);

        String filePath = params.getImagePath();

        //没有图片 就用默认的logo
        if (TextUtils.isEmpty(filePath)) {
            Bitmap bitmap = BitmapFactory.decodeResource(BaseApplication.getApplication().getResources(), R.mipmap.ic_launcher_round);

            if (bitmap != null && !bitmap.isRecycled()) {

                // The cache file is named after the resource id, so later calls reuse it, and an
                // existing file is not written again.
                File defaultLogo = new File(BaseApplication.getApplication().getExternalCacheDir(), String.valueOf(R.mipmap.ic_launcher_round));

                filePath = defaultLogo.getAbsolutePath();

                if (!defaultLogo.exists()) {

                    if (!BitmapUtils.saveBitmap(bitmap, filePath, Bitmap.CompressFormat.JPEG)) {
                        return;
                    }
                }
            } else {
                //图片损坏
                return;
            }
        }

        PlatformHandler.Params weixinParams;

        if (!TextUtils.isEmpty(params.getUrl())) {

            PlatformWeixin.WebPageParams shareParams = new PlatformWeixin.WebPageParams();
            weixinParams = shareParams;

            // filePath is never empty at this point, because an empty one was replaced by the
            // cached icon path above.
            shareParams.title = filePath;
            shareParams.showToast = true;

            if (!TextUtils.isEmpty(params.getTitle())) {
                shareParams.content = params.getTitle();
            }

            if (!TextUtils.isEmpty(filePath)) {
                shareParams.title = filePath;
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                shareParams.description = params.getSummary();
            }

            // circle sets timeline only for link and image shares.
            if (circle) {
                shareParams.timeline = true;
            }

            shareParams.url = params.getUrl();
            shareParams.errorMessage = activity.getString(R.string.install_wechat_tips);

        } else if (filePath.endsWith(".gif")) {

            // A .gif path becomes an emoji share that is started here directly, with no timeline
            // flag and no errorMessage, so circle has no effect on it.
            PlatformWeixin.EmojiParams imageParams = new PlatformWeixin.EmojiParams();

            imageParams.title = filePath;

            if (!TextUtils.isEmpty(params.getTitle())) {
                imageParams.mediaTitle = params.getTitle();
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                imageParams.content = params.getSummary();
            }

            imageParams.showToast = true;
            handler.start(imageParams);

            return;

        } else {

            PlatformWeixin.ImageParams imageParams = new PlatformWeixin.ImageParams();
            weixinParams = imageParams;

            imageParams.title = filePath;

            if (!TextUtils.isEmpty(params.getTitle())) {
                imageParams.mediaTitle = params.getTitle();
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                imageParams.content = params.getSummary();
            }

            imageParams.showToast = true;

            // Same timeline rule as the web page branch; the image path is passed in the title
            // field.
            if (circle) {
                imageParams.timeline = true;
            }

            imageParams.errorMessage = activity.getString(R.string.install_wechat_tips);
        }

        handler.start(weixinParams);
    }
}
