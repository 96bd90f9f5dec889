// Stand-in for the QQ open SDK's entry point com.tencent.tauth.Tencent (the SDK is not served by a
// Maven registry). It hands each request to the QQ app as an mqqapi:// intent for result, with the
// request bundle as extras, and turns the app's answer into IUiListener calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.connect.common.Constants;

import org.json.JSONObject;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "mqqapi://share/to_fri", params, Constants.REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "mqqapi://share/to_qzone", params, Constants.REQUEST_QZONE_SHARE, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "mqqapi://qzone/publish", params, Constants.REQUEST_QZONE_SHARE, listener);
    }

    private void send(Activity activity, String uri, Bundle params, int requestCode, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("appId", appId);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onError(new UiError(-6, "QQ is not installed", null));
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Delivers the QQ app's answer to a share request; false for other request codes.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != Constants.REQUEST_QQ_SHARE && requestCode != Constants.REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data != null && data.getIntExtra("errorCode", 0) != 0) {
            listener.onError(new UiError(data.getIntExtra("errorCode", 0), data.getStringExtra("errorMessage"), null));
        } else {
            // This stub always passes an empty JSONObject, where the QQ SDK hands on the JSON
            // answer of the QQ app.
            listener.onComplete(new JSONObject());
        }
        return true;
    }
}
