/*
 * Answers the getNetwork command by classifying the active connection and posting the result to
 * the page through MTJs.postMessage with the request's handler code. getNetworkType yields "wifi",
 * "2g", "3g" or "4g", the raw subtype name for other mobile networks, or "0" when nothing is
 * connected. buildNetworkResult wraps that value in the JavaScript call. The command is exempt
 * from the factory throttle.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.WebUtils;

/**
 * 获取网络类型脚本
 */
public class MTCommandNetworkTypeScript extends MTCommandScript {

    public MTCommandNetworkTypeScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        String msgFormat = buildNetworkResult(getHandlerCode(), getNetworkType());
        if (!TextUtils.isEmpty(msgFormat)) {
            doJsPostMessage(msgFormat);
        }
        return true;
    }

    public String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) BaseApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result, or a network that is not connected, keeps the "0" default.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        String netType = "0";
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = "wifi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype name is the starting value. It survives whenever the switch below
                // matches no listed constant, for example NETWORK_TYPE_NR, unless the name is one
                // of the three matched in the default case.
                netType = info.getSubtypeName();
                WebUtils.logInfo("MTScript", "Network getSubtypeName : " + netType);

                int subType = info.getSubtype();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        netType = "2g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        netType = "3g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = "4g";
                        break;
                    default:
                        // Names are compared ignoring case, so "wcdma" also maps to 3g.
                        if (netType.equalsIgnoreCase("TD-SCDMA") || netType.equalsIgnoreCase("WCDMA") || netType.equalsIgnoreCase("CDMA2000")) {
                            netType = "3g";
                        }
                        break;
                }
                WebUtils.logInfo("MTScript", "Network getSubtype : " + Integer.valueOf(subType).toString());
            }
        }
        WebUtils.logInfo("MTScript", "Network Type : " + netType);
        return netType;
    }

    private String buildNetworkResult(String handler, String type) {
        // An empty type becomes "0", so the page never receives an empty type. For wifi with
        // handler 5 the result is
        // javascript:MTJs.postMessage({handler:5,result:{platform:'android',type:'wifi'}}); and
        // the handler is inserted unquoted.
        if (TextUtils.isEmpty(type)) {
            type = "0";
        }
        String msgFormat = "javascript:MTJs.postMessage" +
                "({handler:" + handler + ",result:{platform:'android',type:'" + type + "'}});";
        return msgFormat;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }
}
