/*
 * Shares photos, links or videos through the Facebook app's native share dialog. handleRequest
 * routes each request by its class to a builder method, which turns it into SDK share content and
 * passes it to share(). share() stores the request type in action, registers shareCallback on a
 * lazily created CallbackManager and shows the dialog. Outcomes come back two ways: activity
 * results that onActivityResult forwards to the CallbackManager, and the app-call broadcast whose
 * receiver attachActivity registers. Both paths report through sendFailure tagged with the stored
 * action. execute() later unregisters that receiver, and checkEnvironment requires an installed
 * Facebook app of a minimum version.
 */
package com.renvozo.libmtsns.Facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookBroadcastReceiver;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.Utility;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.libmtsns.framwork.i.BaseHandler;
import com.renvozo.libmtsns.framwork.i.ImageItem;
import com.renvozo.libmtsns.framwork.i.Listener;
import com.renvozo.libmtsns.framwork.util.SNSLog;
import com.renvozo.libmtsns.framwork.util.ClassNameUtil;

import java.util.ArrayList;
import java.util.List;

public class PlatformFacebookSSOShare extends BaseHandler {

    public static final int[] requestCodes = new int[]{
            64206,
            64208,
            64207,
            64209,
            64210,
            64211,
            64212,
            64213
    };
    private AppCallReceiver receiver;
    /**
     * Holds the request type of the latest share (6010 photos, 6011 link, 6012 video), read by
     * both result paths; a second share before the first finishes overwrites it.
     */
    private int action;
    /**
     * Created on the first share; until then onActivityResult has nothing to forward to, so
     * earlier results are dropped.
     */
    private CallbackManager callbackManager;

    public PlatformFacebookSSOShare(Activity activity) {
        super(activity, R.string.share_uninstalled_facebook);
    }

    /**
     * Receives the dialog's outcome once onActivityResult passes results to callbackManager;
     * onCancel reports without the isActive check that the other branches make.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            sendFailure(action, ShareResult.fromCode(
                    getActivity(), -1008));
        }

        @Override
        public void onError(FacebookException e) {
            SNSLog.log(String.format("Facebook dialogCallback Error: %s", e.toString()));
            if (!isActive())
                return;

            // An SDK cancellation delivered as an error becomes a status notification for the
            // action instead of a failure result.
            if (e instanceof FacebookOperationCanceledException) {
                notifyStatus(action);
            } else {
                sendFailure(action, new ShareResult(-1011, e
                        .toString()));
            }
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            onComplete(result);
        }

        public void onComplete(Sharer.Result result) {
            SNSLog.log("Facebook dialogCallback onComplete Success! action --- " + action);
            if (!isActive())
                return;

            // What success reports depends on the stored action: a link share (6011) sends code 0,
            // a photo share (6010) sends ERROR_USER_CANCEL, and a video share (6012) sends
            // nothing.
            if (action == 6011) {
                sendFailure(action, ShareResult.fromCode(getActivity(), 0));
            } else if (action == 6010) {
                sendFailure(action, ShareResult.fromCode(getActivity(), ShareResult.ERROR_USER_CANCEL));
            }
        }
    };

    /**
     * Listens for the Facebook app's call-result broadcast; it keeps the context it was registered
     * on so execute() can unregister it through that same context.
     */
    class AppCallReceiver extends FacebookBroadcastReceiver {

        private final Context appContext;

        private AppCallReceiver(@NonNull Context mContext) {
            this.appContext = mContext;
        }

        @Override
        protected void onSuccessfulAppCall(String appCallId, String action,
                                           Bundle extras) {
            SNSLog.log("Facebook: Photo uploaded by call " + appCallId + " succeeded.");
            if (!isActive())
                return;

            // Qualified with the outer class because the broadcast's own action parameter shadows
            // the handler's stored request type.
            sendFailure(PlatformFacebookSSOShare.this.action, ShareResult.fromCode(
                    getActivity(), 0));
        }

        @Override
        protected void onFailedAppCall(String appCallId, String action,
                                       Bundle extras) {
            // The log line is written before the isActive check, so failures are logged even when
            // no result is sent.
            SNSLog.log("Facebook: Photo uploaded by call " + appCallId
                    + " failed. errorType:"
                    + extras.getString("com.facebook.platform.status.ERROR_TYPE"));

            if (!isActive())
                return;

            sendFailure(PlatformFacebookSSOShare.this.action, new ShareResult(
                    -1011, getActivity().getString(R.string.share_fail)));
        }
    }

    private void share(@NonNull ShareContent data, int action,
                       final Listener callback) {
        // The manager must exist before registerCallback below, otherwise the dialog's result
        // would have nowhere to go.
        if (callbackManager == null)
            initCallbackManager();

        // Stored before the dialog opens, so the callbacks that fire later report this request's
        // type.
        this.action = action;

        ShareDialog dialog = new ShareDialog(getActivity());
        dialog.registerCallback(callbackManager, shareCallback);
        // Every share first sends -1001 to the caller's listener; ERROR_MISC follows only when the
        // dialog cannot show this content.
        notifyFailure(action, new ShareResult(-1001, ""), callback);
        if (dialog.canShow(data)) {
            // NATIVE mode asks for the Facebook app's own dialog rather than the SDK choosing the
            // mode.
            dialog.show(data, ShareDialog.Mode.NATIVE);
        } else {
            notifyFailure(action, new ShareResult(ShareResult.ERROR_MISC, ""), callback);
        }
    }

    /**
     * Reads the photos list that PhotoParams.prepare built; the unchecked cast is needed because
     * the raw PhotoParams type gives no element type.
     */
    private void sharePhotos(@NonNull PhotoParams data) {
        List<?> shareBitmaps = data.photos;
        List<SharePhoto> photos = new ArrayList<>();
        for (ImageItem o : (List<ImageItem>) shareBitmaps) {
            SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
            // Both the bitmap and the URL of each item go to the builder, so an item can supply
            // either one.
            photoBuilder.setBitmap(o.bitmap);
            photoBuilder.setImageUrl(o.url);
            photos.add(photoBuilder.build());
        }
        SharePhotoContent content = new SharePhotoContent.Builder().addPhotos(photos).build();
        this.share(content, data.getRequestType(), data.callback);
    }

    private void shareLink(@NonNull LinkParams data) {
        // check() has already rejected an empty linkUrl; the quote is passed through as given,
        // including null.
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(data.linkUrl)).setQuote(data.quote).build();
        this.share(content, data.getRequestType(), data.callback);
    }

    private void shareVideo(@NonNull VideoParams data) {
        SharePhoto preview = null;
        // The cover is optional; without one, a null preview is passed to setPreviewPhoto.
        if (data.coverPhoto != null) {
            SharePhoto.Builder builder = new SharePhoto.Builder();
            builder.setBitmap(data.coverPhoto.bitmap);
            builder.setImageUrl(data.coverPhoto.url);

            preview = builder.build();
        }

        ShareVideo video = new ShareVideo.Builder().setLocalUrl(data.localUrl).build();
        ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).setContentTitle(data.title)
                .setContentDescription(data.content).setPreviewPhoto(preview).build();

        this.share(content, data.getRequestType(), data.callback);
    }

    // The Facebook app must be installed with versionCode 2802759 or newer.
    private boolean isSsoSupported(Context context) {
        // A failed package lookup, such as when the app is not installed, is swallowed and leaves
        // packageInfo null, which yields false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    "com.facebook.katana", 0);
        } catch (Throwable t) {
        }
        if (packageInfo == null) {
            return false;
        }
        String facebookVersion = packageInfo.versionName;
        int versionCode = packageInfo.versionCode;
        try {
            SNSLog.log("facebook sso :" + facebookVersion);
            // Only the numeric versionCode decides the result, for example 2802758 gives false and
            // 2802759 gives true; versionName is only logged.
            if (versionCode >= 2802759) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void initCallbackManager() {
        callbackManager = CallbackManager.Factory.create();
    }

    public static final class VideoParams extends Request<VideoParams, Object> {
        private String title;
        private ImageItem coverPhoto;
        private Uri localUrl;

        {
            // Video requests clear checkLogin in an instance initialiser because, unlike the other
            // request types, they do not extend BaseParams.
            checkLogin = false;
        }

        private VideoParams() {
        }

        @Override
        protected int getRequestType() {
            return 6012;
        }

        @Override
        protected boolean check() {
            // Accepts only a local file: or content: URI, matching what setLocalUrl is given in
            // shareVideo.
            return Utility.isFileUri(localUrl) || Utility.isContentUri(localUrl);
        }
    }

    /**
     * Shared base for the photo and link requests: it clears checkLogin and maps the deprecated
     * public fields onto the newer Request fields in prepare().
     */
    private static abstract class BaseParams<TParams extends BaseParams, TBuilder>
            extends Request<TParams, TBuilder> {
        @Deprecated
        public boolean enabled;
        @Deprecated
        public String title2;

        public BaseParams() {
            enabled = true;
            checkLogin = false;
        }

        @Override
        protected void prepare() {
            // title2 becomes errorMessage only when no errorMessage is already set, and enabled =
            // false turns off the toast.
            if (!TextUtils.isEmpty(title2) && TextUtils.isEmpty(errorMessage))
                errorMessage = title2;
            if (!enabled)
                showToast = false;
        }
    }

    @Deprecated
    public static class PhotoParams<TParams extends PhotoParams, TBuilder>
            extends BaseParams<TParams, TBuilder> {
        @Deprecated
        public Bitmap bitmap;
        @Deprecated
        public ArrayList<Bitmap> bitmaps;
        final List<ImageItem> photos = new ArrayList<>();

        @Deprecated
        public PhotoParams() {
        }

        @Override
        protected int getRequestType() {
            return 6010;
        }

        @Override
        protected void prepare() {
            // The base prepare runs first so the deprecated title2 and enabled values are applied
            // before the photos are merged.
            super.prepare();

            // 合并单图和多图
            if (this.bitmap != null && !this.bitmap.isRecycled())
                this.photos.add(new ImageItem(this.bitmap));

            // Null and recycled bitmaps are skipped; for example, one single bitmap plus a list of
            // two bitmaps with one recycled yields two photos.
            if (this.bitmaps != null && !this.bitmaps.isEmpty()) {
                for (Bitmap bitmap : this.bitmaps) {
                    if (bitmap != null && !bitmap.isRecycled())
                        this.photos.add(new ImageItem(bitmap));
                }
            }

            // Clearing the deprecated fields means a repeated prepare() cannot add the same
            // bitmaps to photos again.
            this.bitmap = null;
            this.bitmaps = null;
        }

        @Override
        protected boolean check() {
            // Sees only what prepare() put into photos, so bitmaps that were all null or recycled
            // leave the request with nothing to share.
            return ClassNameUtil.isNotEmpty(this.photos);
        }
    }

    @Deprecated
    public static class LinkParams<TParams extends LinkParams, TBuilder>
            extends BaseParams<TParams, TBuilder> {
        @Deprecated
        public String linkUrl;
        protected String quote;

        @Deprecated
        public LinkParams() {
        }

        @Override
        protected int getRequestType() {
            return 6011;
        }

        @Override
        protected boolean check() {
            return !TextUtils.isEmpty(this.linkUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding is what lets shareCallback fire for results of the share dialog.
        if (this.callbackManager != null)
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
        // reexecute runs before the receiver is registered; every attach then creates a new
        // receiver bound to the new activity.
        this.reexecute();

        IntentFilter filter = new IntentFilter(
                "com.facebook.platform.AppCallResultBroadcast");
        receiver = new AppCallReceiver(activity);
        activity.registerReceiver(receiver, filter);
    }

    @Override
    protected void handleRequest(@NonNull Request request) {
        // Any request that is not one of the three parameter types is ignored without a result.
        if (request instanceof PhotoParams) {
            sharePhotos((PhotoParams) request);
        } else if (request instanceof LinkParams) {
            shareLink((LinkParams) request);
        } else if (request instanceof VideoParams) {
            shareVideo((VideoParams) request);
        }
    }

    @Override
    protected boolean checkEnvironment(Context context) {
        // The Facebook app check uses getActivity() rather than the passed context.
        return super.checkEnvironment(context) && isSsoSupported(getActivity());
    }

    @Override
    public int[] getRequestCodes() {
        return requestCodes;
    }

    @Override
    public void reexecute() {
        super.reexecute();
    }

    @Override
    public void execute() {
        // Returns early when no receiver is registered; if unregistering throws, the field keeps
        // its receiver.
        if (receiver == null)
            return;

        try {
            receiver.appContext.unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
