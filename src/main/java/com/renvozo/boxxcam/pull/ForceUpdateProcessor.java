/*
 * Decides whether a forced update offered by the pulled data applies to this install, and reuses
 * the dialog and download flow inherited from UpdateProcessor. The parent's processBean calls
 * isNeedUpdate, and each rejection path here also calls onSkip on the dialog listener, so the
 * caller learns that no dialog will appear. onReset runs when the engine receives a new pull
 * request while this processor still holds the pending slot. If a download is running, it posts a
 * toast to the UI thread and starts no new check.
 */
package com.renvozo.boxxcam.pull;

import android.app.Activity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.bean.UpdateBean;
import com.renvozo.boxxcam.utils.AppUtil;
import com.renvozo.boxxcam.utils.ChannelUtil;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.library.util.app.ColorUtils;

/**
 * 检查强制更新的数据处理类：负责处理更新检查、避免重复更新、弹窗下载回调。
 */
public class ForceUpdateProcessor extends UpdateProcessor<ForceUpdateProcessor.ForceUpdateListener> {

    public ForceUpdateProcessor(Activity context) {
        super(context);
    }

    /**
     * Adds onSkip to the update callbacks; it fires on every path where isNeedUpdate returns
     * false.
     */
    public interface ForceUpdateListener extends UpdateCallback {
        void onSkip();
    }

    @Override
    public void onReset() {
        // The parent sets updating to true only after a download has started, and clears it on
        // completion or cancel, so the toast appears only while a download is in progress.
        if (updating.get()) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(null, ColorUtils.getString(R.string.updateing_version));
                }
            });
        }
    }

    @Override
    public void setDialogListener(ForceUpdateListener listener) {
        super.setDialogListener(listener);
    }

    @Override
    protected boolean isNeedUpdate(UpdateBean bean) {
        if (bean == null) {
            if (dialogListener != null) {
                dialogListener.onSkip();
            }
            return false;
        } else if (AppUtil.getVersionCode() >= bean.getVersion()) {
            if (dialogListener != null) {
                dialogListener.onSkip();
            }
            return false;
        } else if (bean.getChanneltype() == 1) {
            String forbidden = bean.getChannelforbidden();
            String open = bean.getChannelopen();
            if ((TextUtils.isEmpty(forbidden) || !forbidden.contains(ChannelUtil.getChannel()))
                    && !TextUtils.isEmpty(open) && open.contains(ChannelUtil.getChannel())) {
            } else {
                if (dialogListener != null) {
                    dialogListener.onSkip();
                }
                return false;
            }
        }
        return true;
    }
}
