package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.boxxcam.widget.view.ToastUtils;

public class ShareWeibo extends ShareTarget {

    /**
     * Sets a one-off callback, then calls handler.a(loginParams). When that callback reports
     * result 0 for action 65537, it re-enters shareWithSso.
     */
    private void shareToWeibo(final Activity activity, final ShareManager.ShareParams params) {
        PlatformWeiboSSOShare handler = (PlatformWeiboSSOShare) com.renvozo.libmtsns.framwork.a_2.a(activity, PlatformWeiboSSOShare.class);

        if (handler == null) {
            return;
        }

        handler.a(new com.renvozo.libmtsns.framwork.i.d() {

            @Override
            public void a(com.renvozo.libmtsns.framwork.i.c platformHandler, int i, com.renvozo.libmtsns.framwork.b.b shareResult, Object... objects) {
                // Only action value 65537 is handled. Result 0 continues to shareWithSso, and any
                // other code shows shareResult.a() if it is non-empty.
                switch (i) {
                    case 65537: {
                        if (shareResult.b() == 0) {
                            shareWithSso((FragmentActivity) activity, params);
                        } else if (!TextUtils.isEmpty(shareResult.a())) {   // 分享失败展示失败信息
                            ToastUtils.show(shareResult.a());
                        }
                    }
                    break;

                }
            }
        });

        PlatformWeiboSSOShare.b loginParams = new PlatformWeiboSSOShare.b();
        loginParams.b = true;
        loginParams.a = activity.getString(R.string.common_not_install_weibo);

        handler.a(loginParams);
    }

    private void shareWithSso(FragmentActivity activity, ShareManager.ShareParams params) {
        PlatformWeiboSSOShare handler = (PlatformWeiboSSOShare) com.renvozo.libmtsns.framwork.a_2.a(activity, PlatformWeiboSSOShare.class);

        if (handler == null) {
            return;
        }

        // When handler.d() is false, the flow goes through shareToWeibo and comes back here from
        // its callback.
        if (!handler.d()) {
            shareToWeibo((Activity) activity, params);
            return;
        }

        handler.a(this);

        // A video path wins. Its text is title then summary, without the URL.
        if (!TextUtils.isEmpty(params.getVideoPath())) {
            PlatformWeiboSSOShare.c shareParams = new PlatformWeiboSSOShare.c();

            shareParams.c = params.getVideoPath();

            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(params.getTitle())) {
                builder.append(params.getTitle());
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                builder.append(" ");
                builder.append(params.getSummary());
            }

            shareParams.p = builder.toString();

            handler.b(shareParams);
        } else {
            PlatformWeiboSSOShare.d shareParams = new PlatformWeiboSSOShare.d();

            // Text is title, summary and URL separated by single spaces. For example, "T", "S" and
            // "u" give "T S u", and an empty title gives " S u" with a leading space.
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(params.getTitle())) {
                builder.append(params.getTitle());
            }

            if (!TextUtils.isEmpty(params.getSummary())) {
                builder.append(" ");
                builder.append(params.getSummary());
            }

            if (!TextUtils.isEmpty(params.getUrl())) {
                builder.append(" ");
                builder.append(params.getUrl());
            }

            shareParams.p = builder.toString();


            // If loading the image throws, the error is logged and the post is sent with c and d
            // unset.
            try {
                shareParams.c = com.renvozo.library.util.b.a_2.b(params.getImagePath(), 1000, 1000);
                shareParams.d = params.getImagePath();
            } catch (Exception e) {
                Debug.b(e);
            }

            shareParams.b = true;
            shareParams.a = activity.getString(R.string.common_not_install_weibo);

            handler.b(shareParams);
        }
    }

    /**
     * share and shareDirect are identical for Weibo.
     */
    @Override
    public void share(final FragmentActivity activity, final ShareManager.ShareParams params) {
        shareWithSso(activity, params);
    }

    @Override
    public void shareDirect(FragmentActivity activity, ShareManager.ShareParams params) {
        shareWithSso(activity, params);
    }
}
