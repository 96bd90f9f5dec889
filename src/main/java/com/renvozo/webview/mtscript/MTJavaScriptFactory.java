/*
 * Builds the JavaScript text the native side injects into or loads in the page. This covers the
 * bridge that defines window.MTJs, the init event carrying device and app details, replies to
 * commands keyed by handler number, a resume event, and an image reply carrying Base64 data. Most
 * results start with javascript: so they can be loaded as a URL; getOnResumeScript and
 * getBridgeMissingCheck do not. Handler, data and extra-parameter values are concatenated into the
 * script as they are, so callers must pass text that is already a valid JavaScript expression.
 */
package com.renvozo.webview.mtscript;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.FileBase64Utils;
import com.renvozo.webview.utils.WebH5ModuleUtils;
import com.renvozo.webview.utils.WebUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 脚本工厂类
 */
public class MTJavaScriptFactory {

    /**
     * 获取JS基础脚本
     *
     * @return MTJs基础脚本
     */
    public static String getBridgeScript() {
        return "javascript:!function(a,b){function c(a,b){b=b?f(JSON.stringify(b)):\"\",a=y(a)?w(a,null,\"://\"):\"mtcommand://\"+a;var c=a+(b?\"?\"+b:\"\"),e=d(c,b);return a+=\"?handler=\"+e,{scheme:a,cmd:c,params:b,handler:e}}function d(a,b){var c=G[a];return c||(c=D++),G[a]=c,G[\"__\"+c]=b,c}function e(a){return\"MTJsWebviewConnect\"+a}function f(a){try{a=decodeURIComponent(a)}catch(b){}return a}function g(a){return a&&x(a)&&(a=encodeURIComponent(f(a))),a}function h(b,c){i(b);var d=e(b);c&&(F[d]=c,a.addEventListener(d,c,!1))}function i(b){var c=e(b),d=F[c];d&&(delete F[c],a.removeEventListener(c,d,!1))}function j(a,b,d){var e=c(a,b);return z(d)&&h(e.handler,function(a){var b=a.data,c=b.handler;i(c),d.call(MTJs,b)}),m(e.scheme),e}function k(a){var b=e(a.handler);return l(b,a),this}function l(c,d){var e=E[c];return e||(z(b.CustomEvent)?e=new b.CustomEvent(c,{bubbles:!0,cancelable:!0}):z(b.createEvent)&&(e=b.createEvent(\"Event\"),e.initEvent(c,!0,!0)),E[c]=e),d&&e&&(e.data=d),e?a.dispatchEvent(e):alert(\"MTJs Error: dispatchEvent\"),this}function m(a){return setTimeout(function(){var c=b.createElement(\"iframe\");c.src=a,c.style.display=\"none\",b.body.appendChild(c),setTimeout(function(){c.parentNode.removeChild(c)},300)},0),this}function n(a){if(!a)return\"\";a=\"__\"+a;var b;return b=G[a]?G[a]:\"\"}function o(a){if(!y(a))return this;var b={img_url:\"image\",content:\"description\",url:\"link\"};return Object.keys(b).forEach(function(c){if(a[c]){var d=a[c];delete a[c],a[b[c]]=d}}),J=a,this}function p(a){if(K)return K;var c=200,d=200,e=10;return y(a)&&(a.width&&(c=parseInt(a.width,10)||c),a.height&&(d=parseInt(a.height,10)||d),a[\"byte\"]&&(e=parseInt(a[\"byte\"],10)||e)),K={title:J.title||q(\"title\")||b.title,image:J.image||q(\"image\")||r(c,d),description:J.description||q(\"description\")||s(e),link:J.link||q(\"link\")||location.href}}function q(a){var c=b.querySelector('meta[property=\"og:'+a+'\"]');return c?c.getAttribute(\"content\")||\"\":\"\"}function r(a,c){var d=b.querySelectorAll(\"img\");if(d.length)for(var e=0,f=d.length;e<f;e++){var g=d[e],h=g.width,i=g.height;if(h>=a&&i>=c)return g.src}return\"\"}function s(a){var c=b.querySelector('meta[name=\"description\"]');if(c)return c.getAttribute(\"content\")||\"\";for(var d=\"h1,h2,h3,h4,h5,p\".split(\",\"),e=0,f=d.length;e<f;e++){var g=b.querySelectorAll(d[e]);if(g.length)for(var h=0,i=g.length;h<i;h++){var j=g[h],k=j.innerText;if(A(k)>=a)return k}}return\"\"}function t(a){var b={},c=\"sharePageInfo\",d=p(a);for(var e in d)d.hasOwnProperty(e)&&(J[e]?b[e]=encodeURIComponent(f(J[e])):b[e]=encodeURIComponent(d[e]));return z(J.success)?j(c,b,function(a){J.success(a)}):j(c,b),this}function u(b){return a.postImageData=function(){return L?b:void androidPostImageData.saveShareImage(b)},this}function v(b){return L?(a.postImageData=function(){return b},j(\"postImageData\")):(androidresult.saveToClient(b),this)}function w(a,b,c,d,e){return a?(b=b||\"&\",c=c||\"=\",y(a)?Object.keys(a).map(function(b){return!d&&e&&Array.isArray(a[b])&&(a[b]=a[b].map(function(a){return JSON.stringify(a)}).join(\",\")),d?b+c+g(\"\"+(y(a[b])||Array.isArray(a[b])?JSON.stringify(a[b]):a[b])):b+c+g(\"\"+(y(a[b])?JSON.stringify(a[b]):a[b]))}).join(b):a):\"\"}function x(a){return\"string\"==typeof a}function y(a){return\"[object Object]\"==Object.prototype.toString.call(a)}function z(a){return\"function\"==typeof a}function A(a){a=a.toString().trim();for(var b=0,c=0,d=a.length;c<d;c++)b+=a.charCodeAt(c)>0&&a.charCodeAt(c)<128?1:2;return Math.ceil(b/2)}function B(b,c){switch(b){case\"back\":O.needControlBack=!0;break;case\"close\":O.needControlClose=!0;break;default:return!1}var d=\"_mtjs_webview_\"+b+\"_\";a.addEventListener(d,c,!1)}var C=578,D=1,E={},F={},G={},H=!1,I=!1,J={},K=null,L=/(iPhone|iPad|iPod|iOS)/gi.test(navigator.userAgent),M=a.androidPostImageData;M=y(M)?M:{},M.saveShareImage=function(a){return prompt(\"MTJs:saveShareImage\",a)},a.androidPostImageData=M;var N=a.androidresult;N=y(N)?N:{},N.saveToClient=function(a){return prompt(\"MTJs:saveToClient\",a)},a.androidresult=N;var O={v:C,nativeCall:j,postMessage:k,dispatchEvent:l,send:m,getParams:n,onSharePageInfo:o,getSharePageInfo:p,callSharePageInfo:t,saveShareImage:u,saveToClient:v,stringify:w,isString:x,isObject:y,isFn:z,getByte:A,needControlBack:H,needControlClose:I,setNeedControl:B};a.MTJs=O,a.WebviewJsBridge=O,a.MPJs=O,[\"Webview\",\"Meipai\"].forEach(function(a,b){O.dispatchEvent(a+\"JsBridgeReady\")})}(window,document);";
    }

    /**
     * 创建初始化脚本
     *
     * @param webView CommonWebView
     * @return MTJs执行的完整脚本
     */
    public static String getInitScript(CommonWebView webView) {
        // The web view is dereferenced here, so it must not be null; buildInitScript itself
        // accepts a null web view.
        return buildInitScript(webView, webView.getExtraData(), webView.getExtraJsInitParams(), webView.getWebLanguage());
    }

    public static String buildInitScript(CommonWebView webView,
                                         String extraData,
                                         Map<String, String> extraJSInitParams,
                                         String webLanguage) {
        // A non-empty "language" entry in the extra params overrides webLanguage and is then
        // skipped in the loop below so it is not emitted twice. For example, webLanguage "en" with
        // {language:"fr"} gives language: 'fr'.
        String language = webLanguage;
        if (extraJSInitParams != null && extraJSInitParams.containsKey("language")) {
            String customLanguage = extraJSInitParams.get("language");
            if (!TextUtils.isEmpty(customLanguage)) {
                language = customLanguage;
            }
        }

        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("javascript:");
        // Every value below goes into one object literal passed with the '_init_' event.
        paramsBuilder.append("MTJs.dispatchEvent('_init_', {");
        paramsBuilder.append("width:");
        // The width key carries WebH5ModuleUtils.getMemoryRatio().
        paramsBuilder.append(WebH5ModuleUtils.getMemoryRatio());
        //app版本号
        paramsBuilder.append(", appVersion: '");
        paramsBuilder.append(AppUtils.getVersionName());
        paramsBuilder.append("'");
        // 语言
        paramsBuilder.append(", language: '");
        // The value is single-quoted; a null language is appended as the text 'null'.
        paramsBuilder.append(language);
        paramsBuilder.append("'");
        // isTest
        paramsBuilder.append(", istest:");
        // istest is sent as 1 or 0, while lowMachine and h5debug below are sent as true or false.
        paramsBuilder.append(CommonWebView.getIsForTest() ? 1 : 0);
        // 平台
        paramsBuilder.append(", platform:2");
        // 设备型号
        paramsBuilder.append(", device:'");
        paramsBuilder.append(DeviceUtils.getDeviceModel());
        paramsBuilder.append("'");

        // 总运行内存 & 是否是低端机
        int totalMemorySize = WebH5ModuleUtils.getTotalMemoryMb();
        paramsBuilder.append(", ram:");
        paramsBuilder.append(totalMemorySize);
        paramsBuilder.append(", lowMachine:");
        // Derived from the same ram figure appended just above, so the two always agree.
        paramsBuilder.append(WebH5ModuleUtils.isLowMemory(totalMemorySize) ? "true" : "false");

        paramsBuilder.append(", softid:");
        // Appended unquoted; with no web view, the static soft id is used instead of the per-view
        // one.
        paramsBuilder.append(webView == null ? CommonWebView.getSoftId() : webView.getCurrentSoftId());

        // 是否是开发状态
        paramsBuilder.append(", h5debug:");
        paramsBuilder.append(CommonWebView.getIsForDeveloper() ? "true" : "false");

        // Inserted raw as the value of data, so extraData must already be a JavaScript expression
        // such as a JSON object; the key is omitted when extraData is empty.
        if (!TextUtils.isEmpty(extraData)) {
            paramsBuilder.append(", data: ");
            paramsBuilder.append(extraData);
        }

        // set JS param
        if (extraJSInitParams != null && extraJSInitParams.size() > 0) {
            for (Map.Entry<String, String> entry : extraJSInitParams.entrySet()) {
                String name = entry.getKey();
                if ("language".equals(name)) {
                    continue;
                }
                String value = entry.getValue();
                // An empty value becomes the literal ''. Others are inserted raw, so a string
                // value needs its own quotes, for example "'dark'" to give theme:'dark'.
                if (TextUtils.isEmpty(value)) {
                    value = "''";
                }
                paramsBuilder.append(", ");
                paramsBuilder.append(name);
                paramsBuilder.append(":");
                paramsBuilder.append(value);
            }
        }

        // WebH5Config里面的ExtraParams
        WebH5Config webH5Config = CommonWebView.getWebH5Config();
        if (webH5Config != null) {
            HashMap<String, String> extraParams = webH5Config.getExtraParams();
            if (extraParams != null && extraParams.size() > 0) {
                for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    if (TextUtils.isEmpty(value)) {
                        value = "''";
                    }
                    paramsBuilder.append(", ");
                    paramsBuilder.append(name);
                    paramsBuilder.append(":");
                    paramsBuilder.append(value);
                }
            }
        }

        paramsBuilder.append("});");
        return paramsBuilder.toString();
    }

    /**
     * 根据MTnative执行的结果创建一个回调脚本
     *
     * @param handler JS回调标识
     * @param code    状态码
     * @return MTJs执行的完整脚本
     */
    public static String buildPostCodeMessage(String handler, int code) {
        // For handler "3" and code 0 this gives "javascript:MTJs.postMessage({handler: 3, data: {
        // code:0}});".
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("javascript:");
        paramsBuilder.append("MTJs.postMessage({handler: ");
        paramsBuilder.append(handler);
        paramsBuilder.append(", data: { code:");
        paramsBuilder.append(code);
        paramsBuilder.append("}});");
        return paramsBuilder.toString();
    }

    /**
     * 根据MTnative执行的结果创建一个回调脚本
     *
     * @param handler 回调脚本
     * @param data    参数
     * @return MTJs执行的完整脚本
     */
    public static String buildPostMessage(String handler, String data) {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("javascript:");
        paramsBuilder.append("MTJs.postMessage({handler: ");
        paramsBuilder.append(handler);
        paramsBuilder.append(", data: ");
        // Empty data becomes an empty string literal; anything else must already be valid
        // JavaScript.
        paramsBuilder.append(TextUtils.isEmpty(data) ? " '' " : data);
        paramsBuilder.append("});");
        return paramsBuilder.toString();
    }

    /**
     * @return Script when webview in foreground
     */
    public static String getOnResumeScript() {
        // Has no javascript: prefix, so it suits evaluation rather than loading as a URL.
        return "MTJs.dispatchEvent('_onResume_');";
    }

    public static String buildImagePostScript(String handler, String imagePath) throws IOException {
        // 获取图片大小
        int[] sizeArray = BitmapUtils.getImageSize(imagePath);
        int width = sizeArray[0];
        int height = sizeArray[1];

        // 如果图片的尺寸大小超过一定阈值则需要做缩小处理
        if (width * height > 1200 * 1600) {
            Bitmap bitmap = BitmapUtils.decodeFileByArea(imagePath, 1600, 1200);
            if (bitmap != null) {
                WebUtils.logInfo("MTJavaScriptFactory", "scale image from "+ width+"x"+height);
                sizeArray[0] = bitmap.getWidth();
                sizeArray[1] = bitmap.getHeight();
                String sizeStr = sizeArray[0] + "x" + sizeArray[1];
                String newImagePath = imagePath + "_" + sizeStr;
                BitmapUtils.saveBitmap(bitmap, newImagePath, Bitmap.CompressFormat.JPEG);
                imagePath = newImagePath;
                // Recycled only after the JPEG has been written, freeing the pixel memory straight
                // away.
                bitmap.recycle();

                WebUtils.logInfo("MTJavaScriptFactory", "scale image to "+ sizeStr);
            }
        }

        // The whole file is Base64-encoded into {"img":"..."} with no data-URI prefix; read errors
        // surface as IOException.
        return buildPostMessage(handler, "{\"img\":\"" + FileBase64Utils.encodeFileToBase64(imagePath) + "\"}");
    }

    /**
     * @return JS check MTJs is missing String
     */
    public static String getBridgeMissingCheck() {
        // Evaluates to true when the page has no MTJs, meaning the bridge script has not run in
        // it.
        return "window.MTJs === undefined";
    }

}
