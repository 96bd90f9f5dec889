/*
 * For sign-in, startWith optionally checks that the Weibo app is installed, then creates an
 * SsoHandler and authorizes. The activity result comes back through onActivityResult to that
 * handler, and the token is saved to preferences on success. For a post, doStart builds a
 * WeiboMultiMessage from VideoParams or ImageTextParams and records the request type and listener
 * in fields. It then creates and registers a WbShareHandler if needed and shares the message.
 * onNewIntent feeds the answer to shareCallback, which reports it with the recorded fields.
 * attachActivity drops both SDK handlers, and several base-class hooks are left empty here.
 */
package com.renvozo.libmtsns.SinaWeibo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.libmtsns.framwork.i.Listener;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.libmtsns.framwork.util.ClassNameUtil;
import com.renvozo.libmtsns.framwork.util.PreferencesUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.io.File;

/**
 * Signs in to Weibo through the Weibo app (SSO) and posts text with an image or a video through
 * it. isLoggedIn() is true while a saved token is valid. The sign-in result goes to the listener
 * under 65537 (0 on success); a post's result arrives as a new intent of the hosting activity
 * (onNewIntent, via PlatformManager.dispatchIntent) and gives 0, -1008 or -1011.
 */
public class PlatformWeiboSSOShare extends PlatformHandler {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String PREFERENCES = "com_weibo_sdk_android";

    /**
     * Set by startWith and cleared by attachActivity. onActivityResult forwards results only while
     * one exists.
     */
    private SsoHandler ssoHandler;
    private WbShareHandler shareHandler;
    /**
     * These fields are shared between doStart and shareCallback and hold the last post's type and
     * listener. A second post made before the first answer arrives overwrites them, so that answer
     * is reported with the later values.
     */
    private int pendingRequestType;
    private Listener pendingCallback;

    private final WbShareCallback shareCallback = new WbShareCallback() {
        @Override
        public void onWbShareSuccess() {
            // All three outcomes go to notifyFailure with the recorded type and listener. Only the
            // ShareResult differs between them.
            notifyFailure(pendingRequestType, ShareResult.fromCode(getActivity(), ShareResult.SUCCESS), pendingCallback);
        }

        @Override
        public void onWbShareCancel() {
            notifyFailure(pendingRequestType, new ShareResult(-1008, getActivity().getString(R.string.share_cancel)), pendingCallback);
        }

        @Override
        public void onWbShareFail() {
            notifyFailure(pendingRequestType, new ShareResult(-1011, getActivity().getString(R.string.share_fail)), pendingCallback);
        }
    };

    public PlatformWeiboSSOShare(Activity activity) {
        super(activity);
    }

    private AuthInfo getAuthInfo() {
        // The config set for this handler must be a PlatformSinaWeiboConfig, or this cast throws
        // ClassCastException.
        PlatformSinaWeiboConfig config = (PlatformSinaWeiboConfig) getConfig();
        return new AuthInfo(getActivity(), config.getAppKey(), config.getRedirectUrl(), config.getScope());
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
        // The SDK handlers belong to one activity; they are made again for a new one.
        ssoHandler = null;
        shareHandler = null;
    }

    private SharedPreferences getPreferences() {
        return PreferencesUtil.getSharedPreferences(getActivity(), PREFERENCES, 0);
    }

    private Oauth2AccessToken readAccessToken() {
        SharedPreferences preferences = getPreferences();
        Oauth2AccessToken token = new Oauth2AccessToken();
        // These keys match the ones saveAccessToken writes. Missing values read as empty strings
        // and an expiry of 0.
        token.setUid(preferences.getString("uid", ""));
        token.setToken(preferences.getString("access_token", ""));
        token.setExpiresTime(preferences.getLong("expires_in", 0));
        return token;
    }

    private void saveAccessToken(Oauth2AccessToken token) {
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new values, so readAccessToken sees them at once.
        getPreferences().edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .putLong("expires_in", token.getExpiresTime())
                .apply();
    }

    /**
     * True while a saved sign-in is still valid, so start() skips the login.
     */
    @Override
    public boolean isLoggedIn() {
        Activity activity = getActivity();
        // Without an activity this returns false without reading the preferences.
        return activity != null && readAccessToken().isSessionValid();
    }

    /**
     * Signs in through the Weibo app; a LoginParams carries the message shown without Weibo.
     */
    @Override
    protected void startWith(RequestCode requestCode, Callback callback) {
        // When isActive() is false, the method returns without reporting anything to the callback.
        if (!isActive()) {
            return;
        }
        final Activity activity = getActivity();
        final int code = requestCode.getCode();
        // Only LoginParams get the install check. Any other RequestCode goes straight to SSO. For
        // login, the check passes a null listener.
        if (requestCode instanceof LoginParams) {
            LoginParams login = (LoginParams) requestCode;
            if (!checkInstalled(code, null, login.showToast, login.errorMessage)) {
                return;
            }
        }
        // Each login creates a new SsoHandler that replaces the old one, so onActivityResult feeds
        // the latest authorization.
        ssoHandler = new SsoHandler(activity, getAuthInfo());
        ssoHandler.authorizeClientSso(new WbAuthListener() {
            @Override
            public void onSuccess(Oauth2AccessToken token) {
                saveAccessToken(token);
                // Every outcome goes through sendFailure with the login's code, and success
                // carries 0. On success the token is saved before the result is reported.
                sendFailure(code, new ShareResult(0, activity.getString(R.string.login_success)));
            }

            @Override
            public void cancel() {
                sendFailure(code, new ShareResult(-1008, activity.getString(R.string.login_cancel)));
            }

            @Override
            public void onFailure(WbConnectErrorMessage errorMessage) {
                sendFailure(code, new ShareResult(-1011, activity.getString(R.string.login_fail)));
            }
        });
    }

    @Override
    protected void doStart(@NonNull Params params) {
        if (!isActive()) {
            return;
        }
        // requestType is assigned in both handled branches. Any other Params type returns before
        // the value is read.
        int requestType;
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.textObject = new TextObject();
        message.textObject.text = params.content;
        if (params instanceof VideoParams) {
            VideoParams video = (VideoParams) params;
            requestType = video.getRequestType();
            if (!checkInstalled(requestType, video.callback, video.showToast, video.errorMessage)) {
                return;
            }
            message.videoSourceObject = new VideoSourceObject();
            // videoPath must not be null, because new File(null) throws NullPointerException.
            message.videoSourceObject.videoPath = Uri.fromFile(new File(video.videoPath));
        } else if (params instanceof ImageTextParams) {
            ImageTextParams image = (ImageTextParams) params;
            requestType = image.getRequestType();
            if (!checkInstalled(requestType, image.callback, image.showToast, image.errorMessage)) {
                return;
            }
            // An image object is added when either a bitmap or a path is given, and with both it
            // carries both. With neither, only the text is posted.
            if (image.bitmap != null || !TextUtils.isEmpty(image.imagePath)) {
                message.imageObject = new ImageObject();
                message.imageObject.imagePath = image.imagePath;
                if (image.bitmap != null) {
                    message.imageObject.setImageObject(image.bitmap);
                }
            }
        } else {
            return;
        }
        // These fields are recorded only after the install check passes, so a failed check leaves
        // the previous pending values in place.
        pendingRequestType = requestType;
        pendingCallback = params.callback;
        // The share handler is created lazily, once per activity since attachActivity clears it,
        // and registered before its first share.
        if (shareHandler == null) {
            shareHandler = new WbShareHandler(getActivity());
            shareHandler.registerApp();
        }
        shareHandler.shareMessage(message, true);
    }

    /**
     * Without Weibo the message is shown as a toast, or reported as -1006 when showToast is off.
     */
    private boolean checkInstalled(int requestType, Listener callback, boolean showToast, String errorMessage) {
        // Any install state other than STATE_INSTALLED is treated as missing.
        if (ClassNameUtil.getInstallState(getActivity(), WEIBO_PACKAGE) == ClassNameUtil.STATE_INSTALLED) {
            return true;
        }
        // A null or empty custom message falls back to the string resource.
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = getActivity().getString(R.string.share_uninstalled_weibo);
        }
        // In the toast branch the listener is not called. In both branches the method returns
        // false, so the caller stops.
        if (showToast) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            notifyFailure(requestType, new ShareResult(ShareResult.ERROR_MISC, errorMessage), callback);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * The Weibo app's answer to a post.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (shareHandler != null) {
            shareHandler.doResultIntent(intent, shareCallback);
        }
    }

    @Override
    public int[] getRequestCodes() {
        return new int[]{SsoHandler.REQUEST_CODE_SSO_AUTH};
    }

    @Override
    protected ShareResult buildResult(int status) {
        // Returns null for every status.
        return null;
    }

    @Override
    public void onErrorCode(int errorCode) {
    }

    @Override
    protected void runOnReady(Callback callback) {
    }

    @Override
    public void execute() {
    }

    /**
     * Sign-in (code 65537).
     */
    public static class LoginParams extends RequestCode {
        public String errorMessage;
        /**
         * showToast defaults to false here, so for a sign-in without Weibo the message goes to
         * notifyFailure with a null listener.
         */
        public boolean showToast;
    }

    /**
     * A video post: content = text.
     */
    public static class VideoParams extends Params {
        public String videoPath;
        /**
         * VideoParams defaults to showToast true, unlike the other two params types. So without
         * Weibo a toast is shown and the callback is not called.
         */
        public boolean showToast = true;
        public String errorMessage;

        @Override
        protected int getRequestType() {
            // This value becomes the recorded request type, which shareCallback reports the post's
            // answer with.
            return 2001;
        }
    }

    /**
     * A text post with an image: content = text.
     */
    public static class ImageTextParams extends Params {
        public Bitmap bitmap;
        public String imagePath;
        public String errorMessage;
        public boolean showToast;

        @Override
        protected int getRequestType() {
            // This value becomes the recorded request type for image-and-text posts.
            return 2002;
        }
    }
}
