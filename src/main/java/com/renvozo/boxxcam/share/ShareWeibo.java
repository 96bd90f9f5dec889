/*
 * Shares to Weibo through the PlatformWeiboSSOShare handler; share and shareDirect both enter
 * shareWithSso. If the handler is not logged in, a login starts first, and a successful result
 * re-enters shareWithSso. shareWithSso then sends either a video share or an image-and-text share,
 * with this target as listener.
 */
package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare;
import com.renvozo.libmtsns.framwork.PlatformManager;
import com.renvozo.libmtsns.framwork.i.Listener;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.boxxcam.widget.view.ToastUtils;

public class ShareWeibo extends ShareTarget {

    /**
     * Sets a one-off callback, then calls handler.startWith(loginParams). When that callback reports
     * result 0 for action 65537, it re-enters shareWithSso.
     */
    private void shareToWeibo(final Activity activity, final ShareManager.ShareParams params) {
        // Uses the same handler lookup as shareWithSso; without a handler nothing happens.
        PlatformWeiboSSOShare handler = (PlatformWeiboSSOShare) PlatformManager.getHandler(activity, PlatformWeiboSSOShare.class);

        if (handler == null) {
            return;
        }

        // This anonymous listener replaces the previous one, so login results come here and not to
        // ShareTarget.onFailure until shareWithSso registers this target again.
        handler.setListener(new Listener() {

            @Override
            public void onFailure(PlatformHandler platformHandler, int requestType, ShareResult shareResult, Object... objects) {
                // Only action value 65537 is handled. Result 0 continues to shareWithSso, and any
                // other code shows shareResult.getMessage() if it is non-empty.
                switch (requestType) {
                    case 65537: {
                        if (shareResult.getCode() == 0) {
                            // The cast holds because shareToWeibo is only reached from
                            // shareWithSso, which receives a FragmentActivity.
                            shareWithSso((FragmentActivity) activity, params);
                        } else if (!TextUtils.isEmpty(shareResult.getMessage())) {   // 分享失败展示失败信息
                            ToastUtils.showToast(null, shareResult.getMessage());
                        }
                    }
                    break;

                }
            }
        });

        PlatformWeiboSSOShare.LoginParams loginParams = new PlatformWeiboSSOShare.LoginParams();
        loginParams.showToast = true;
        loginParams.errorMessage = activity.getString(R.string.common_not_install_weibo);

        handler.startWith(loginParams);
    }

    private void shareWithSso(FragmentActivity activity, ShareManager.ShareParams params) {
        PlatformWeiboSSOShare handler = (PlatformWeiboSSOShare) PlatformManager.getHandler(activity, PlatformWeiboSSOShare.class);

        if (handler == null) {
            return;
        }

        // When handler.isLoggedIn() is false, the flow goes through shareToWeibo and comes back here from
        // its callback.
        if (!handler.isLoggedIn()) {
            shareToWeibo(activity, params);
            return;
        }

        // Once logged in, this target becomes the listener again, so share failures reach
        // ShareTarget.onFailure.
        handler.setListener(this);

        // A non-empty video path takes priority, and the url is not added to the video content.
        if (!TextUtils.isEmpty(params.getVideoPath())) {
            PlatformWeiboSSOShare.VideoParams shareParams = new PlatformWeiboSSOShare.VideoParams();

            shareParams.videoPath = params.getVideoPath();

            // Title and summary are joined with a space, so a summary on its own still starts with
            // one; for example, an empty title and summary "hi" give " hi".
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(params.getTitle())) {
                builder.append(params.getTitle());
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                builder.append(" ");
                builder.append(params.getSummary());
            }

            shareParams.content = builder.toString();

            handler.start(shareParams);
        } else {
            PlatformWeiboSSOShare.ImageTextParams shareParams = new PlatformWeiboSSOShare.ImageTextParams();

            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(params.getTitle())) {
                builder.append(params.getTitle());
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                builder.append(" ");
                builder.append(params.getSummary());
            }

            // In image shares the url is appended last after a space; for example, title "A",
            // summary "B" and url "u" give "A B u".
            if (!TextUtils.isEmpty(params.getUrl())) {
                builder.append(" ");
                builder.append(params.getUrl());
            }

            shareParams.content = builder.toString();


            // The image is decoded with 1000 by 1000 passed to BitmapUtils.decodeFile. If decoding
            // throws, the error is logged, imagePath stays unset, and the share is still started.
            try {
                shareParams.bitmap = BitmapUtils.decodeFile(params.getImagePath(), 1000, 1000);
                shareParams.imagePath = params.getImagePath();
            } catch (Exception e) {
                Debug.error(e);
            }

            shareParams.showToast = true;
            shareParams.errorMessage = activity.getString(R.string.common_not_install_weibo);

            handler.start(shareParams);
        }
    }

    @Override
    public void share(final FragmentActivity activity, final ShareManager.ShareParams params) {
        shareWithSso(activity, params);
    }

    @Override
    public void shareDirect(FragmentActivity activity, ShareManager.ShareParams params) {
        shareWithSso(activity, params);
    }
}
