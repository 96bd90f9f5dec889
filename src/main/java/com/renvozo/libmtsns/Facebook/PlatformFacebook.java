/*
 * Runs Facebook login, photo and link sharing, app invites, page listing, page feed posts,
 * permission revocation and cached user lookup for the SNS framework, and reports outcomes as
 * ShareResult values keyed by request code. doStart sends each Params subclass to a private
 * handler. The four share and post handlers first check a permission on the current token: if it
 * is missing they report -1002 and start a permission login; if not, they report -1001 and start
 * an SDK dialog, a ShareApi call or an asynchronous GraphRequest whose callback is wrapped in
 * RequestCallback. Login starts in runOnReady, which clears the user cache, logs out and runs
 * doLogin in two passes, write permissions and then read permissions, ending in fetchMeProfile,
 * which caches the profile. Dialog and login results come back only through onActivityResult,
 * which hands them to the lazily created CallbackManager. After reexecute or onErrorCode cancels a
 * wrapper, late SDK answers reach no wrapped callback.
 */
package com.renvozo.libmtsns.Facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookGraphResponseException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.WebDialog;
import com.facebook.internal.Utility;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.renvozo.libmtsns.Facebook.model.FacebookPage;
import com.renvozo.libmtsns.Facebook.model.FacebookUser;
import com.renvozo.libmtsns.Facebook.userinfo.FacebookUserCache;
import com.renvozo.libmtsns.framwork.i.ImageItem;
import com.renvozo.libmtsns.framwork.i.Listener;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.libmtsns.framwork.toast.ToastUtil;
import com.renvozo.libmtsns.framwork.util.ClassNameUtil;
import com.renvozo.libmtsns.framwork.util.SNSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook implementation of PlatformHandler. Each request type keeps at most one in-flight
 * RequestCallback in pendingRequests, keyed by its request code. Starting a new request of the
 * same type cancels the previous one.
 */
public class PlatformFacebook extends PlatformHandler {
    /**
     * Created on first use by getCallbackManager and shared by every registerCallback call in this
     * class. It stays null until then, so onActivityResult forwards nothing before the first
     * registration.
     */
    private CallbackManager callbackManager;
    private Handler mainHandler;

    /**
     * An entry leaves the map in one of two ways: a RequestCallback subclass drops it in its
     * onFinish override, or a graph callback drops it explicitly at the top of onCompleted.
     * putPendingRequest cancels any older entry before it stores a new one.
     */
    SparseArray<RequestCallback> pendingRequests = new SparseArray<>();

    /**
     * The config must be a PlatformFacebookConfig or the cast fails. The app id is set before
     * sdkInitialize so the SDK starts with the configured key, and the web dialog theme is set
     * once here for all later dialogs.
     */
    public PlatformFacebook(Activity activity) {
        super(activity);
        mainHandler = new Handler(Looper.getMainLooper());
        String appKey = ((PlatformFacebookConfig) getConfig()).getAppKey();
        Log.d("facebooklog", "PlatformFacebook: appKey " + appKey);
        FacebookSdk.setApplicationId(appKey);
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        WebDialog.setWebDialogTheme(R.style.sns_progressdialog);
    }

    @Override
    protected ShareResult buildResult(int resultCode) {
        return null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // When isActive() is false the result is dropped, so no registered login or invite
        // callback hears about it.
        if (!isActive()) {
            return;
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ------------- Override methods

    @Override
    protected void runOnReady(Callback callback) {
        // Error handlers call runOnReady(null) to force a fresh login after an OAuth failure or an
        // expired cache. With a null callback the login still caches the profile, but nothing runs
        // after it.
        logoutAndNotify(callback, true);
    }

    @Override
    protected void doStart(@NonNull Params params) {
        if (!isActive()) {
            return;
        }
        // Dispatch is by runtime type. A Params subclass that none of these branches match gets no
        // result at all.
        if (params instanceof SharePhotoRequest) {
            sharePhotos((SharePhotoRequest) params);
        } else if (params instanceof UserInfoRequest) {
            // A UserInfoRequest is answered from FacebookUserCache by setListener, with no Graph
            // call.
            setListener((UserInfoRequest) params);
        } else if (params instanceof AppInviteRequest) {
            sendAppInvite((AppInviteRequest) params);
        } else if (params instanceof AppInviteUrlRequest) {
            // An AppInviteUrlRequest becomes an AppInviteRequest whose preview image URL comes
            // from the base title field. Both types use REQUEST_APP_REQUEST_INVITE, so they share
            // one pending slot.
            AppInviteRequest request = new AppInviteRequest();
            request.applinkUrl = ((AppInviteUrlRequest) params).applinkUrl;
            request.previewImageUrl = params.title;
            sendAppInvite(request);
        } else if (params instanceof ShareLinkRequest) {
            shareLink((ShareLinkRequest) params);
        } else if (params instanceof AccountsRequest) {
            fetchAccounts((AccountsRequest) params);
        } else if (params instanceof FeedPostRequest) {
            publishFeed((FeedPostRequest) params);
        } else if (params instanceof RevokePermissionRequest) {
            revokePermission((RevokePermissionRequest) params);
        }
    }

    /**
     * If the current token already holds every requested permission, the callback gets
     * onSuccess(null) at once and no login starts. Otherwise the callback is registered on the
     * shared CallbackManager before the publish login launches, and the result arrives via
     * onActivityResult. fetchAccounts and publishFeed pass a null callback, so no code here
     * re-runs their request after the grant.
     */
    public void requestPublishPermissions(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
        if (hasPermissions(permissions)) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        LoginManager.getInstance().registerCallback(getCallbackManager(), callback);
        Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }
        LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
    }

    /**
     * Returns false when there is no current token or when permissions is null. With a token, an
     * empty collection returns true because containsAll of nothing holds. Example: a token with
     * [public_profile, publish_actions] and a request for [publish_actions] gives true.
     */
    public boolean hasPermissions(Collection<String> permissions) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Set<String> currentPermissions = accessToken.getPermissions();
            if (null != permissions && currentPermissions.containsAll(permissions)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int[] getRequestCodes() {
        return PlatformFacebookSSOShare.requestCodes;
    }

    @Override
    public void reexecute() {
        // Logs the user out. Every pending wrapper is cancelled, so FacebookCallback-based ones
        // get onCancel and all of them ignore late SDK answers. Then the cached user and the SDK
        // session are cleared, and REQUEST_LOGOUT reports code 0 with the logout-success text.
        super.reexecute();
        // Without a live activity nothing is cancelled or cleared, although super.reexecute() has
        // already run.
        Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }
        final int size = pendingRequests.size();
        // cancel() 会把自身从 pendingRequests 中移除，先复制一份再逐个取消
        List<RequestCallback> callbacks = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            callbacks.add(pendingRequests.valueAt(i));
        }
        for (RequestCallback requestCallback : callbacks) {
            requestCallback.cancel();
        }
        FacebookUserCache.clearCache(activity);
        LoginManager.getInstance().logOut();
        sendFailure(REQUEST_LOGOUT, new ShareResult(0, getActivity().getString(R.string.logout_success)));
    }

    @Override
    public void onErrorCode(int requestType) {
        // Cancels only the pending request of this type, and other in-flight requests keep
        // running. If nothing is pending under that code, nothing happens.
        RequestCallback requestCallback = pendingRequests.get(requestType);
        if (requestCallback != null) {
            requestCallback.cancel();
        }
    }

    /**
     * Nothing to do here, because requests start through doStart.
     */
    @Override
    public void execute() {
    }

    @Override
    public boolean isLoggedIn() {
        // Login needs both an SDK access token and a non-empty cached user name, which
        // fetchMeProfile saves. If either is missing, the SDK session is logged out as well, so a
        // token without a cached profile does not count as logged in.
        if (AccessToken.getCurrentAccessToken() == null
                || TextUtils.isEmpty(FacebookUserCache.getUserName(getActivity()))) {
            LoginManager.getInstance().logOut();
            return false;
        }
        return true;
    }

    /**
     * Looks only at the current token and never starts a login.
     */
    public boolean hasPublishActions() {
        return hasPermissions(Arrays.asList("publish_actions"));
    }


    /**
     * Asks for publish_actions and reports on REQUEST_REQUEST_PUBLISH. Code 0 is sent only if the
     * token really holds the permission after the login, because a login can succeed while the
     * user declines it. A decline or a cancel gives -1008, and errors go to reportFacebookError
     * without reauthorizing. Example: if the permission is already granted,
     * requestPublishPermissions calls onSuccess(null) at once, hasPublishActions returns true and
     * code 0 is sent.
     */
    public void requestPublishActions() {
        RequestCallback<LoginResult> requestPublishPermissionCallback = new RequestCallback<LoginResult>(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (!isActive()) {
                    return;
                }
                if (hasPublishActions()) {
                    sendFailure(REQUEST_REQUEST_PUBLISH, new ShareResult(0, null));
                } else {
                    sendFailure(REQUEST_REQUEST_PUBLISH, new ShareResult(-1008, null));
                }
            }

            @Override
            public void onCancel() {
                sendFailure(REQUEST_REQUEST_PUBLISH, new ShareResult(-1008, null));
            }

            @Override
            public void onError(FacebookException e) {
                reportFacebookError(REQUEST_REQUEST_PUBLISH, e, null, false);
            }
        }) {
            @Override
            public void onFinish() {
                // RequestCallback calls onFinish before it forwards any event, cancel included, so
                // the slot is free before the wrapped code runs.
                pendingRequests.remove(REQUEST_REQUEST_PUBLISH);
            }
        };
        // Stored before the login starts, so any earlier publish request is cancelled and this one
        // can be cancelled by reexecute or onErrorCode.
        putPendingRequest(REQUEST_REQUEST_PUBLISH, requestPublishPermissionCallback);
        requestPublishPermissions(Arrays.asList("publish_actions"), requestPublishPermissionCallback);
    }

    /**
     * The old callback is cancelled first, so its wrapped callback sees onCancel once and then
     * ignores any late SDK answer. If the old wrapper's onFinish removes this key, that removal
     * runs during cancel, before the put, so it cannot remove the new entry.
     */
    private void putPendingRequest(int requestType, RequestCallback requestCallback) {
        RequestCallback previousCallback = pendingRequests.get(requestType);
        if (previousCallback != null) {
            previousCallback.cancel();
        }
        pendingRequests.put(requestType, requestCallback);
    }

    /**
     * Maps an SDK exception to a ShareResult, checking in this order: an OAuth error inside a
     * Graph response, a cancelled operation (-1008), a network failure found by message text
     * (ERROR_REQUEST), and anything else (ERROR_MISC with the exception message). With reauthorize
     * true, an OAuth error reports -1002 and calls runOnReady(null), which clears the cache and
     * starts a new login. With false, it is reported as ERROR_MISC. Nothing is reported once the
     * activity is gone.
     */
    private void reportFacebookError(int requestType, FacebookException exception, Listener callback, boolean reauthorize) {
        SNSLog.d("facebook error,message:" + exception.getMessage());

        Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }
        if (isOAuthGraphError(exception)) {
            if (reauthorize) {
                ShareResult shareResult = ShareResult.fromCode(activity, -1002);
                notifyFailure(requestType, shareResult, callback);
                runOnReady(null);
            } else {
                ShareResult shareResult = new ShareResult(ShareResult.ERROR_MISC, exception.getMessage());
                notifyFailure(requestType, shareResult, callback);
            }
        } else if (exception instanceof FacebookOperationCanceledException) {
            ShareResult shareResult = new ShareResult(-1008, activity.getString(R.string.com_facebook_request_canceled));
            notifyFailure(requestType, shareResult, callback);
        } else if (isNetworkException(exception)) {
            ShareResult shareResult = new ShareResult(ShareResult.ERROR_REQUEST, activity.getString(R.string.com_facebook_network_error));
            notifyFailure(requestType, shareResult, callback);
        } else {
            ShareResult shareResult = new ShareResult(ShareResult.ERROR_MISC, exception.getMessage());
            notifyFailure(requestType, shareResult, callback);
        }
    }

    /**
     * Uses the same mapping as reportFacebookError, but for a FacebookRequestError taken from a
     * GraphResponse. There is no cancel case, and network detection uses the error message text.
     */
    private void reportRequestError(int requestType, FacebookRequestError error, Listener callback, boolean reauthorize) {
        SNSLog.d("facebook error,message:" + error.getErrorMessage());

        Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }
        if (isOAuthError(error)) {
            if (reauthorize) {
                ShareResult shareResult = ShareResult.fromCode(activity, -1002);
                notifyFailure(requestType, shareResult, callback);
                runOnReady(null);
            } else {
                ShareResult shareResult = new ShareResult(ShareResult.ERROR_MISC, error.getErrorMessage());
                notifyFailure(requestType, shareResult, callback);
            }
        } else if (isNetworkErrorMessage(error.getErrorMessage())) {
            ShareResult shareResult = new ShareResult(ShareResult.ERROR_REQUEST, activity.getString(R.string.com_facebook_network_error));
            notifyFailure(requestType, shareResult, callback);
        } else {
            ShareResult shareResult = new ShareResult(ShareResult.ERROR_MISC, error.getErrorMessage());
            notifyFailure(requestType, shareResult, callback);
        }
    }

    /**
     * If getGraphResponse() returns null, calling getError() on it throws NullPointerException.
     * That exception is caught and counted as not OAuth. Any other exception type is never treated
     * as an OAuth error here.
     */
    private boolean isOAuthGraphError(FacebookException e) {
        if (e instanceof FacebookGraphResponseException) {
            try {
                return isOAuthError(((FacebookGraphResponseException) e).getGraphResponse().getError());
            } catch (NullPointerException throwable) {
                return false;
            }
        }
        return false;
    }

    /**
     * The error type is compared without regard to case, so "oauthexception" also matches. A null
     * error is not OAuth.
     */
    private boolean isOAuthError(FacebookRequestError error) {
        if (null == error) {
            return false;
        }
        return "OAuthException".equalsIgnoreCase(error.getErrorType());
    }

    /**
     * Matches known failure texts as substrings, and a null or empty message is never a network
     * error. Example: "failed: java.net.UnknownHostException" matches, while "Invalid parameter"
     * does not.
     */
    private boolean isNetworkErrorMessage(String message) {
        return !TextUtils.isEmpty(message) && (message.contains("CONNECTION_FAILURE")
                || message.contains("Connection timed out")
                || message.contains("could not construct request body")
                || message.contains("java.net.ConnectException")
                || message.contains("java.net.UnknownHostException"));
    }

    /**
     * Last login step. It saves the current token, asks Graph "me" for name, location, id, gender
     * and link, stores the profile in FacebookUserCache, and runs callback only when everything
     * succeeds. It needs a current access token, because getToken() is called on it without a null
     * check.
     */
    private void fetchMeProfile(final Callback callback) {
        // An ERROR_SUPPORT result with an empty message goes out before the request starts, and
        // -1010 follows when the response arrives. The final success or failure comes later on the
        // same code.
        sendFailure(REQUEST_ME_REQUEST_PROFILE_END, new ShareResult(ShareResult.ERROR_SUPPORT, ""));

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        FacebookUserCache.saveAccessToken(getActivity(), accessToken.getToken());

        // Here it is called directly from the GraphRequest callback below and is not passed to
        // Utility, so success and SDK failure share one reporting path.
        final Utility.GraphMeRequestWithCacheCallback meCallback = new Utility.GraphMeRequestWithCacheCallback() {
            @Override
            public void onSuccess(JSONObject userInfo) {
                SNSLog.log("executeMeRequestAsync ---- onCompleted:" + userInfo);
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                // The login counts as done only when the name is non-empty, the JSON parses into a
                // FacebookUser and the JSON is saved. Only then is the callback run.
                if (userInfo == null || TextUtils.isEmpty(userInfo.optString("name"))) {
                    sendFailure(REQUEST_ME_REQUEST_PROFILE_END, new ShareResult(ShareResult.ERROR_MISC, activity.getString(R.string.login_fail)));
                } else {
                    FacebookUserCache.saveUserName(activity, userInfo.optString("name"));
                    String userInfoStr = userInfo.toString();
                    FacebookUser userSession = FacebookUserCache.parseUserInfo(userInfoStr);
                    if (userSession != null && FacebookUserCache.saveUserInfo(activity, userInfoStr)) {
                        sendFailure(REQUEST_ME_REQUEST_PROFILE_END, new ShareResult(0, activity.getString(R.string.login_success)));
                        if (callback != null) {
                            callback.run();
                        }
                    } else {
                        sendFailure(REQUEST_ME_REQUEST_PROFILE_END, new ShareResult(ShareResult.ERROR_MISC, activity.getString(R.string.login_fail)));
                    }
                }
            }

            @Override
            public void onFailure(FacebookException e) {
                reportFacebookError(REQUEST_ME_REQUEST_PROFILE_END, e, null, false);
            }
        };

        Bundle parameters = new Bundle(1);
        parameters.putString("fields", "name,location,id,gender,link");
        RequestCallback requestCallback = new RequestCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Runs only if the wrapper was not cancelled. The entry is removed by hand because
                // graph-wrapped RequestCallbacks keep the empty onFinish.
                sendFailure(REQUEST_ME_REQUEST_PROFILE_END, new ShareResult(-1010, ""));
                pendingRequests.remove(REQUEST_ME_REQUEST_PROFILE_END);
                // A Graph error goes through meCallback.onFailure, and so into reportFacebookError
                // with reauthorize false, so no new login starts from here.
                if (response.getError() != null) {
                    meCallback.onFailure(response.getError().getException());
                } else {
                    meCallback.onSuccess(response.getJSONObject());
                }
            }
        });
        putPendingRequest(REQUEST_ME_REQUEST_PROFILE_END, requestCallback);
        // Uses the token that is current at send time. The response arrives asynchronously on the
        // requestCallback wrapper.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters, HttpMethod.GET, requestCallback).executeAsync();
    }

    /**
     * A null exception does not count as a network failure.
     */
    private boolean isNetworkException(FacebookException e) {
        return e != null && isNetworkErrorMessage(e.getMessage());
    }

    /**
     * Wraps either a FacebookCallback or a GraphRequest.Callback, depending on the constructor
     * used, and the other one stays null. Each of the four events first calls onFinish, the hook
     * that subclasses override to drop their pendingRequests entry. The event is then forwarded
     * only while finished is false.
     */
    class RequestCallback<RESULT> implements FacebookCallback<RESULT>, GraphRequest.Callback {
        private FacebookCallback<RESULT> callback;
        private GraphRequest.Callback graphCallback;
        /**
         * Set only by cancel(). Once it is true, events still run onFinish but reach no wrapped
         * callback.
         */
        private boolean finished = false;

        public RequestCallback(FacebookCallback<RESULT> callback) {
            this.callback = callback;
        }

        public RequestCallback(GraphRequest.Callback callback) {
            this.graphCallback = callback;
        }

        /**
         * Empty by default. The graph-based wrappers in this class keep it empty and remove their
         * entry inside onCompleted instead.
         */
        public void onFinish() {
        }

        @Override
        public void onCancel() {
            // This is also the path cancel() takes: onFinish runs, then the wrapped
            // FacebookCallback's onCancel if the wrapper is not yet finished. A graph-only wrapper
            // forwards nothing here.
            onFinish();
            if (!finished) {
                if (null != callback) {
                    callback.onCancel();
                }
            }
        }

        @Override
        public void onCompleted(GraphResponse response) {
            onFinish();
            if (!finished) {
                if (null != graphCallback) {
                    graphCallback.onCompleted(response);
                }
            }
        }

        @Override
        public void onError(FacebookException e) {
            onFinish();
            if (!finished) {
                if (null != callback) {
                    callback.onError(e);
                }
            }
        }

        @Override
        public void onSuccess(RESULT result) {
            onFinish();
            if (!finished) {
                if (null != callback) {
                    callback.onSuccess(result);
                }
            }
        }

        /**
         * The order matters: onCancel runs while finished is still false, so the wrapped callback
         * is told once, and then the flag blocks every later event. Calling cancel twice reports
         * onCancel only once, because the second call finds finished already true.
         */
        public void cancel() {
            onCancel();
            finished = true;
        }
    }

    /**
     * Answers from the cache only, with no network call. An expired or missing session gives -1002
     * and starts a re-login. Success passes the FacebookUser as the extra result.
     */
    private void setListener(UserInfoRequest userInfoRequest) {
        // Without a live activity, the caller gets no result at all.
        Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }

        //判断userSession是否已过期或者undefined，过期则清空缓存且返回为认证
        if (FacebookUserCache.isUserInfoExpired(activity, ((PlatformFacebookConfig) getConfig()).getUserInterval())) {
            // The cache is dropped at once, so a later lookup cannot return the expired profile
            // even if the new login fails.
            FacebookUserCache.clearCache(activity);
            ShareResult shareResult = ShareResult.fromCode(activity, -1002);
            notifyFailure(REQUEST_USER_INFO, shareResult, userInfoRequest.callback);
            // runOnReady(null) clears the cache again and starts a login. That login reports on
            // REQUEST_LOGIN_END and REQUEST_ME_REQUEST_PROFILE_END, not on this request's
            // callback.
            runOnReady(null);
            return;
        }
        // When the cache has not expired but holds no parsable user, the session also counts as
        // logged out: -1002 is reported and a fresh login starts.
        FacebookUser userSession = FacebookUserCache.getUserInfo(activity);
        if (userSession == null) {
            ShareResult shareResult = ShareResult.fromCode(activity, -1002);
            notifyFailure(REQUEST_USER_INFO, shareResult, userInfoRequest.callback);
            runOnReady(null);
            return;
        }

        ShareResult shareResult = ShareResult.fromCode(activity, 0);
        notifyFailure(REQUEST_USER_INFO, shareResult, userInfoRequest.callback, userSession);
    }

    /**
     * Shows the app invite dialog for a non-empty applink URL. An empty one reports
     * ERROR_PARAMETER and shows nothing. Success reports 0, a cancel reports -1008 with the
     * canceled text, and errors go to reportFacebookError without reauthorizing.
     */
    private void sendAppInvite(final AppInviteRequest request) {
        final Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }

        if (TextUtils.isEmpty(request.applinkUrl)) {
            ShareResult shareResult = ShareResult.fromCode(activity, ShareResult.ERROR_PARAMETER);
            notifyFailure(REQUEST_APP_REQUEST_INVITE, shareResult, request.callback);
            return;
        }

        AppInviteDialog appInviteDialog = new AppInviteDialog(activity);
        AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl(request.applinkUrl)
                .setPreviewImageUrl(request.previewImageUrl)
                .build();
        // The handlers fetch the activity again, because it may be gone by the time the dialog
        // returns.
        RequestCallback<AppInviteDialog.Result> appInviteCallback = new RequestCallback<AppInviteDialog.Result>(new FacebookCallback<AppInviteDialog.Result>() {
            public void onSuccess(AppInviteDialog.Result result) {
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                ShareResult shareResult = ShareResult.fromCode(activity, 0);
                notifyFailure(REQUEST_APP_REQUEST_INVITE, shareResult, request.callback);
            }

            public void onCancel() {
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                ShareResult shareResult = new ShareResult(-1008, activity.getString(R.string.com_facebook_request_canceled));
                notifyFailure(REQUEST_APP_REQUEST_INVITE, shareResult, request.callback);
            }

            public void onError(FacebookException e) {
                reportFacebookError(REQUEST_APP_REQUEST_INVITE, e, request.callback, false);
            }
        }) {
            // Drops the REQUEST_APP_REQUEST_INVITE slot on any outcome, and both invite request
            // types use that slot.
            public void onFinish() {
                pendingRequests.remove(REQUEST_APP_REQUEST_INVITE);
            }
        };
        // The wrapper is stored and registered before show, so it is in place when the dialog
        // result comes back through onActivityResult.
        putPendingRequest(REQUEST_APP_REQUEST_INVITE, appInviteCallback);
        appInviteDialog.registerCallback(getCallbackManager(), appInviteCallback);
        appInviteDialog.show(content);
    }

    /**
     * Posts a link through ShareApi, which needs publish_actions on the token rather than a
     * dialog. Checks run in this order: an empty contentUrl gives ERROR_PARAMETER; a missing
     * publish_actions gives -1002 and starts requestPublishActions, and nothing here re-runs the
     * share after the grant; otherwise -1001 is reported and the share starts.
     */
    private void shareLink(final ShareLinkRequest request) {
        final Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }

        if (TextUtils.isEmpty(request.contentUrl)) {
            ShareResult shareResult = ShareResult.fromCode(activity, ShareResult.ERROR_PARAMETER);
            notifyFailure(REQUEST_SHARE_LINK, shareResult, request.callback);
            return;
        }

        if (!hasPublishActions()) {
            ShareResult shareResult = ShareResult.fromCode(activity, -1002);
            notifyFailure(REQUEST_SHARE_LINK, shareResult, request.callback);
            requestPublishActions();
            return;
        }

        notifyFailure(REQUEST_SHARE_LINK, new ShareResult(-1001, ""), request.callback);

        // Title and description are passed as given, even when null. The image URL is parsed only
        // when it is non-empty.
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentDescription(request.contentDescription)
                .setContentTitle(request.contentTitle);
        if (!TextUtils.isEmpty(request.imageUrl)) {
            builder.setImageUrl(Uri.parse(request.imageUrl));
        }
        if (!TextUtils.isEmpty(request.contentUrl)) {
            builder.setContentUrl(Uri.parse(request.contentUrl));
        }
        ShareLinkContent content = builder.build();

        RequestCallback<Sharer.Result> shareCallback = new RequestCallback<Sharer.Result>(new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result result) {
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                notifyFailure(REQUEST_SHARE_LINK, new ShareResult(0, activity.getString(R.string.share_success)), request.callback);
            }

            public void onCancel() {
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                notifyFailure(REQUEST_SHARE_LINK, new ShareResult(-1008, activity.getString(R.string.share_cancel)), request.callback);
            }

            public void onError(FacebookException e) {
                // Errors use reauthorize true, so an OAuth failure also triggers runOnReady and a
                // new login.
                reportFacebookError(REQUEST_SHARE_LINK, e, request.callback, true);
            }
        }) {
            public void onFinish() {
                pendingRequests.remove(REQUEST_SHARE_LINK);
            }
        };
        putPendingRequest(REQUEST_SHARE_LINK, shareCallback);
        ShareApi.share(content, shareCallback);
    }

    /**
     * Lists the pages the user manages through Graph "me/accounts", which needs manage_pages.
     * Without it, -1002 is reported and a permission login starts with no callback. On success the
     * List of FacebookPage goes to the caller as the extra value.
     */
    private void fetchAccounts(final AccountsRequest request) {
        final Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }
        if (!hasPermissions(Arrays.asList("manage_pages"))) {
            ShareResult shareResult = ShareResult.fromCode(activity, -1002);
            notifyFailure(REQUEST_REQUEST_ACCOUNTS, shareResult, request.callback);
            requestPublishPermissions(Arrays.asList("manage_pages"), null);
            return;
        }

        notifyFailure(REQUEST_REQUEST_ACCOUNTS, new ShareResult(-1001, ""), request.callback);

        Bundle parameters = new Bundle(1);
        parameters.putString("fields", "access_token,category,name,id");
        RequestCallback requestCallback = new RequestCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                pendingRequests.remove(REQUEST_REQUEST_ACCOUNTS);
                // Graph errors use reauthorize true, so an OAuth error leads to a new login.
                if (response.getError() != null) {
                    reportRequestError(REQUEST_REQUEST_ACCOUNTS, response.getError(), request.callback, true);
                } else {
                    Activity activity = getActivityIfAlive();
                    if (activity == null) {
                        return;
                    }

                    // Every parse problem ends in the catch and turns the whole result into
                    // ERROR_MISC: a null JSON object, a missing "data" array (optJSONArray gives
                    // null and length() throws), or a null element. Example: data holding two page
                    // objects gives a two-item list, and any field that is absent becomes an empty
                    // string through optString.
                    try {
                        JSONObject jsonObject = response.getJSONObject();
                        JSONArray array = jsonObject.optJSONArray("data");
                        final List<FacebookPage> result = new ArrayList<>(array.length());
                        JSONObject tmp;
                        for (int i = 0, size = array.length(); i < size; i++) {
                            tmp = array.optJSONObject(i);
                            FacebookPage page = new FacebookPage();
                            page.accessToken = tmp.optString("access_token");
                            page.category = tmp.optString("category");
                            page.id = tmp.optString("id");
                            page.name = tmp.optString("name");
                            result.add(page);
                        }
                        notifyFailure(REQUEST_REQUEST_ACCOUNTS, ShareResult.fromCode(activity, 0), request.callback, result);
                    } catch (Exception e) {
                        SNSLog.d(e.getMessage());
                        notifyFailure(REQUEST_REQUEST_ACCOUNTS, ShareResult.fromCode(activity, ShareResult.ERROR_MISC), request.callback);
                    }
                }
            }
        });
        putPendingRequest(REQUEST_REQUEST_ACCOUNTS, requestCallback);
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/accounts", parameters, HttpMethod.GET, requestCallback).executeAsync();
    }

    /**
     * Posts to a page's feed with the page's own access token. The account must be set and have a
     * non-empty accessToken, or ERROR_PARAMETER is reported. The user token must hold
     * publish_pages, or -1002 is reported and a permission login starts with no callback.
     */
    private void publishFeed(final FeedPostRequest request) {
        final Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }
        if (request.account == null || TextUtils.isEmpty(request.account.accessToken)) {
            ShareResult shareResult = ShareResult.fromCode(activity, ShareResult.ERROR_PARAMETER);
            notifyFailure(REQUEST_REQUEST_FEED_POST, shareResult, request.callback);
            return;
        }
        if (!hasPermissions(Arrays.asList("publish_pages"))) {
            ShareResult shareResult = ShareResult.fromCode(activity, -1002);
            notifyFailure(REQUEST_REQUEST_FEED_POST, shareResult, request.callback);
            requestPublishPermissions(Arrays.asList("publish_pages"), null);
            return;
        }

        notifyFailure(REQUEST_REQUEST_FEED_POST, new ShareResult(-1001, ""), request.callback);

        // Only non-empty fields are sent. Example: a request with just a message sends message and
        // access_token, nothing else.
        Bundle parameters = new Bundle();
        if (!TextUtils.isEmpty(request.message)) {
            parameters.putString("message", request.message);
        }
        if (!TextUtils.isEmpty(request.link)) {
            parameters.putString("link", request.link);
        }
        if (!TextUtils.isEmpty(request.picture)) {
            parameters.putString("picture", request.picture);
        }
        if (!TextUtils.isEmpty(request.name)) {
            parameters.putString("name", request.name);
        }
        if (!TextUtils.isEmpty(request.caption)) {
            parameters.putString("caption", request.caption);
        }
        if (!TextUtils.isEmpty(request.description)) {
            parameters.putString("description", request.description);
        }
        // 以主页自身的 access_token 发帖
        parameters.putString("access_token", request.account.accessToken);
        RequestCallback requestCallback = new RequestCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                pendingRequests.remove(REQUEST_REQUEST_FEED_POST);
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                if (response.getError() != null) {
                    // Errors use reauthorize true, so an OAuth error starts a new login.
                    reportRequestError(REQUEST_REQUEST_FEED_POST, response.getError(), request.callback, true);
                } else {
                    notifyFailure(REQUEST_REQUEST_FEED_POST, ShareResult.fromCode(activity, 0), request.callback);
                }
            }
        });
        putPendingRequest(REQUEST_REQUEST_FEED_POST, requestCallback);
        // The GraphRequest gets a null AccessToken, so the access_token parameter carries the
        // credentials.
        new GraphRequest(null, "me/feed", parameters, HttpMethod.POST, requestCallback).executeAsync();
    }

    /**
     * These codes mark internal steps that have no Params subclass. Their values are far above the
     * 6001 to 6009 request-type codes, so they never share a pendingRequests slot with them.
     */
    private static final int REQUEST_ME_REQUEST_PROFILE_END = 65537;
    /**
     * Used only by reexecute to report that the logout finished.
     */
    private static final int REQUEST_LOGOUT = 65538;

    /**
     * Builds one SharePhotoContent and shares it through ShareApi. ERROR_PARAMETER is reported
     * when neither photos nor bitmap passes ClassNameUtil.isNotNull. -1002 and
     * requestPublishActions follow when publish_actions is missing. Otherwise -1001 is reported
     * before sharing.
     */
    private void sharePhotos(final SharePhotoRequest request) {
        if (!ClassNameUtil.isNotNull(request.photos) && !ClassNameUtil.isNotNull(request.bitmap)) {
            ShareResult shareResult = ShareResult.fromCode(getActivity(), ShareResult.ERROR_PARAMETER);
            notifyFailure(REQUEST_SHARE_PHOTOS, shareResult, request.callback);
            return;
        }

        if (!hasPublishActions()) {
            ShareResult shareResult = ShareResult.fromCode(getActivity(), -1002);
            notifyFailure(REQUEST_SHARE_PHOTOS, shareResult, request.callback);
            requestPublishActions();
            return;
        }

        notifyFailure(REQUEST_SHARE_PHOTOS, new ShareResult(-1001, ""), request.callback);

        SharePhotoContent.Builder builder = new SharePhotoContent.Builder();

        SharePhoto sharePhoto;
        // Items that fail isNotNull are skipped. Each photo takes both bitmap and url from its
        // item and request.content as its caption. Example: two items plus the bitmap give three
        // photos, with the bitmap last.
        for (ImageItem p : request.photos) {
            if (ClassNameUtil.isNotNull(p)) {
                sharePhoto = new SharePhoto.Builder()
                        .setBitmap(p.bitmap)
                        .setImageUrl(p.url)
                        .setCaption(request.content)
                        .build();
                builder.addPhoto(sharePhoto);
            }
        }

        if (ClassNameUtil.isNotNull(request.bitmap)) {
            sharePhoto = new SharePhoto.Builder()
                    .setBitmap(request.bitmap)
                    .setCaption(request.content)
                    .build();
            builder.addPhoto(sharePhoto);
        }
        SharePhotoContent content = builder.build();

        RequestCallback<Sharer.Result> shareCallback = new RequestCallback<Sharer.Result>(new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result result) {
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                ShareResult shareResult = new ShareResult(0, activity.getString(R.string.share_success));
                notifyFailure(REQUEST_SHARE_PHOTOS, shareResult, request.callback);
            }

            public void onCancel() {
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                ShareResult shareResult = new ShareResult(-1008, activity.getString(R.string.share_cancel));
                notifyFailure(REQUEST_SHARE_PHOTOS, shareResult, request.callback);
            }

            public void onError(FacebookException e) {
                // Errors use reauthorize true, so an OAuth failure also triggers a new login.
                reportFacebookError(REQUEST_SHARE_PHOTOS, e, request.callback, true);
            }
        }) {
            public void onFinish() {
                pendingRequests.remove(REQUEST_SHARE_PHOTOS);
            }
        };
        putPendingRequest(REQUEST_SHARE_PHOTOS, shareCallback);
        ShareApi.share(content, shareCallback);
    }

    /**
     * Restarts the login on the UI thread with rerequest true, so doLogin forces the web login. It
     * is used when a login was cancelled over publish permissions.
     */
    private void loginWithPermissions(final Callback callback, final Collection<String> permissions, final boolean forPublish) {
        Activity activity = getActivityIfAlive();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doLogin(callback, permissions, true, forPublish);
            }
        });
    }

    // forPublish 为 true 时先申请写权限，成功后再申请读权限；读权限到手后拉取用户信息。
    // rerequest 为 true 时只用网页登录
    private void doLogin(final Callback callback, final Collection<String> permissions, final boolean rerequest, final boolean forPublish) {
        Set<String> requestedPermissions;
        // The publish pass keeps only the write permissions. The read pass drops them, and if
        // nothing is left it skips the read login and fetches the profile directly.
        if (forPublish) {
            requestedPermissions = FacebookPermissions.keepWritePermissions(permissions);
        } else {
            requestedPermissions = FacebookPermissions.removeWritePermissions(permissions);
            if (requestedPermissions.isEmpty()) {
                fetchMeProfile(callback);
                return;
            }
        }
        final Set<String> requestedPermissionsFinal = requestedPermissions;
        final RequestCallback<LoginResult> loginCallback = new RequestCallback<LoginResult>(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (!isActive()) {
                    return;
                }
                // The grant is checked again, because a login can succeed while the user declines
                // some permissions, and anything missing ends the login with -1011. After a
                // publish success, the same permission list goes through the read pass with the
                // same rerequest flag.
                if (hasPermissions(requestedPermissionsFinal)) {
                    if (forPublish) {
                        doLogin(callback, permissions, rerequest, false);
                    } else {
                        fetchMeProfile(callback);
                    }
                } else {
                    Activity activity = getActivityIfAlive();
                    if (activity == null) {
                        return;
                    }
                    sendFailure(REQUEST_LOGIN_END, new ShareResult(-1011, activity.getString(R.string.login_fail)));
                }
            }

            @Override
            public void onCancel() {
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                sendFailure(REQUEST_LOGIN_END, new ShareResult(-1008, activity.getString(R.string.login_cancel)));
            }

            @Override
            public void onError(FacebookException e) {
                SNSLog.log(" exception? " + (null != e ? (e.getMessage() + " class:(" + e.getClass() + ")") : " null "));
                final Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                // A cancel whose message mentions publish permissions shows the authorize-needed
                // toast and retries through loginWithPermissions, which uses the web login. Any
                // other cancel reports -1008.
                if (e instanceof FacebookOperationCanceledException) {
                    String message = e.getMessage();
                    if (message != null && message.contains("publish permissions")) {
                        ToastUtil.init(activity);
                        ToastUtil.showText(R.string.sns_authorize_need);
                        loginWithPermissions(callback, permissions, forPublish);
                    } else {
                        sendFailure(REQUEST_LOGIN_END, new ShareResult(-1008, activity.getString(R.string.login_cancel)));
                    }
                } else if (isNetworkException(e)) {
                    sendFailure(REQUEST_LOGIN_END, new ShareResult(ShareResult.ERROR_REQUEST, activity.getString(R.string.com_facebook_network_error)));
                } else {
                    sendFailure(REQUEST_LOGIN_END, new ShareResult(ShareResult.ERROR_MISC, e.getMessage()));
                }
            }
        }) {
            @Override
            public void onFinish() {
                pendingRequests.remove(REQUEST_LOGIN_END);
            }
        };
        // Cancels any pending entry under this code. When the read pass starts, the publish pass
        // wrapper has already left the map through its onFinish.
        putPendingRequest(REQUEST_LOGIN_END, loginCallback);
        LoginManager.getInstance().registerCallback(getCallbackManager(), loginCallback);
        // The login behavior is a LoginManager-wide setting, so it also applies to later
        // requestPublishPermissions logins.
        if (rerequest) {
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
        } else {
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        }
        if (forPublish) {
            LoginManager.getInstance().logInWithPublishPermissions(getActivity(), requestedPermissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), requestedPermissions);
        }
    }

    /**
     * Always starts with the publish pass, rerequest false and native login with fallback. The
     * callback, which may be null, runs only after fetchMeProfile succeeds.
     */
    private void logoutAndNotify(Callback callback, boolean rerequest) {
        if (!isActive()) {
            return;
        }
        FacebookUserCache.clearCache(getActivity());
        LoginManager.getInstance().logOut();
        doLogin(callback, getScopes(), false, true);
    }

    /**
     * Sends DELETE me/permissions with the current token and reports on the request's own type
     * code: 0 on success, and errors without reauthorizing. It does not check for a live activity
     * before starting.
     */
    private void revokePermission(final RevokePermissionRequest request) {
        final RequestCallback requestCallback = new RequestCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                pendingRequests.remove(request.getRequestType());
                Activity activity = getActivityIfAlive();
                if (activity == null) {
                    return;
                }
                if (response.getError() != null) {
                    reportRequestError(request.getRequestType(), response.getError(), request.callback, false);
                } else {
                    notifyFailure(request.getRequestType(), ShareResult.fromCode(activity, 0), request.callback);
                }
            }
        });
        putPendingRequest(request.getRequestType(), requestCallback);
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/permissions",
                null,
                HttpMethod.DELETE,
                requestCallback
        ).executeAsync();
    }

    /**
     * Splits the configured scope on commas without trimming. "email,user_friends" gives [email,
     * user_friends], while "email, user_friends" keeps the leading space. An empty or null scope
     * returns null, which doLogin passes on to FacebookPermissions as it is.
     */
    private List<String> getScopes() {
        String scopes = ((PlatformFacebookConfig) getConfig()).getScope();
        if (!TextUtils.isEmpty(scopes)) {
            return Arrays.asList(scopes.split(","));
        }
        return null;
    }

    /**
     * Created once and then kept. onActivityResult depends on this being the same instance that
     * every callback was registered on.
     */
    private CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    // ------------- REQUEST codes

    private static final int REQUEST_REQUEST_PUBLISH = 6009;

    public enum PermissionsState {NO, READ, PUBLISH, ALL}

    // ----- Accounts

    private static final int REQUEST_REQUEST_ACCOUNTS = 6006;

    /**
     * Has no fields. The result list of FacebookPage comes back as the extra value given to the
     * callback.
     */
    public static class AccountsRequest extends Params {
        @Override
        protected int getRequestType() {
            return REQUEST_REQUEST_ACCOUNTS;
        }
    }

    // ----- User info

    private static final int REQUEST_USER_INFO = 6002;

    public static class UserInfoRequest extends Params {
        @Override
        protected int getRequestType() {
            return REQUEST_USER_INFO;
        }
    }

    // ----- Share link

    private static final int REQUEST_SHARE_LINK = 6004;

    /**
     * contentUrl is required, and the other three fields are optional.
     */
    public static class ShareLinkRequest extends Params {
        public String contentUrl;
        public String contentTitle;
        public String contentDescription;
        public String imageUrl;

        @Override
        protected int getRequestType() {
            return REQUEST_SHARE_LINK;
        }
    }

    // ----- Share photos

    private static final int REQUEST_SHARE_PHOTOS = 6001;

    /**
     * photos is final, so callers add items to it rather than replace it. bitmap is appended after
     * the list entries.
     */
    public static class SharePhotoRequest extends Params {
        final public List<ImageItem> photos = new ArrayList<ImageItem>();
        @Deprecated
        public Bitmap bitmap;

        @Override
        protected int getRequestType() {
            return REQUEST_SHARE_PHOTOS;
        }
    }

    // ----- App invite

    private static final int REQUEST_APP_REQUEST_INVITE = 6003;

    /**
     * doStart converts it to an AppInviteRequest and uses the base title as the preview image URL.
     */
    public static class AppInviteUrlRequest extends Params {
        public String applinkUrl;

        @Override
        protected int getRequestType() {
            return REQUEST_APP_REQUEST_INVITE;
        }
    }

    public static class AppInviteRequest extends Params {
        public String applinkUrl;
        public String previewImageUrl;

        @Override
        protected int getRequestType() {
            return REQUEST_APP_REQUEST_INVITE;
        }
    }

    // ----- Feed post

    private static final int REQUEST_REQUEST_FEED_POST = 6007;

    /**
     * account must carry a page access token, such as one taken from an AccountsRequest result.
     * The text fields are sent only when non-empty.
     */
    public static class FeedPostRequest extends Params {
        public FacebookPage account;

        public String message;
        public String link;
        public String picture;
        public String caption;
        public String description;
        public String name;

        @Override
        protected int getRequestType() {
            return REQUEST_REQUEST_FEED_POST;
        }
    }

    // ----- Revoke permission

    private static final int REQUEST_REVOKE_PERMISSION = 6008;

    /**
     * Carries no data, and the revoke applies to the current token's user.
     */
    public static class RevokePermissionRequest extends Params {

        @Override
        protected int getRequestType() {
            return REQUEST_REVOKE_PERMISSION;
        }
    }

    /**
     * Same value as REQUEST_ME_REQUEST_PROFILE_END, so a login wrapper and a profile request use
     * one pendingRequests slot, and storing either cancels the other if it is still pending.
     */
    private static final int REQUEST_LOGIN_END = 65537;
}
