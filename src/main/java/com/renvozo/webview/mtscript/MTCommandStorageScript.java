/*
 * Stores key/value text for the page in a file through WebH5ModuleUtils, and the protocol URI's
 * host picks the operation. A localstorageset host saves the pair and posts the default reply. Any
 * other host, or a null URI, reads the key and posts its value with the handler code.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebH5ModuleUtils;

import org.json.JSONObject;

/**
 * <p>
 * 页面的本地存储：localstorageset 保存 key/value，localstorageget 取回（也能取回代理请求按 cache_key 缓存的数据）
 */
public class MTCommandStorageScript extends MTCommandScript {

    public MTCommandStorageScript(Activity activity, CommonWebView webView, Uri uri) {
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
                Uri uri = getProtocolUri();
                // The host is matched case-insensitively, and only localstorageset writes; every
                // other host falls through to the read branch.
                if (uri != null && "localstorageset".equalsIgnoreCase(uri.getHost())) {
                    // key and value reach saveKeyValueToFile as received, nulls included.
                    WebH5ModuleUtils.saveKeyValueToFile(model.key, model.value);
                    doJsPostMessage(getDefaultCmdJsPost());
                } else {
                    String value = WebH5ModuleUtils.readKeyValueFromFile(model.key);
                    // JSON is handed back as it is, any other text as a JS string.
                    String data = WebH5ModuleUtils.isValidJson(value) ? value : JSONObject.quote(value);
                    // If isValidJson accepts a stored {"a":1}, it is posted as that object. Text
                    // it rejects, such as hello, is posted quoted as "hello".
                    doJsPostMessage(MTJavaScriptFactory.buildPostMessage(getHandlerCode(), data));
                }
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String key;
        public String value;
    }
}
