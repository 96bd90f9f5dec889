package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.libmtsns.Tencent.PlatformTencent;

import java.util.ArrayList;

public class ShareQzone extends ShareTarget {

    /**
     * Takes the first match: a video with a non-empty summary, then a URL link, then an image. A
     * video without a summary falls to the URL or image branch, and both of those use only the
     * image path.
     */
    private void shareToQZone(Activity activity, ShareManager.ShareParams params) {
        com.renvozo.libmtsns.framwork.i.c handler = com.renvozo.libmtsns.framwork.a_2.a(activity, PlatformTencent.class);

        if (handler == null) {
            return;
        }

        handler.a(this);

        com.renvozo.libmtsns.framwork.i.c.c_2 qzoneParams;

        if (!TextUtils.isEmpty(params.getVideoPath()) && !TextUtils.isEmpty(params.getSummary())) {
            PlatformTencent.j shareParams = new PlatformTencent.j();

            if (params.getTitle() != null) {
                shareParams.p = params.getTitle();
            }
            shareParams.c = params.getVideoPath();
            shareParams.d = true;
            shareParams.a = 2;

            if (params.getSummary() != null) {
                shareParams.b = params.getSummary();

            }
            shareParams.e = activity.getString(R.string.common_not_install_qq);
            qzoneParams = shareParams;
        } else if (!TextUtils.isEmpty(params.getUrl())) {
            PlatformTencent.e shareParams = new PlatformTencent.e();
            shareParams.c = params.getUrl();

            if (params.getTitle() != null) {
                shareParams.a = params.getTitle();
            }

            shareParams.e = true;

            if (params.getSummary() != null) {
                shareParams.b = params.getSummary();
            }

            // The list always holds exactly one entry, even when the image path is null or empty.
            ArrayList<String> image = new ArrayList<>();
            image.add(params.getImagePath());

            shareParams.d = image;
            shareParams.f = activity.getString(R.string.common_not_install_qq);
            qzoneParams = shareParams;
        } else {
            PlatformTencent.g shareParams = new PlatformTencent.g();

            shareParams.o = params.getImagePath();
            shareParams.e = true;
            shareParams.a = 2;

            if (params.getSummary() != null) {
                shareParams.c = params.getSummary();
            }

            if (params.getTitle() != null) {
                shareParams.b = params.getTitle();
            }

            shareParams.f = activity.getString(R.string.common_not_install_qq);
            qzoneParams = shareParams;
        }

        handler.b(qzoneParams);
    }

    @Override
    public void share(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToQZone((Activity) activity, params);
    }

    /**
     * Both entry points behave the same for QZone.
     */
    @Override
    public void shareDirect(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToQZone((Activity) activity, params);
    }
}
