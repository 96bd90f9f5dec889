/*
 * Sends an image or a video to Instagram through the share library's PlatformInstagram handler.
 * share sends the image path and shareDirect sends the video path. Both build a parameter object
 * whose content joins the link, title and summary, register this target as listener, and start the
 * handler.
 */
package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.libmtsns.Instagram.PlatformInstagram;
import com.renvozo.libmtsns.framwork.PlatformManager;

public class ShareInstagram extends ShareTarget {

    /**
     * Returns without any feedback if PlatformManager provides no handler; otherwise the image
     * path is passed in the title field of PhotoShareParams.
     */
    private void shareToInstagramImage(final Activity activity, ShareManager.ShareParams params) {
        PlatformInstagram handler = (PlatformInstagram) PlatformManager.getHandler(activity, PlatformInstagram.class);

        if (handler == null) {
            return;
        }

        PlatformInstagram.PhotoShareParams params1 = new PlatformInstagram.PhotoShareParams();

        // Registering this target means failures reported by the handler reach
        // ShareTarget.onFailure.
        handler.setListener(this);

        params1.title = params.getImagePath();
        params1.loginFirst = true;

        // Non-empty parts are concatenated with no separator, in the order url, title, summary;
        // for example url "u", an empty title and summary "s" give "us".
        String content = "";

        if (!TextUtils.isEmpty(params.getUrl())) {
            content += params.getUrl();
        }

        if (!TextUtils.isEmpty(params.getTitle())) {
            content += params.getTitle();
        }

        if (!TextUtils.isEmpty(params.getSummary())) {
            content += params.getSummary();
        }

        params1.content = content;
        params1.showToast = true;
        params1.errorMessage = activity.getString(R.string.share_uninstalled_instagram);

        handler.start(params1);
    }

    /**
     * Same steps as the image method, but the video path goes into filePath of VideoShareParams.
     */
    private void shareToInstagramVideo(final Activity activity, ShareManager.ShareParams params) {
        PlatformInstagram handler = (PlatformInstagram) PlatformManager.getHandler(activity, PlatformInstagram.class);

        if (handler == null) {
            return;
        }

        PlatformInstagram.VideoShareParams params1 = new PlatformInstagram.VideoShareParams();

        handler.setListener(this);

        params1.filePath = params.getVideoPath();
        params1.loginFirst = true;

        String content = "";

        if (!TextUtils.isEmpty(params.getUrl())) {
            content += params.getUrl();
        }

        if (!TextUtils.isEmpty(params.getTitle())) {
            content += params.getTitle();
        }

        if (!TextUtils.isEmpty(params.getSummary())) {
            content += params.getSummary();
        }

        params1.content = content;
        params1.showToast = true;
        params1.errorMessage = activity.getString(R.string.share_uninstalled_instagram);

        handler.start(params1);
    }


    @Override
    public void share(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToInstagramImage(activity, params);
    }

    @Override
    public void shareDirect(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToInstagramVideo(activity, params);
    }

}
