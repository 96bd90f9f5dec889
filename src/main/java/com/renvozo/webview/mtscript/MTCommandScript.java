/*
 * Base class for native commands that a web page triggers by loading a command URI. Each instance
 * holds that URI plus weak references to the hosting Activity and CommonWebView, so a command that
 * outlives its page does not keep either alive, and the getters for them may return null.
 * Subclasses implement execute() and read their arguments in one of two ways: getParam and its
 * typed variants, or requestParams, which asks the page for the parameters by handler number or
 * builds JSON from the URI query. Replies go back to the page as javascript: URLs, which
 * doJsPostMessage loads on the UI thread.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.util.Debug.Debug;
import com.renvozo.webview.callback.MiniProgramOpener;
import com.renvozo.webview.callback.WebViewBridge;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.core.JsValueCallback;
import com.renvozo.webview.utils.GsonUtils;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebH5ModuleUtils;
import com.renvozo.webview.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MTnative命令基类
 */
public abstract class MTCommandScript {

    /**
     * Query key carrying the numeric id the page uses to match a reply to its call;
     * getHandlerCode, hasHandlerCode and getParamMap all see it as an ordinary query parameter.
     */
    public static final String PARAM_HANDLER = "handler";

    /**
     * Weak, so a finished Activity or destroyed web view can be collected while a command is still
     * pending; every read must allow for null.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<CommonWebView> webViewRef;
    private final Uri uri;


    /**
     * Only assigned through setCommandScriptListener and never read in this class, so subclasses
     * that use it must handle the case where no listener was set.
     */
    protected WebViewBridge commandListener;

    public MTCommandScript(Activity activity, CommonWebView webView, Uri uri) {
        this.activityRef = new WeakReference<>(activity);
        this.webViewRef = new WeakReference<>(webView);
        this.uri = uri;
    }

    /**
     * 编码
     */
    private String encodeHash(String text) {
        // '#' is swapped for a marker before parsing so Uri.parse does not treat the rest as a
        // fragment and drop it from the query; for example, "?a=1#2" would otherwise give a=1.
        // Neither pattern contains regex or replacement special characters, so replaceAll acts
        // literally here.
        return text.replaceAll("#", "@_@");
    }

    /**
     * 解码
     */
    private String decodeHash(String text) {
        // Reverses encodeHash on a single value; a literal "@_@" that was already in the URI also
        // comes back as '#'.
        return text.replaceAll("@_@", "#");
    }

    /**
     * 获取JSON
     */
    protected String toJson(Object src) {
        // A null source yields "{}" rather than the text "null", so callers always get a JSON
        // object.
        return src == null ? "{}" : GsonUtils.getGson().toJson(src);
    }

    /**
     * 获取URL解码
     */
    protected String getDecodedUrl() {
        // Returns the same string as getOriginalUrl: the whole URI with percent-escapes turned
        // back into characters, or null when there is no URI.
        return uri == null ? null : Uri.decode(uri.toString());
    }

    /**
     * 获取MiniProgramOpener
     */
    protected MiniProgramOpener getCommandScriptHandler() {
        CommonWebView commonWebView = getWebView();
        // Null when the web view has already been collected.
        return commonWebView == null ? null : commonWebView.getCommandScriptHandler();
    }

    /**
     * JS回调
     */
    public synchronized void doJsPostMessage(final String script) {
        // Empty scripts are dropped. The load itself happens later on the UI thread, so the
        // synchronized lock only covers queuing it. If the Activity is gone, runOnMainThread does
        // nothing and the script is never loaded.
        if (!TextUtils.isEmpty(script)) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Re-read inside the runnable because the web view may have been collected
                    // between queuing and running.
                    CommonWebView commonWebView = webViewRef.get();
                    if (commonWebView != null) {
                        commonWebView.loadUrl(script);
                    }
                }
            });
        }
    }

    // -----------------------------abstarct-----------------------------
    /**
     * Override to execute the command
     * 
     * @return true : if success
     */
    public abstract boolean execute();

    // --------------------------------getter----------------------------------
    /**
     * @return Activity ,maybe null
     */
    public Activity getActivity() {
        return activityRef.get();
    }

    /**
     * 获取默认的回调Scheme
     * 
     * @return
     */
    public String getDefaultCmdJsPost() {
        // For handler=5 this gives "javascript:MTJs.postMessage({handler: 5});", a reply with no
        // data.
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("javascript:");
        paramsBuilder.append("MTJs.postMessage({handler: ");
        paramsBuilder.append(getHandlerCode());
        paramsBuilder.append("});");
        return paramsBuilder.toString();
    }

    /**
     * 获取JS回调handle code
     * 
     * @return 无handler参数时返回"0"
     */
    public String getHandlerCode() {
        String handler = getParam(PARAM_HANDLER);
        // Only all-digit values pass, so the result can be placed unquoted into script text; a
        // missing value, "abc" or "-1" all give "0".
        return TextUtils.isEmpty(handler) || !handler.matches("\\d+") ? "0" : handler;
    }

    /**
     * 获取原始URL
     */
    public String getOriginalUrl() {
        return uri == null ? null : Uri.decode(uri.toString());
    }

    /**
     * 获取命令参数
     * 
     * @param key 命令的key
     * @return null:如果无参数；否则正常
     */
    public String getParam(String key) {
        if (uri != null) {
            // Each call re-parses the whole URI, with '#' protected as described in encodeHash.
            String hash = encodeHash(uri.toString());
            Uri parse = Uri.parse(hash);
            // 非网址类型的如mailto:IRC://url?param1=123&param2=asd都是非hierarchical的
            if (parse.isHierarchical()) {
                // getQueryParameter returns the first value for the key, already percent-decoded;
                // an empty value is treated the same as a missing one and yields null.
                String info = parse.getQueryParameter(key);
                if (!TextUtils.isEmpty(info)) {
                    return decodeHash(info);
                }
            } else {
                // The same text goes to both the error log and the message log.
                String error = String.format("uri[%s] isHierarchical == False when getParam!", hash);
                WebUtils.logError("MTScript", error);
                WebUtils.logMessage("MTScript", error);
            }
        }
        return null;
    }

    /**
     * 获取boolean参数
     * 
     * @return "true"(忽略大小写) --》true
     */
    public boolean getParamBoolean(String key) {
        String param = getParam(key);
        // Boolean.valueOf is true only for "true" in any letter case; "1", "yes" or a missing
        // value all give false.
        return TextUtils.isEmpty(param) ? false : Boolean.valueOf(param);
    }

    /**
     * 获取int参数
     * 
     * @return 0:if error
     */
    public int getParamInt(String key) {
        // Missing, empty, non-numeric or out-of-int-range values all give 0, so a caller cannot
        // tell them apart from a real 0.
        String param = getParam(key);
        if (TextUtils.isEmpty(param)) {
            return 0;
        } else {
            try {
                return Integer.parseInt(param);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Builds a map from every query key, typing each value. A JSON object becomes a HashMap of its
     * top-level entries, with nested values left as org.json objects. A JSON array becomes a list
     * of strings via getString. Anything else stays a string. For example, ?a={"x":1}&b=[1,2]&c=hi
     * gives a→{x=1}, b→["1","2"], c→"hi". The result is null when there is no URI, the URI is not
     * hierarchical, or it has no query.
     */
    public HashMap<String, Object> getParamMap() {
        if (uri != null) {
            String hash = encodeHash(uri.toString());
            Uri parse = Uri.parse(hash);

            Set<String> queryParameterNames = parse.isHierarchical() ? parse.getQueryParameterNames() : null;
            if (queryParameterNames != null && queryParameterNames.size() > 0) {
                HashMap<String, Object> params = new HashMap<String, Object>(queryParameterNames.size());
                for (String key : queryParameterNames) {
                    // getParam turns an empty value into null, so a key written as "a=" is stored
                    // with a null value.
                    String value = getParam(key);
                    if (TextUtils.isEmpty(value)) {
                        params.put(key, value);
                    } else {
                        // 判断是否是json，原因：接口返回时，存在json格式的参数，如array/object
                        try {
                            JSONObject jo = new JSONObject(value);
                            HashMap<String, Object> map = new HashMap<>();
                            Iterator<String> keys = jo.keys();
                            while (keys.hasNext()) {
                                String keyStr = String.valueOf(keys.next());
                                Object valueStr = jo.get(keyStr);
                                map.put(keyStr, valueStr);
                            }
                            params.put(key, map);
                            Debug.debug("MTScript", "getParamMap, is jsonObject");
                        } catch (Exception e) {
                            // Reached when the value is not a JSON object; a JSON array is tried
                            // next, and plain text is the last resort.
                            try {
                                JSONArray ja = new JSONArray(value);
                                List<String> values = new ArrayList<>(ja.length());
                                for (int i = 0; i < ja.length(); i++) {
                                    values.add(ja.getString(i));
                                }
                                params.put(key, values);
                                Debug.debug("MTScript", "getParamMap, is jsonArray");
                            } catch (Exception e2) {
                                params.put(key, value);
                                Debug.debug("MTScript", "getParamMap, is normal string");
                            }
                        }
                    }
                }
                return params;
            }
        }
        return null;
    }

    /**
     * @return Protocol String. returns {@code mtscheme://xxx/sdx/asdcdas} mtscheme://xxx/sdx
     */
    public String getProtocolString() {
        // Returns an empty string instead of null when there is no URI, unlike getOriginalUrl.
        return uri == null ? "" : uri.toString();
    }

    /**
     * @return Protocol Uri mtscheme://xxx/sdx/asdcdas mtscheme://xxx/sdx
     */
    public Uri getProtocolUri() {
        return uri;
    }

    /**
     * 获取请求参数的js,调用此方法需回调结果！详见：{@link ParamModelCallback#onJsonReceived(String)}
     */
    public String getRequestParamJS() {
        // For handler 7 this gives "MTJs.getParams(7)". It has no javascript: prefix because
        // requestParams passes it to executeJavascript. The bridge answers with the parameters the
        // page stored under that handler number when it issued the command.
        StringBuilder builder = new StringBuilder();
        builder.append("MTJs.getParams(");
        builder.append(getHandlerCode());
        builder.append(")");
        return builder.toString();
    }

    /**
     * @return View , may be null
     */
    public CommonWebView getWebView() {
        return webViewRef.get();
    }

    public boolean hasHandlerCode() {
        // Any non-empty value counts, even a non-numeric one, in which case getHandlerCode still
        // returns "0".
        return !TextUtils.isEmpty(getParam(PARAM_HANDLER));
    }

    public abstract boolean isNeedProcessInterval();

    /**
     * 检查是否是白名单内的url
     *
     * @return true if ok
     */
    public boolean isWhiteListHost() {
        CommonWebView commonWebView = webViewRef.get();
        // Checks the page currently loaded in the web view, not the command URI, and returns false
        // once the web view has been collected.
        return commonWebView != null && WebH5ModuleUtils.isAllowedUrl(commonWebView.getUrl());
    }

    /**
     * A null callback is ignored. With a handler present, the parameters are fetched from the page
     * asynchronously, and the callback never fires if the web view is gone. Without a handler, the
     * query map is converted to JSON and delivered synchronously; a null map passes null JSON on
     * to onJsonReceived.
     */
    public <T extends UnProguard> void requestParams(final ParamModelCallback<T> callback) {
        if (callback == null) {
            return;
        }
        if (hasHandlerCode()) {
            CommonWebView commonWebView = getWebView();
            if (commonWebView != null) {
                commonWebView.executeJavascript(getRequestParamJS(), new JsValueCallback() {
                    @Override
                    public void onReceiveValue(String json) {
                        callback.onJsonReceived(json);
                    }
                });
            }
        } else {
            HashMap<String, Object> paramMap = getParamMap();
            String json = paramMap == null ? null : GsonUtils.getGson().toJson(paramMap);
            callback.onJsonReceived(json);
        }
    }

    /**
     * Activity.runOnUiThread runs the action immediately when already on the UI thread and posts
     * it otherwise; if the Activity has been collected, the action is silently dropped.
     */
    public void runOnMainThread(Runnable action) {
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    public void setCommandScriptListener(WebViewBridge listener) {
        this.commandListener = listener;
    }

    // ======================inner class===================================

    /**
     * 参数模板类回调
     * 
     * @param <T>
     */
    public abstract class ParamModelCallback<T extends UnProguard> {

        /**
         * Inner, not static, so each callback is tied to the command script that created it.
         */
        private Class<T> modelClass;

        /**
         * verifyModel runs in the constructor, so a model class that cannot be instantiated fails
         * in debug builds as soon as the callback is created, rather than when JSON arrives.
         */
        public ParamModelCallback(Class<T> modelClass) {
            this.modelClass = modelClass;
            verifyModel();
        }

        protected void verifyModel() {
            if (WebUtils.isDebugBuild() && modelClass != null) {
                try {
                    // Requires an accessible no-arg constructor; any failure is turned into an
                    // IllegalArgumentException.
                    modelClass.newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException("代码错误:当前的参数模型class, 对外不可见! 请修改class的可见性 "
                            + "eg:[public static class Model implements UnProguard]");
                }
            }
        }

        protected abstract void onModelReady(T model);

        /**
         * If parsing yields null, a default instance is used instead. If that also fails,
         * onModelReady is never called.
         */
        protected void onJsonReceived(String json) {
            Debug.debug("MTScript", "Auto parse json:" + json);
            T model = GsonUtils.fromJson(json, modelClass);
            if (model == null) {
                Debug.warning("MTScript", "Auto parse json to model failed, use the default model instance.");
                try {
                    model = modelClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (model != null) {
                onModelReady(model);
            }
        }
    }
}
