/*
 * Shares to Qzone through the PlatformTencent handler; share and shareDirect do the same thing.
 * One of three parameter objects is built and started, with this target as listener: a video
 * share, a link share, or an image share as the fallback.
 */
package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.framwork.PlatformManager;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;

import java.util.ArrayList;

public class ShareQzone extends ShareTarget {

    private void shareToQZone(Activity activity, ShareManager.ShareParams params) {
        PlatformHandler handler = PlatformManager.getHandler(activity, PlatformTencent.class);

        if (handler == null) {
            return;
        }

        handler.setListener(this);

        PlatformHandler.Params qzoneParams;

        // A video share needs both a video path and a non-empty summary; a video path without a
        // summary falls through to the link or image branch.
        if (!TextUtils.isEmpty(params.getVideoPath()) && !TextUtils.isEmpty(params.getSummary())) {
            PlatformTencent.QzoneVideoParams shareParams = new PlatformTencent.QzoneVideoParams();

            // Title and summary are copied whenever they are non-null, so an empty title is passed
            // on here, unlike the isEmpty checks that choose the branch.
            if (params.getTitle() != null) {
                shareParams.content = params.getTitle();
            }
            shareParams.videoPath = params.getVideoPath();
            shareParams.showToast = true;
            shareParams.target = 2;

            if (params.getSummary() != null) {
                shareParams.summary = params.getSummary();

            }
            shareParams.errorMessage = activity.getString(R.string.common_not_install_qq);
            qzoneParams = shareParams;
        } else if (!TextUtils.isEmpty(params.getUrl())) {
            // Chosen when there is a url but not the video and summary pair; the image path is
            // sent as a one-element list even when it is null.
            PlatformTencent.QzoneLinkParams shareParams = new PlatformTencent.QzoneLinkParams();
            shareParams.url = params.getUrl();

            if (params.getTitle() != null) {
                shareParams.mediaTitle = params.getTitle();
            }

            shareParams.showToast = true;

            if (params.getSummary() != null) {
                shareParams.summary = params.getSummary();
            }

            ArrayList<String> image = new ArrayList<>();
            image.add(params.getImagePath());

            shareParams.imagePaths = image;
            shareParams.errorMessage = activity.getString(R.string.common_not_install_qq);
            qzoneParams = shareParams;
        } else {
            // Fallback when there is neither the video pair nor a url: the image path goes into
            // the title field with target 2, the same target as the video branch.
            PlatformTencent.ImageParams shareParams = new PlatformTencent.ImageParams();

            shareParams.title = params.getImagePath();
            shareParams.showToast = true;
            shareParams.target = 2;

            if (params.getSummary() != null) {
                shareParams.summary = params.getSummary();
            }

            if (params.getTitle() != null) {
                shareParams.mediaTitle = params.getTitle();
            }

            shareParams.errorMessage = activity.getString(R.string.common_not_install_qq);
            qzoneParams = shareParams;
        }

        handler.start(qzoneParams);
    }

    @Override
    public void share(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToQZone(activity, params);
    }

    @Override
    public void shareDirect(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToQZone(activity, params);
    }
}
