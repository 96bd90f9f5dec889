/*
 * Answers a page request for a local image. It reads the "pic" parameter, then on a new thread
 * resolves it to a file inside the web module folder. It posts back either the image script built
 * for that file or a code-110 message.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebH5ModuleUtils;

/**
 * <p>
 * 对某一本地图片编码
 */
public class MTCommandImageBase64GetScript extends MTCommandScript {

    public MTCommandImageBase64GetScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            protected void onModelReady(Model model) {
                // 根据URL图片转化成base64编码
                fetchImageBase64(model);
            }
        });
        // Returns as soon as the parameter request is made; the reply is posted later from the
        // thread in fetchImageBase64.
        return true;
    }

    /** 将图片编码成base64 */
    private void fetchImageBase64(final Model model) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Code 110 is the default reply, which is kept when pic is empty or an exception
                // is thrown.
                String postMessage = MTJavaScriptFactory.buildPostCodeMessage(getHandlerCode(), 110);

                try {
                    String path = model.pic;
                    if (!TextUtils.isEmpty(path)) {
                        // 路径不一定是一个已经存在的路径，也有可能是文件名
                        if (!FileUtils.fileExists(path)) {
                            // A bare name such as "a.png" is prefixed with the module folder path
                            // and a slash.
                            path = WebH5ModuleUtils.getWebH5File("") + "/" + path;
                        }
                        // Only files inside the module folder are read.
                        if (FileUtils.fileExists(path) && WebH5ModuleUtils.isInWebH5Dir(path)) {
                            postMessage = MTJavaScriptFactory.buildImagePostScript(getHandlerCode(), path);
                        } else {
                            postMessage = MTJavaScriptFactory.buildPostCodeMessage(getHandlerCode(), 110);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs once per thread on every path, so the page always gets one reply.
                doJsPostMessage(postMessage);
            }
        }, "CommonWebView-MTCommandImageBase64GetScript");

        thread.start();
    }

    public static class Model implements UnProguard {
        //本地图片URL
        public String pic;
    }
}
