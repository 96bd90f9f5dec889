/*
 * Applies the same version and channel filters as ForceUpdateProcessor, then branches on update
 * type. Silent offers (type 2) are only written to history and never show a dialog. Other types
 * show a dialog only when they differ from the last recorded offer by id or by type.
 */
package com.renvozo.boxxcam.pull;

import android.app.Activity;
import android.text.TextUtils;

import com.renvozo.boxxcam.bean.UpdateBean;
import com.renvozo.boxxcam.utils.AppUtil;
import com.renvozo.boxxcam.utils.ChannelUtil;

/**
 * 检查静默更新的处理对象
 */
public class SilentUpdateProcessor extends UpdateProcessor {
    private final int silentType = 2;

    public SilentUpdateProcessor(Activity context) {
        super(context);
    }

    /**
     * 本地版本低于更新版本且渠道符合时：静默更新只记录历史，不需要更新；
     * 其他类型在与上次记录的更新不同时需要更新；
     * @return 是否需要更新
     */
    @Override
    protected boolean isNeedUpdate(UpdateBean bean) {
        if (bean == null) {
            return false;
        }
        if (AppUtil.getVersionCode() >= bean.getVersion()) {
            return false;
        } else if (bean.getChanneltype() == 1) {
            String forbidden = bean.getChannelforbidden();
            String open = bean.getChannelopen();
            if ((TextUtils.isEmpty(forbidden) || !forbidden.contains(ChannelUtil.getChannel()))
                    && !TextUtils.isEmpty(open) && open.contains(ChannelUtil.getChannel())) {
            } else {
                return false;
            }
        }

        // Returning false here makes processBean call onDone and report nothing to show, so the
        // engine moves on to the push processor. The saved record replaces the previous one.
        if (bean.updatetype == silentType) {
            //静默更新
            saveHistory(bean);
            return false;
        } else {
            UpdateHistory history = UpdateHistoryStore.getHistory();
            if (history == null) {
                return true;
            }
            int id = history.id;
            int type = history.updateType;
            // For example, with history id 7 and type 1, an offer with id 7 and type 1 shows
            // nothing, while an offer with id 8 shows a dialog. processBean then saves the new
            // record, so that offer is not shown again.
            return (id != bean.getId() || type != bean.updatetype);
        }
    }
}
