/*
 * Subclasses pass themselves to a platform handler through setListener, so failures from the
 * library arrive in onFailure here unless a subclass sets another listener.
 */
package com.renvozo.boxxcam.share;

import android.support.v4.app.FragmentActivity;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.libmtsns.Facebook.PlatformFacebook;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.framwork.i.Listener;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.result.ShareResult;

/**
 * Base for each share destination. ShareManager calls share or shareDirect, and onFailure turns
 * result codes from the share library into toasts.
 */
public abstract class ShareTarget extends Listener {

    public abstract void share(FragmentActivity activity, ShareManager.ShareParams params);

    /**
     * Entry for ShareManager.shareDirect. Several targets run the same flow as share, while QQ and
     * Instagram take a different path for it.
     */
    public abstract void shareDirect(FragmentActivity activity, ShareManager.ShareParams params);

    @Override
    public void onFailure(PlatformHandler platformHandler, int requestType, ShareResult shareResult, Object... objects) {

        // result codes reported by the share library
        switch (shareResult.getCode()) {

            // A code not matched by any case below shows no toast.
            case ShareResult.ERROR_REQUEST: {
                ToastUtils.showToast(R.string.network_error);
                break;
            }
            case -1011: {
                ToastUtils.showToast(R.string.share_fail);
                break;
            }
            case ShareResult.ERROR_MISC: {
                // The misc error is shown as a not-installed hint only for Facebook and Tencent
                // handlers; other platforms get no toast for it.
                if (platformHandler instanceof PlatformFacebook) {
                    ToastUtils.showToast(R.string.install_facebook_tips);
                } else if (platformHandler instanceof PlatformTencent) {
                    ToastUtils.showToast(R.string.common_not_install_qq);
                }
                break;
            }
        }
    }
}
