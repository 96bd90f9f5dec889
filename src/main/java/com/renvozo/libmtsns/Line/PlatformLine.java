/*
 * Shares text, an image or both to the LINE app through an ACTION_SEND intent limited to its
 * package. doStart returns if the handler is inactive and handles only LineShareParams, whose
 * title is read as an image path. Login, execute, activity results and error codes do nothing, and
 * isLoggedIn always returns true.
 */
package com.renvozo.libmtsns.Line;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.util.ClassNameUtil;

import java.io.File;

public class PlatformLine extends PlatformHandler {

    public PlatformLine(Activity activity) {
        super(activity);
    }

    @Override
    protected ShareResult buildResult(int status) {
        // Always returns null; no result is built from a status.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void doStart(@NonNull Params params) {
        if (!isActive()) {
            return;
        }
        if (params instanceof LineShareParams) {
            startWith((LineShareParams) params);
        }
    }

    @Override
    public void reexecute() {
        super.reexecute();
    }

    @Override
    public void onErrorCode(int errorCode) {
    }

    @Override
    public void execute() {
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    protected void runOnReady(Callback callback) {
    }

    private void startWith(LineShareParams lineShareParams) {
        File file = null;
        // A title that names no existing file is dropped, which still leaves a text-only share
        // possible.
        if (!TextUtils.isEmpty(lineShareParams.title)) {
            file = new File(lineShareParams.title);
            if (!file.exists()) {
                file = null;
            }
        }
        // text alone is enough to share; a missing image is only an error without text
        if (!TextUtils.isEmpty(lineShareParams.content) || file != null) {
            // Any install state other than 1 is treated as the app being unavailable.
            int have = ClassNameUtil.getInstallState(getActivity(), "jp.naver.line.android");
            if (have != 1) {
                if (TextUtils.isEmpty(lineShareParams.errorMessage)) {
                    lineShareParams.errorMessage = getActivity().getString(R.string.share_uninstalled_line);
                }
                // With showToast set, only the toast appears and the callback is not notified.
                if (lineShareParams.showToast) {
                    Toast.makeText(getActivity(), lineShareParams.errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    notifyFailure(
                            lineShareParams.getRequestType(),
                            new ShareResult(ShareResult.ERROR_MISC, lineShareParams.errorMessage),
                            lineShareParams.callback);
                }
                return;
            }

            // Code -1001 with an empty message goes to the callback before the intent is built, so
            // it is sent even if the launch then throws.
            notifyFailure(lineShareParams.getRequestType(),
                    new ShareResult(-1001, ""),
                    lineShareParams.callback);
            try {

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage("jp.naver.line.android");
                if (file != null && file.exists()) {
                    intent.setType("image/*");
                    ClassNameUtil.attachFile(getActivity(), intent, file);
                } else {
                    intent.setType("text/plain");
                }

                if (!TextUtils.isEmpty(lineShareParams.content)) {
                    intent.putExtra(Intent.EXTRA_TEXT, lineShareParams.content);
                }

                getActivity().startActivity(intent);
            } catch (Exception e) {
                // Launch errors are only printed, because the callback already received its result
                // above.
                e.printStackTrace();
            }

        } else {
            // With neither text nor an existing image, the share fails with a parameter error.
            notifyFailure(lineShareParams.getRequestType(),
                    ShareResult.fromCode(getActivity(), ShareResult.ERROR_PARAMETER),
                    lineShareParams.callback);
        }
    }

    /**
     * Shows a toast on failure by default; request type 4001 is the value passed to notifyFailure.
     */
    public static class LineShareParams extends Params {
        public boolean showToast = true;
        public String errorMessage;

        @Override
        protected int getRequestType() {
            return 4001;
        }
    }
}
