/*
 * Picks at most one in-app push message from the pulled list and shows it as a confirm dialog.
 * processBean asks selectBean for the first entry whose id is not in the stored history and that
 * passes isBeanApplicable's version, OS, device, installed-app and channel filters. The choice
 * waits in pendingBean until showPush builds a dialog, whose confirm action depends on the open
 * type, and posts it to the UI thread. Once posted, the id is added to the history record. Every
 * dialog button ends with listener.onDone, which frees the engine for the next pull.
 */
package com.renvozo.boxxcam.pull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.boxxcam.CommonWebViewActivity;
import com.renvozo.boxxcam.bean.PullBean;
import com.renvozo.boxxcam.bean.PullContainerBean;
import com.renvozo.boxxcam.utils.AppUtil;
import com.renvozo.boxxcam.utils.ChannelUtil;
import com.renvozo.boxxcam.utils.DialogUtil;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.boxxcam.utils.download.BoxDownloader;
import com.tencent.mmkv.MMKV;

import java.util.Arrays;
import java.util.List;

/**
 * 检查推送的处理类
 */

public class InnerPushProcessor extends PullProcessor<List<PullBean>> {

    /**
     * Set by selectBean and read by processBean right after. It is cleared after each show
     * attempt, so a later pull starts from a fresh selection.
     */
    private PullBean pendingBean;

    public InnerPushProcessor(Activity context) {
        super(context);
    }

    /**
     * 核心：比较版本号
     *
     * @param oldVersion    当前版本号 例如 3.0.2
     * @param remoteVersion 远程版本号 例如 1.0.0
     * @param level         参与比较的版本号段数
     * @return oldVersion - remoteVersion
     */
    private int compareVersions(String oldVersion, String remoteVersion, int level) {

        // Empty or identical strings compare as 0, which both callers in checkVersionRange treat
        // as neither above nor below.
        if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(remoteVersion)) {
            return 0;
        }
        if (oldVersion.equals(remoteVersion)) {
            return 0;
        }
        // split takes a regex, so the dot is escaped to split on a literal dot.
        String[] arraysOld = oldVersion.split("\\.");
        String[] arraysRemote = remoteVersion.split("\\.");
        // The comparison is abandoned with 0 only when neither side has exactly level segments.
        // For example, "9.0" against "9.1" at level 3 returns 0 without comparing any segment.
        if (arraysOld.length != level && arraysRemote.length != level) {
            return 0;
        }
        int result = 0;  // 版本比较结果
        // Compares segment by segment and returns the first non-zero difference. For example,
        // "3.0.2" against "1.0.0" returns 3 - 1 = 2 from the first segment. Any exception while
        // reading or parsing a segment is swallowed, and the loop goes on to the next segment.
        for (int b = 0; b < level; b++) {
            try {
                result = Integer.parseInt(arraysOld[b]) - Integer.parseInt(arraysRemote[b]);
                if (0 != result) {
                    return result;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * 保存最近展示过的推送id
     *
     * @param data 推送id
     */
    private void saveLastPushId(String data) {
        // Shown ids are stored as one string joined by the separator. An empty store splits into a
        // single empty element, which appendRecord keeps, so the first save stores the separator
        // followed by the id.
        String preParam = "last_in_push_data";
        String[] action = MMKV.defaultMMKV().decodeString(preParam, "").split("≈≈≈");
        appendRecord(Arrays.asList(action), preParam, data);
    }

    private void appendRecord(List<String> preHistoryList, String key, String newItem) {
        // Keeps only the newest 10 old entries and adds the new one, so the record holds at most
        // 11 items. With 12 old entries, startIndex is 12 - 10 = 2, and indexes 2 through 11 are
        // copied.
        final int MAX_RECORD_SIZE = 10;
        int startIndex = (null != preHistoryList && preHistoryList.size() > MAX_RECORD_SIZE) ?
                preHistoryList.size() - MAX_RECORD_SIZE : 0;
        StringBuilder sb = new StringBuilder();
        // The separator is empty before the first item and is set after it, so it only appears
        // between items.
        String split = "";
        for (int i = startIndex; preHistoryList != null && i < preHistoryList.size(); i++) {
            sb.append(split).append(preHistoryList.get(i));
            split = "≈≈≈";
        }
        // The new item is always appended, even when it is already present; only recordDownloadId
        // checks for duplicates before calling this.
        sb.append(split).append(newItem);
        MMKV.defaultMMKV().encode(key, sb.toString());
    }

    /**
     * Version type 2 targets only installs whose version code is strictly below the entry's
     * version; types 0, 1 and any unknown type pass.
     */
    private boolean checkVersionType(int vertype, int version) {
        switch (vertype) {
            case 0:
            case 1:
                return true;
            case 2:
                return AppUtil.getVersionCode() < version;
        }
        return true;
    }

    /**
     * Type 1 needs the system version strictly above osversion, and type 2 strictly below, both
     * compared over three segments. A result of 0 fails both types. That happens for equal or
     * empty strings, when neither side has three segments, or when no segment yields a difference.
     */
    private boolean checkVersionRange(int ostype, String osversion) {
        switch (ostype) {
            case 0:
                return true;
            case 1:
                return 0 < compareVersions(AppUtil.getSystemVersion(), osversion, 3);
            case 2:
                return 0 > compareVersions(AppUtil.getSystemVersion(), osversion, 3);
            default:
                return true;
        }
    }

    /**
     * Type 1 is an allow list of device models, and a missing list allows no device. Type 2 is a
     * block list, and a missing list blocks no device. Matching is exact equality with the whole
     * model string.
     */
    private boolean checkDeviceList(int devicetype, String[] device) {
        switch (devicetype) {
            case 0:
                return true;
            case 1:
                if (device == null) {
                    return false;
                }
                return Arrays.asList(device).contains(AppUtil.getDeviceModel());
            case 2:
                if (device == null) {
                    return true;
                } else {
                    return !Arrays.asList(device).contains(AppUtil.getDeviceModel());
                }
            default:
                return true;
        }
    }

    /**
     * Returns false for null or an unknown open type, without posting anything. Otherwise it
     * returns true as soon as the dialog is posted, before the user sees it.
     */
    private boolean showPush(PullBean bean) {
        if (bean == null) {
            return false;
        } else {
            // 显示推送
            int open = bean.getOpen_type(); // 类型，0-无，1-web，2-app，3-app下载
            final String url = bean.getUrl();
            final String title = bean.getTitle();
            String tempContent = bean.getContent();
            // Stored content marks line breaks with the same separator used by the history
            // records; they become CRLF here.
            final String content = !TextUtils.isEmpty(tempContent) ? tempContent.replace("≈≈≈", "\r\n") : tempContent;

            String[] button = bean.getButton();
            String okBtn = null;
            String cancelBtn = null;
            // One button becomes the confirm label. With two, the first is cancel and the second
            // is confirm. Any other count leaves both labels null for DialogUtil.
            if (button != null) {
                switch (button.length) {
                    case 1:
                        okBtn = button[0];
                        break;
                    case 2:
                        cancelBtn = button[0];
                        okBtn = button[1];
                        break;
                }
            }
            Runnable doShow = null;
            // The four open types build the same dialog and differ only in what confirm does: type
            // 0 just closes, type 1 opens the URL in CommonWebViewActivity using the page title,
            // type 2 fires an ACTION_VIEW intent, and type 3 starts a download. Both buttons call
            // onDone in every case.
            switch (open) {
                case 0: {
                    // The labels are copied into final locals so that the anonymous Runnable can
                    // capture them.
                    final String tempOkBtn = okBtn;
                    final String tempCancelBtn = cancelBtn;
                    doShow = new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showConfirmDialog(activity,
                                    title,
                                    tempOkBtn,
                                    tempCancelBtn,
                                    content,
                                    new DialogUtil.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }
                                    });
                        }
                    };
                    break;
                }
                case 1: {
                    final String tempOkBtn = okBtn;
                    final String tempCancelBtn = cancelBtn;
                    doShow = new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showConfirmDialog(activity,
                                    title,
                                    tempOkBtn,
                                    tempCancelBtn,
                                    content,
                                    new DialogUtil.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            Intent intent = new Intent(activity, CommonWebViewActivity.class);
                                            intent.putExtra("content_url", url);
                                            intent.putExtra("use_url_title", true);
                                            activity.startActivity(intent);
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }
                                    });
                        }
                    };
                    break;
                }
                case 2: {
                    final String tempOkBtn = okBtn;
                    final String tempCancelBtn = cancelBtn;
                    doShow = new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showConfirmDialog(activity,
                                    title,
                                    tempOkBtn,
                                    tempCancelBtn,
                                    content,
                                    new DialogUtil.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(url));
                                            // resolveActivity checks for a handler first, so
                                            // startActivity is called only when some app can open
                                            // the URI; onDone runs either way.
                                            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                                activity.startActivity(intent);
                                            }
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }
                                    });
                        }
                    };
                    break;
                }
                case 3: {
                    final String tempOkBtn = okBtn;
                    final String tempCancelBtn = cancelBtn;
                    doShow = new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showConfirmDialog(activity,
                                    title,
                                    tempOkBtn,
                                    tempCancelBtn,
                                    content,
                                    new DialogUtil.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            // Starts the download with no progress listener, then
                                            // adds the URL to the download_id record.
                                            BoxDownloader.getInstance().download(url, null);
                                            recordDownloadId(url);
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            if (listener != null) {
                                                listener.onDone();
                                            }
                                        }
                                    });
                        }
                    };
                    break;
                }
                default:
                    return false;
            }
            // processBean is marked as worker-thread code, but dialogs must be created on the UI
            // thread, so the dialog is posted there.
            ThreadUtils.runOnUiThread(doShow);
            return true;
        }
    }

    private void recordDownloadId(String url) {
        String preParam = "download_id";
        // The URL is appended only if it is not already recorded, and appendRecord's cap of 11
        // entries still applies.
        String[] action = MMKV.defaultMMKV().decodeString(preParam, "").split("≈≈≈");
        List<String> preHistoryList = Arrays.asList(action);
        if (null == preHistoryList || !preHistoryList.contains(url)) {
            appendRecord(preHistoryList, preParam, url);
        }
    }

    /**
     * An entry must pass every check, and the first failing check rejects it. Open type 3 entries
     * are also dropped when the named app is already installed. Channel type 1 applies the same
     * forbidden and open substring rule as the update processors.
     */
    private boolean isBeanApplicable(PullBean bean) {
        if (!checkVersionType(bean.getVertype(), bean.getVersion())) {
            return false;
        }
        if (!checkVersionRange(bean.getOstype(), bean.getOsversion())) {
            return false;
        }
        if (!checkDeviceList(bean.getDevicetype(), bean.getDevice())) {
            return false;
        }
        if (bean.getOpen_type() == 3 && AppUtil.isPackageInstalled(bean.getAppname())) {
            return false;
        }
        if (bean.getChanneltype() == 1) {
            String forbidden = bean.getChannelforbidden();
            if (!TextUtils.isEmpty(forbidden) && forbidden.contains(ChannelUtil.getChannel())) {
                return false;
            }
            String open = bean.getChannelopen();
            return !TextUtils.isEmpty(open) && open.contains(ChannelUtil.getChannel());
        }
        return true;
    }

    @Override
    public boolean processBean(PullContainerBean data) {
        if (data == null) {
            return false;
        } else {
            List<PullBean> list = data.getPulldata();
            if (!selectBean(list)) {
                return false;
            } else {
                if (showPush(pendingBean)) {
                    // The id is recorded as soon as the dialog is posted, so the push counts as
                    // shown even if the user dismisses it.
                    saveLastPushId(String.valueOf(pendingBean.getId()));
                    pendingBean = null;
                    return true;
                } else {
                    pendingBean = null;
                    if (listener != null) {
                        listener.onDone();
                    }
                }

                return false;
            }
        }
    }

    /**
     * Only the first matching entry is kept, so list order sets priority. Ids are compared as
     * decimal strings against the split history. With no history, only the applicability checks
     * apply.
     */
    protected boolean selectBean(List<PullBean> list) {
        boolean selected = false;
        if (list != null && list.size() > 0) {
            String json;
            json = MMKV.defaultMMKV().decodeString("last_in_push_data", "");
            if (TextUtils.isEmpty(json)) {
                for (int i = 0; i < list.size(); i++) {
                    PullBean item = list.get(i);
                    if (isBeanApplicable(item)) {
                        pendingBean = item;
                        selected = true;
                        break;
                    }
                }
            } else {
                List<String> idList = Arrays.asList(json.split("≈≈≈"));
                for (int i = 0; i < list.size(); i++) {
                    PullBean item = list.get(i);
                    if (!idList.contains("" + item.getId()) && isBeanApplicable(item)) {
                        pendingBean = item;
                        selected = true;
                        break;
                    }
                }
            }
        }
        return selected;
    }
}
