// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a Maven registry): single sign-on
// through the Weibo app. It starts the app's SSO screen for result and reads the token from its
// answer.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/**
 * authorizeClientSso keeps the listener and starts the Weibo app's SSO screen, failing at once if
 * nothing resolves it; the activity must forward its result to authorizeCallBack, which acts only
 * on REQUEST_CODE_SSO_AUTH: a result other than OK cancels, missing data or an error extra fails,
 * and otherwise only a valid token succeeds.
 */
public class SsoHandler {

    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity activity;
    private final AuthInfo authInfo;
    private WbAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorizeClientSso(WbAuthListener listener) {
        this.listener = listener;
        Intent intent = new Intent();
        intent.setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity");
        intent.putExtra("appKey", authInfo.getAppKey());
        intent.putExtra("redirectUri", authInfo.getRedirectUrl());
        intent.putExtra("scope", authInfo.getScope());
        intent.putExtra("packagename", authInfo.getPackageName());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onFailure(new WbConnectErrorMessage("-1", "Weibo is not installed"));
            return;
        }
        activity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.cancel();
            return;
        }
        if (data == null || data.getStringExtra("error") != null) {
            listener.onFailure(new WbConnectErrorMessage(data == null ? "-1" : data.getStringExtra("error"),
                    data == null ? null : data.getStringExtra("error_description")));
            return;
        }
        Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(data.getExtras());
        if (token != null && token.isSessionValid()) {
            listener.onSuccess(token);
        } else {
            listener.onFailure(new WbConnectErrorMessage("-1", "invalid token"));
        }
    }
}
