/*
 * Starts an image download for the URL the page sends. It replies with the local save path on
 * success, or code 110 when DownloadHelper declines.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebFileUtils;

/**
 * <p>
 * 下载图片
 */
public class MTCommandDownloadImageScript extends MTCommandScript {

    public MTCommandDownloadImageScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            protected void onModelReady(Model model) {
                downloadImage(model);
            }
        });
        return true;
    }

    protected void downloadImage(Model model) {
        String postMessage = null;
        if (DownloadHelper.downloadImage(model.url)) {
            // 已在开始下载时给用户toast
            final String path = WebFileUtils.getImagePath(model.url);// 照片保存路径
            // The path is rebuilt with the same call DownloadHelper used for the destination. The
            // reply goes out once the download is queued, before the file exists.
            String data = "{code:0, path:'" + path + "'}";
            postMessage = MTJavaScriptFactory.buildPostMessage(getHandlerCode(), data);
        } else {
            // Failure covers an empty URL, low space or an enqueue exception.
            postMessage = MTJavaScriptFactory.buildPostCodeMessage(getHandlerCode(), 110);
        }

        doJsPostMessage(postMessage);
    }

    public static class Model implements UnProguard {
        //图片URL
        public String url;
    }
}
