/*
 * Turns each share params object into a QQ open SDK call: a link or an image to a QQ friend, or a
 * mood, video or image-and-text post to QZone. doStart first checks the QQ app is installed, fills
 * a Bundle for the params type, starts the SDK call with the shared uiListener, and only then
 * stores the request type and callback. The host must forward its onActivityResult here;
 * Tencent.onActivityResultData then calls uiListener, which reads those stored fields. So each
 * answer goes to whichever share started last, and a second share before the first answers
 * replaces the first one's callback.
 */
package com.renvozo.libmtsns.Tencent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.libmtsns.framwork.i.Listener;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.libmtsns.framwork.util.ClassNameUtil;
import com.tencent.connect.common.Constants;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzonePublish;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * Shares to QQ friends and QZone through the QQ open SDK: a link or a local image to a friend, a
 * link, an image (mood) or a video to QZone. The QQ app answers through onActivityResult; the
 * listener then gets 0, -1008 (cancel) or -1011 (failure). Without QQ the params' message is shown
 * as a toast, or reported as -1006 when showToast is off.
 */
public class PlatformTencent extends PlatformHandler {

    /**
     * Package whose install state decides whether a share is attempted at all.
     */
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /**
     * Only TARGET_QZONE is ever compared, in the ImageParams branch; any other target value,
     * TARGET_QQ or not, sends the image to a QQ friend.
     */
    public static final int TARGET_QQ = 1;
    public static final int TARGET_QZONE = 2;

    /**
     * Created lazily by getTencent from the config's app key, then reused for every later share by
     * this handler.
     */
    private Tencent tencent;
    /**
     * Written by doStart only after a share call was issued, and read by uiListener when the
     * answer arrives.
     */
    private int pendingRequestType;
    private Listener pendingCallback;

    /**
     * One listener for every share kind; it turns the SDK's three outcomes into ShareResults for
     * the stored request type and callback.
     */
    private final IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // Success goes through notifyFailure as well, carrying ShareResult.SUCCESS.
            notifyFailure(pendingRequestType, ShareResult.fromCode(getActivity(), ShareResult.SUCCESS), pendingCallback);
        }

        @Override
        public void onError(UiError error) {
            // Keeps the SDK's own error text as the message.
            notifyFailure(pendingRequestType, new ShareResult(-1011, error.errorMessage), pendingCallback);
        }

        @Override
        public void onCancel() {
            notifyFailure(pendingRequestType, new ShareResult(-1008, getActivity().getString(R.string.share_cancel)), pendingCallback);
        }
    };

    public PlatformTencent(Activity activity) {
        super(activity);
    }

    /**
     * The application context is passed, so the instance does not hold on to the current activity.
     */
    private Tencent getTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance(getConfig().getAppKey(), getActivity().getApplicationContext());
        }
        return tencent;
    }

    @Override
    protected void doStart(@NonNull Params params) {
        // An inactive handler drops the share silently: no toast, no callback.
        if (!isActive()) {
            return;
        }
        Activity activity = getActivity();
        Bundle bundle = new Bundle();
        int requestType;
        // Each params type has its own branch; the order matters only if a params class extends
        // another.
        if (params instanceof QQLinkParams) {
            QQLinkParams link = (QQLinkParams) params;
            requestType = link.getRequestType();
            if (!checkInstalled(requestType, link.callback, link.showToast, link.errorMessage)) {
                return;
            }
            // Default type is the link card, so the target URL, title and summary below are all
            // used.
            bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            bundle.putString(QQShare.SHARE_TO_QQ_TITLE, link.mediaTitle);
            bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, link.summary);
            bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, link.url);
            // The params' title field carries the local image path for the card.
            bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, link.title);
            bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, activity.getString(R.string.app_name));
            getTencent().shareToQQ(activity, bundle, uiListener);
        } else if (params instanceof ImageParams) {
            ImageParams image = (ImageParams) params;
            requestType = image.getRequestType();
            if (!checkInstalled(requestType, image.callback, image.showToast, image.errorMessage)) {
                return;
            }
            // Example: target 2 publishes a mood to QZone; target 1 or 0 shares to a QQ friend.
            if (image.target == TARGET_QZONE) {
                // The QZone publish API takes a list of paths, so the single image is wrapped in a
                // one-element list.
                ArrayList<String> images = new ArrayList<>();
                images.add(image.title);
                bundle.putInt(QzonePublish.PUBLISH_TO_QZONE_KEY_TYPE, QzonePublish.PUBLISH_TO_QZONE_TYPE_PUBLISHMOOD);
                bundle.putString(QzonePublish.PUBLISH_TO_QZONE_SUMMARY, image.summary);
                bundle.putStringArrayList(QzonePublish.PUBLISH_TO_QZONE_IMAGE_URL, images);
                getTencent().publishToQzone(activity, bundle, uiListener);
            } else {
                bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
                bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, image.title);
                bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, activity.getString(R.string.app_name));
                getTencent().shareToQQ(activity, bundle, uiListener);
            }
        } else if (params instanceof QzoneVideoParams) {
            QzoneVideoParams video = (QzoneVideoParams) params;
            requestType = video.getRequestType();
            if (!checkInstalled(requestType, video.callback, video.showToast, video.errorMessage)) {
                return;
            }
            bundle.putInt(QzonePublish.PUBLISH_TO_QZONE_KEY_TYPE, QzonePublish.PUBLISH_TO_QZONE_TYPE_PUBLISHVIDEO);
            bundle.putString(QzonePublish.PUBLISH_TO_QZONE_VIDEO_PATH, video.videoPath);
            bundle.putString(QzonePublish.PUBLISH_TO_QZONE_SUMMARY, video.summary);
            getTencent().publishToQzone(activity, bundle, uiListener);
        } else if (params instanceof QzoneLinkParams) {
            QzoneLinkParams link = (QzoneLinkParams) params;
            requestType = link.getRequestType();
            if (!checkInstalled(requestType, link.callback, link.showToast, link.errorMessage)) {
                return;
            }
            bundle.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
            bundle.putString(QzoneShare.SHARE_TO_QQ_TITLE, link.mediaTitle);
            bundle.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, link.summary);
            bundle.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, link.url);
            // The caller's list is passed as it is; a null list simply puts null under that key.
            bundle.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, link.imagePaths);
            getTencent().shareToQzone(activity, bundle, uiListener);
        } else {
            return;
        }
        // Reached only after a share call was made, so a failed install check leaves the previous
        // pending values in place.
        pendingRequestType = requestType;
        pendingCallback = params.callback;
    }

    /**
     * Returns true only when the package manager finds QQ. Otherwise it either shows a toast or
     * reports ERROR_MISC to the callback, never both.
     */
    private boolean checkInstalled(int requestType, Listener callback, boolean showToast, String errorMessage) {
        // STATE_UNKNOWN (no context or no package name) is treated the same as not installed.
        if (ClassNameUtil.getInstallState(getActivity(), QQ_PACKAGE) == ClassNameUtil.STATE_INSTALLED) {
            return true;
        }
        // An empty or null custom message falls back to the library's "QQ not installed" string.
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = getActivity().getString(R.string.share_uninstalled_qq);
        }
        if (showToast) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            // The callback hears of the failure only when showToast is false; with a toast the
            // caller gets no result.
            notifyFailure(requestType, new ShareResult(ShareResult.ERROR_MISC, errorMessage), callback);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK checks the request code itself and calls uiListener for its own share results.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
    }

    @Override
    public int[] getRequestCodes() {
        // The two SDK request codes this handler's shares produce.
        return new int[]{Constants.REQUEST_QQ_SHARE, Constants.REQUEST_QZONE_SHARE};
    }

    @Override
    protected ShareResult buildResult(int status) {
        // Tencent results are built inside uiListener, so this returns null for any status.
        return null;
    }

    @Override
    public boolean isLoggedIn() {
        // True for every call; no share path here reads a session.
        return true;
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
     * A link to a QQ friend: title = image path.
     */
    public static class QQLinkParams extends Params {
        public int target;
        public String url;
        public String mediaTitle;
        public String summary;
        public boolean showToast;
        public String errorMessage;

        @Override
        protected int getRequestType() {
            // Request types 1001 to 1004 tell the four params kinds apart in every notifyFailure
            // call.
            return 1001;
        }
    }

    /**
     * A local image to a QQ friend (target 1) or to QZone (target 2): title = image path.
     */
    public static class ImageParams extends Params {
        public int target;
        public String mediaTitle;
        public String summary;
        public boolean showToast;
        public String errorMessage;

        @Override
        protected int getRequestType() {
            return 1002;
        }
    }

    /**
     * A local video to QZone: content = title.
     */
    public static class QzoneVideoParams extends Params {
        public int target;
        public String videoPath;
        public String summary;
        public boolean showToast;
        public String errorMessage;

        @Override
        protected int getRequestType() {
            return 1003;
        }
    }

    /**
     * A link to QZone with its images.
     */
    public static class QzoneLinkParams extends Params {
        public String mediaTitle;
        public String summary;
        public String url;
        public ArrayList<String> imagePaths;
        public boolean showToast;
        public String errorMessage;

        @Override
        protected int getRequestType() {
            return 1004;
        }
    }
}
