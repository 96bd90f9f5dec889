/*
 * Handles a page request to open another page. Type 2 hands the URL to whatever app handles a view
 * intent. Every other type is treated as 1 and forwarded to commandListener with the data
 * serialized as JSON plus navigation flags. The method then replies to the page, using code 110
 * when a local file URL does not exist.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

/**
 * <p>
 * 跳转到一个H5页面。
 */
public class MTCommandOpenWebViewScript extends MTCommandScript {

    public MTCommandOpenWebViewScript(Activity activity, CommonWebView webView, Uri uri) {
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
                dispatchOpenWebView(model);
            }
        });
        return true;
    }

    protected void dispatchOpenWebView(Model model) {
        String realUrl = model.url;
        // Any value other than 1 or 2 becomes 1, e.g. 0 or 3 opens in-app, so the default case is
        // never reached.
        int type = model.type != 1 && model.type != 2 ? 1
                : model.type;

        switch (type) {
            case 1:
                NavControlFlags flags = new NavControlFlags();
                // The flags take show_shareButton as needControlBack and hideHeader as
                // needControlClose.
                flags.needControlBack = model.show_shareButton;
                flags.needControlClose = model.hideHeader;
                openWebView(model.islocal, realUrl, toJson(model.data), flags);
                break;
            case 2:
                Activity activity = getActivity();
                if (activity != null && !TextUtils.isEmpty(realUrl)) {
                    Uri uri = Uri.parse(realUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }
                break;
            default:
                break;
        }

        String postMessage;
        // The existence check runs after the open attempt, so a missing local file is still passed
        // to openWebView before code 110 is sent.
        if (model.islocal && !FileUtils.fileExists(model.url)) {
            postMessage = MTJavaScriptFactory.buildPostCodeMessage(getHandlerCode(), 110);
        } else {
            postMessage = getDefaultCmdJsPost();
        }

        doJsPostMessage(postMessage);
    }

    public void openWebView(boolean isLocal, String url, String data, NavControlFlags flags) {
        Activity activity = getActivity();
        // With no commandListener or no activity the request is dropped, but the caller still
        // posts its reply.
        if (commandListener != null && activity != null) {
            commandListener.openWebView(activity, isLocal, url, data, flags);
        }
    }

    public static class Model implements UnProguard{
        //H5分享数据
        public HashMap data;
        //URL地址,当isLocal=true时，此URL参数是本地图片地址，isLocal=false是，URL是网络地址
        public String url;
        //1 渲染。2 外部浏览器打开指定链接
        public int type;
        //网络URL是否是本地   true或false
        public boolean islocal;
        // 打开H5时是否隐藏顶部导航栏
        public boolean hideHeader;
        // 打开H5时是否显示分享按钮
        public boolean show_shareButton;
    }
}
