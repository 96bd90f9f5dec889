/*
 * Shared flow for update offers. processBean takes the update section of the pulled container,
 * asks the subclass's isNeedUpdate, records the offer in history and posts a confirm dialog to the
 * UI thread. Confirm starts a BoxDownloader download and sets updating. Cancel, a refused download
 * or a completed download each end the flow by calling the engine listener's onDone.
 * dialogListener receives the matching UpdateCallback events, and the base isNeedUpdate always
 * declines, so only subclasses produce dialogs.
 */
package com.renvozo.boxxcam.pull;

import android.app.Activity;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.bean.PullContainerBean;
import com.renvozo.boxxcam.bean.UpdateBean;
import com.renvozo.boxxcam.utils.DialogUtil;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.boxxcam.utils.download.BoxDownloader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 检查更新的顶层处理类：负责处理更新检查、避免重复更新、弹窗下载。
 */
public class UpdateProcessor <T extends UpdateCallback> extends PullProcessor<UpdateBean> {

    /**
     * Set true once a download starts and false on completion or cancel;
     * ForceUpdateProcessor.onReset reads it.
     */
    protected AtomicBoolean updating = new AtomicBoolean(false);
    protected T dialogListener;

    public UpdateProcessor(Activity context) {
        super(context);
    }

    private void showUpdateDialog(Activity context, final UpdateBean bean) {
        String title = bean.getTitle();
        String content = bean.getContent();
        final String url = bean.getUrl();

        DialogUtil.showConfirmDialog(context,
                title,
                activity.getString(R.string.upgrade),
                context.getString(R.string.cancel),
                content,
                new DialogUtil.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // A false return from download means no download started, and the code
                        // treats it like a cancel. While a download runs, onDone is held back
                        // until onComplete, so the engine stays pending and later pulls only reach
                        // onReset.
                        if (!BoxDownloader.getInstance().download(url, new BoxDownloader.DownloadListener2() {
                            @Override
                            public void onComplete() {
                                updating.set(false);
                                if (dialogListener != null) {
                                    dialogListener.onDownloadComplete();
                                }
                                if (listener != null) {
                                    listener.onDone();
                                }
                            }
                        })) {
                            if (dialogListener != null) {
                                dialogListener.onCancel();
                            }
                            if (listener != null) {
                                listener.onDone();
                            }
                        } else {
                            updating.set(true);
                            if (dialogListener != null) {
                                dialogListener.onDownloadStart();
                            }
                        }
                    }
                    @Override
                    public void onCancel() {
                        if (dialogListener != null) {
                            dialogListener.onCancel();
                        }
                        updating.set(false);
                        if (listener != null) {
                            listener.onDone();
                        }
                    }
                });
        // onDismiss fires as soon as the dialog has been requested, not when the user closes it.
        if (dialogListener != null) {
            dialogListener.onDismiss();
        }
    }

    public void setDialogListener(T listener) {
        this.dialogListener = listener;
    }

    @Override
    public boolean processBean(PullContainerBean bean) {
        // Every false return first calls onDone, so the engine's pending slot is released before
        // dispatch moves on.
        if (bean == null || activity == null) {
            if (listener != null) {
                listener.onDone();
            }
            return false;
        }

        final UpdateBean updateBean = bean.getUpdatedata();
        if (!isNeedUpdate(updateBean)) {
            if (listener != null) {
                listener.onDone();
            }
            return false;
        }

        // The offer is saved before the dialog shows, so the next pull treats it as already seen
        // even if the user cancels.
        saveHistory(updateBean);

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUpdateDialog(activity, updateBean);
            }
        });
        return true;
    }

    /**
     * @param bean 具有更新信息的Bean
     * @return 检查的结果
     */
    protected boolean isNeedUpdate(UpdateBean bean) {
        return false;
    }

    /**
     * Overwrites the single stored record with this offer's id, update type and version.
     */
    protected void saveHistory(UpdateBean bean) {
        UpdateHistory history = new UpdateHistory();
        history.id = bean.getId();
        history.updateType = bean.updatetype;
        history.version = bean.getVersion();
        UpdateHistoryStore.saveHistory(history);
    }
}
