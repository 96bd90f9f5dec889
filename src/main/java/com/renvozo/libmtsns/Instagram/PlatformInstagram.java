/*
 * Shares a local photo or video to the Instagram app by launching an ACTION_SEND intent restricted
 * to its package. doStart checks that the handler is still active and dispatches on the params
 * subtype to one of two startWith overloads; other param types do nothing. Each overload validates
 * the path, checks the app's install state, builds the intent with the file and optional text, and
 * reports problems through notifyFailure or a toast. Login, execute, activity results and error
 * codes are no-ops here, and isLoggedIn always returns true.
 */
package com.renvozo.libmtsns.Instagram;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.util.ClassNameUtil;

import java.io.File;

public class PlatformInstagram extends PlatformHandler {

    public PlatformInstagram(Activity activity) {
        super(activity);
    }

    @Override
    protected ShareResult buildResult(int status) {
        // No status is turned into a result here; this always returns null.
        return null;
    }

    @Override
    protected void doStart(@NonNull Params params) {
        if (!isActive()) {
            return;
        }
        // Params of any other type are ignored without a callback.
        if (params instanceof PhotoShareParams) {
            startWith((PhotoShareParams) params);
        } else if (params instanceof VideoShareParams) {
            startWith((VideoShareParams) params);
        }

    }

    @Override
    public void reexecute() {
        super.reexecute();
    }

    @Override
    public boolean isLoggedIn() {
        // No login state is kept for this handler, so it always reports logged in.
        return true;
    }

    @Override
    public void execute() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onErrorCode(int errorCode) {
    }

    @Override
    protected void runOnReady(Callback callback) {

    }

    /**
     * The photo's file path is taken from title, not from a separate field.
     */
    private void startWith(PhotoShareParams photoParams) {

        Log.d("MLogd", "shareInstagramProcess: 11");

        ShareResult result;
        // An empty path fails with a parameter error before the install check runs.
        if (TextUtils.isEmpty(photoParams.title)) {
            notifyFailure(
                    photoParams.getRequestType(),
                    ShareResult.fromCode(getActivity(), ShareResult.ERROR_PARAMETER),
                    photoParams.callback);
            return;
        }
        // Only install state 0 is rejected here and any other value continues, unlike the video
        // path, which rejects every state but 1.
        if (ClassNameUtil.getInstallState(getActivity(), "com.instagram.android") == 0) {
            // Falls back to the uninstalled-app string only when the caller supplied no message.
            if (TextUtils.isEmpty(photoParams.errorMessage)) {
                photoParams.errorMessage = getActivity().getString(R.string.share_uninstalled_instagram);
            }
            // With showToast set, the user sees the toast and the callback is not notified.
            if (photoParams.showToast) {
                Toast.makeText(getActivity(), photoParams.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyFailure(
                        photoParams.getRequestType(),
                        new ShareResult(ShareResult.ERROR_MISC, photoParams.errorMessage),
                        photoParams.callback);
            }
            return;
        }
        File file = new File(photoParams.title);
        if (file.exists()) {
            try {

                // ACTION_SEND with setPackage targets only the Instagram app; the file is handed
                // to attachFile with the intent, and content, when present, goes in EXTRA_TEXT.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.setPackage("com.instagram.android");
                Log.d("MLogd", "shareInstagramProcess: 22");
                ClassNameUtil.attachFile(getActivity(), intent, file);
                if (!TextUtils.isEmpty(photoParams.content)) {
                    intent.putExtra(Intent.EXTRA_TEXT, photoParams.content);
                }

                getActivity().startActivity(intent);
                // Once startActivity returns, the callback receives code -1001 with an empty
                // message through notifyFailure.
                notifyFailure(photoParams.getRequestType(),
                        new ShareResult(-1001, ""),
                        photoParams.callback);

            } catch (Exception e) {
                // A failure while building or launching the intent is handled like a missing app:
                // default message, then a toast or the callback.
                Log.d("MLogd", "shareInstagramProcess: 33  " + e.getMessage());
                e.printStackTrace();
                if (TextUtils.isEmpty(photoParams.errorMessage)) {
                    photoParams.errorMessage = getActivity().getString(R.string.share_uninstalled_instagram);
                }
                if (photoParams.showToast) {
                    Toast.makeText(getActivity(), photoParams.errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    notifyFailure(
                            photoParams.getRequestType(),
                            new ShareResult(ShareResult.ERROR_MISC, photoParams.errorMessage),
                            photoParams.callback);
                }
            }
        } else {
            // A path that names no existing file is a parameter error.
            result = ShareResult.fromCode(getActivity(), ShareResult.ERROR_PARAMETER);
            notifyFailure(photoParams.getRequestType(), result, photoParams.callback);
        }
    }

    /**
     * Unlike photos, videos carry their path in filePath.
     */
    private void startWith(VideoShareParams videoParams) {

        if (TextUtils.isEmpty(videoParams.filePath)) {
            notifyFailure(
                    videoParams.getRequestType(),
                    ShareResult.fromCode(getActivity(), ShareResult.ERROR_PARAMETER),
                    videoParams.callback);
            return;
        }
        // Any install state other than 1 counts as unavailable.
        if (ClassNameUtil.getInstallState(getActivity(), "com.instagram.android") != 1) {
            if (TextUtils.isEmpty(videoParams.errorMessage)) {
                videoParams.errorMessage = getActivity().getString(R.string.share_uninstalled_instagram);
            }
            if (videoParams.showToast) {
                Toast.makeText(getActivity(), videoParams.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyFailure(
                        videoParams.getRequestType(),
                        new ShareResult(ShareResult.ERROR_MISC, videoParams.errorMessage),
                        videoParams.callback);
            }
            return;
        }

        ShareResult result;
        File file = new File(videoParams.filePath);
        if (file.exists()) {
            try {

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.setPackage("com.instagram.android");
                ClassNameUtil.attachFile(getActivity(), intent, file);

                if (!TextUtils.isEmpty(videoParams.content)) {
                    intent.putExtra(Intent.EXTRA_TEXT, videoParams.content);
                }

                getActivity().startActivity(intent);
                // As with photos, -1001 is reported only if startActivity did not throw.
                notifyFailure(videoParams.getRequestType(),
                        new ShareResult(-1001, ""),
                        videoParams.callback);

            } catch (Exception e) {
                e.printStackTrace();
                if (TextUtils.isEmpty(videoParams.errorMessage)) {
                    videoParams.errorMessage = getActivity().getString(R.string.share_uninstalled_instagram);
                }
                if (videoParams.showToast) {
                    Toast.makeText(getActivity(), videoParams.errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    notifyFailure(
                            videoParams.getRequestType(),
                            new ShareResult(ShareResult.ERROR_MISC, videoParams.errorMessage),
                            videoParams.callback);
                }
            }
        } else {
            result = ShareResult.fromCode(getActivity(), ShareResult.ERROR_PARAMETER);
            notifyFailure(videoParams.getRequestType(), result, videoParams.callback);
        }
    }

    /**
     * Shows a toast on failure by default, and errorMessage overrides the uninstalled-app text;
     * request type 5001 is what gets passed to notifyFailure.
     */
    public static class PhotoShareParams extends Params {
        public boolean showToast = true;
        public String errorMessage;

        @Override
        protected int getRequestType() {
            return 5001;
        }
    }

    /**
     * Has the same failure options as photos, plus filePath, and reports request type 5002.
     */
    public static class VideoShareParams extends Params {
        public boolean showToast = true;
        public String filePath;
        public String errorMessage;

        @Override
        protected int getRequestType() {
            return 5002;
        }
    }
}
