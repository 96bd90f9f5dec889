/*
 * Opens another app from the page, or first gets it onto the device. needsInstallOrUpdate chooses
 * the path. When the package is missing or older than the requested version, a non-APK url loads
 * in this view, an APK url goes to DownloadHelper if the view allows APK downloads, and otherwise
 * the market page opens. When the package is present, the scheme is launched with a view intent,
 * falling back to launching by package name. Every path returns true.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.download.DownloadStartListener;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebUtils;

/**
 * <p>
 * 启动第三方App应用。如果应用未安装，启动失败，直接转跳到下载页面
 */
public class MTCommandOpenAppScript extends MTCommandScript {

    /**
     * Read once from the view at construction; it stays true when no view is given.
     */
    private boolean canDownloadApk = true;

    public MTCommandOpenAppScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);

        if (webView != null) {
            canDownloadApk = webView.isCanDownloadApk();
        }
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        // 注:需要判断目标应用版本号是否低于最低指定
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            protected void onModelReady(Model model) {
                openApp(model);
            }
        });

        return true;
    }

    /**
     * An empty package name counts as nothing to install, which sends the caller down the launch
     * branch. For example, version 120 against an installed version code of 100 returns true,
     * while version 0 skips the version check.
     */
    private boolean needsInstallOrUpdate(Model model) {
        if (TextUtils.isEmpty(model.packageName)) {
            return false;
        }
        // 没安装
        if (!AppUtils.isInstalled(model.packageName)) {
            return true;
        }
        // 版本号过低
        if (model.version > 0) {
            int versionCode = WebUtils.getVersionCode(model.packageName);
            if (versionCode < model.version) {
                return true;
            }
        }
        return false;
    }

    protected void loadUrlInWebView(CommonWebView webView, String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    protected boolean openApp(Model model) {
        final String packageName = model.packageName;
        final String scheme = model.scheme;
        final String url = model.url;

        Activity activity = getActivity();

        // When an install is needed but no url is given, control falls straight through to the
        // market page.
        if (needsInstallOrUpdate(model)) {
            if (!TextUtils.isEmpty(url)) {
                if (!WebUtils.isApkUrl(url)) {
                    // 如果目标地址不是apk，就让WebView加载
                    loadUrlInWebView(getWebView(), url);
                    return true; // 不阻塞后续消息的执行
                } else {
                    if (canDownloadApk) {
                        // 如果apk可以下载，使用系统DownloadManager去下载apk
                        CommonWebView webView = getWebView();
                        DownloadStartListener downloadApkListener = webView != null ? webView.getDownloadApkListener() : null;
                        // The result of downloadApp is ignored. A refused duplicate URL or a
                        // storage failure still returns true, so the market is not opened in that
                        // case.
                        DownloadHelper.downloadApp(url, downloadApkListener);
                        return true;
                    }
                    // or 走到后面，打开市场的应用界面。
                }
            }

            // 如果应用不存在，直接打开市场的应用界面。
            WebUtils.openMarket(activity, packageName);
        } else {
            // 如果应用已经存在，直接打开应用。
            if (activity != null && !TextUtils.isEmpty(scheme)) {
                // NEW_TASK lets the view intent start outside the current task. If no app handles
                // the scheme, startActivity throws and the error is only logged.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(scheme));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(packageName) && AppUtils.isInstalled(packageName)) {
                // 如果H5没有传递scheme,则尝试直接启动packageName
                AppUtils.launchApp(activity, packageName);
            }
        }

        return true;
    }

    public static class Model implements UnProguard {

        //App包名
        @SerializedName("package")
        public String packageName;
        //H5传递的版本号
        public int version;
        //App Scheme ，要启动的应用
        public String scheme;
        //没有安装App,下载链接
        public String url;
        // 推送通知的标题
        public String push_title;
        // 当应用已经安装，是否推送
        public String push_installed;
        // 当应用没有安装，是否推送
        public String push_not_installed;
    }
}
