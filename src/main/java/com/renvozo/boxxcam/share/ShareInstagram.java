package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.libmtsns.Instagram.PlatformInstagram;

public class ShareInstagram extends ShareTarget {

    /**
     * The caption is url, title and summary joined with no separator, skipping empty parts. For
     * example, url "u", title "T" and summary "S" give "uTS", and all empty gives "".
     */
    private void shareToInstagramImage(final Activity activity, ShareManager.ShareParams params) {
        PlatformInstagram handler = (PlatformInstagram) com.renvozo.libmtsns.framwork.a_2.a(activity, PlatformInstagram.class);

        if (handler == null) {
            return;
        }

        PlatformInstagram.a_2 params1 = new PlatformInstagram.a_2();

        handler.a(this);

        params1.o = params.getImagePath();
        params1.n = true;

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

        params1.p = content;
        params1.a = true;
        params1.b = activity.getString(R.string.share_uninstalled_instagram);

        handler.b(params1);
    }

    /**
     * Same caption rule as the image case, but it sends the video path.
     */
    private void shareToInstagramVideo(final Activity activity, ShareManager.ShareParams params) {
        PlatformInstagram handler = (PlatformInstagram) com.renvozo.libmtsns.framwork.a_2.a(activity, PlatformInstagram.class);

        if (handler == null) {
            return;
        }

        PlatformInstagram.b params1 = new PlatformInstagram.b();

        handler.a(this);

        params1.c = params.getVideoPath();
        params1.n = true;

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

        params1.p = content;
        params1.a = true;
        params1.b = activity.getString(R.string.share_uninstalled_instagram);

        handler.b(params1);
    }


    /**
     * share always sends the image, and shareDirect always sends the video.
     */
    @Override
    public void share(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToInstagramImage((Activity) activity, params);
    }

    @Override
    public void shareDirect(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToInstagramVideo((Activity) activity, params);
    }

}
