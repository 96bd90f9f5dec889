/*
 * Answers the page with whether the app named by the package parameter is installed. It asks
 * AppUtils.isInstalled, then posts a message that MTJavaScriptFactory builds with this command's
 * handler code.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * <p>
 * 检查某个应用是否已安装
 */
public class MTCommandCheckAppInstalledScript extends MTCommandScript {

    public MTCommandCheckAppInstalledScript(Activity activity, CommonWebView webView, Uri uri) {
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
                // A missing package short-circuits to false without calling AppUtils.
                boolean installed = model.packageName != null && AppUtils.isInstalled(model.packageName);
                // The data is a JS object literal built by concatenation, e.g. {installed:true},
                // or {installed:false} for a null package.
                doJsPostMessage(MTJavaScriptFactory.buildPostMessage(getHandlerCode(), "{installed:" + installed + "}"));
            }
        });
        return true;
    }

    /**
     * The JSON key is "package", a Java keyword, so SerializedName maps it onto packageName.
     */
    public static class Model implements UnProguard {
        //App包名
        @SerializedName("package")
        public String packageName;
    }
}
