/*
 * Chrome client for CommonWebView with three jobs. It shows HTML5 fullscreen content by swapping
 * the page for a custom view in the same parent. It runs file-input choosers that can also offer
 * camera capture. It reads JS prompts as bridge messages. setWebView must be called before these
 * callbacks fire, because they use the held web view. A chooser uses request code 694 with the
 * array callback or 693 with the single callback, and the host activity must pass the result to
 * onFileChooserResult.
 */
package com.renvozo.webview.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.Process;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.renvozo.webview.R;
import com.renvozo.webview.mtscript.ImageSaver;
import com.renvozo.webview.mtscript.MTCommandSharePhotoScript;
import com.renvozo.webview.utils.WebFileUtils;
import com.renvozo.webview.utils.WebUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * CommonWebChromeClient.java
 * <p/>
 * ActionBar 的显示和隐藏由项目内需求自定义
 * Fullscreen 则统一通过 {@link CommonWebView}
 * 的接口自动处理
 */
public class CommonWebChromeClient extends WebChromeClient {

    /**
     * Non-null while a fullscreen custom view is shown; onShowCustomView uses it to refuse a
     * second one.
     */
    private View customView;
    private CustomViewCallback customViewCallback;
    private CommonWebView webView;
    /**
     * Pending callbacks for request 693 (one Uri) and request 694 (Uri array); each one is set to
     * null after it receives one result.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessages;
    /**
     * File a camera app is asked to write to; it becomes the result when the chooser returns OK
     * with no data URI.
     */
    private String cameraImagePath;

    /**
     * Below API 23 there are no runtime permissions, so the answer is true. If the manifest never
     * requests CAMERA the answer is also true. If it does, the permission must be granted. Any
     * error while reading package info gives false, which leaves out the camera options.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasCameraPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        try {
            String[] requestedPermissions = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            boolean equals = false;
            if (requestedPermissions != null) {
                for (String permission : requestedPermissions) {
                    if (Manifest.permission.CAMERA.equals(permission)) {
                        equals = true;
                        break;
                    }
                }
            }
            if (equals) {
                return PackageManager.PERMISSION_GRANTED == context.checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid());
            } else {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void startFileChooser(int requestCode, String acceptType, boolean capture) {
        if (TextUtils.isEmpty(acceptType)) {
            acceptType = "image/*";
        }
        String action;
        if (acceptType.startsWith("video")) {
            action = MediaStore.ACTION_VIDEO_CAPTURE;
        } else {
            action = MediaStore.ACTION_IMAGE_CAPTURE;
        }
        Context context = webView.getContext();
        if (context instanceof Activity) {
            List<Intent> cameraIntents = null;
            if (hasCameraPermission(context)) {
                cameraIntents = new ArrayList<Intent>();
                final Intent captureIntent = new Intent(action);
                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(captureIntent, 0);
                if (resolveInfos != null && resolveInfos.size() > 0) {
                    // All camera intents share this one output path, so whichever camera app the
                    // user picks writes to the file that onFileChooserResult checks.
                    cameraImagePath = acceptType.startsWith("video") ? WebFileUtils.generateVideoPath() : WebFileUtils.generateImagePath();
                    for (ResolveInfo resolveInfo : resolveInfos) {
                        final String packageName = resolveInfo.activityInfo.packageName;
                        Intent intent = new Intent(captureIntent);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, WebFileUtils.getFileUri(webView, new File(cameraImagePath)));
                        // The camera app needs read and write grants on the output URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                        intent.setPackage(packageName);
                        cameraIntents.add(intent);
                    }
                }
            }
            Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
            // When capture is requested, the chooser wraps the capture action instead of the
            // content picker, but the camera intents are still attached.
            if (capture) {
                chooser = new Intent(action);
            }
            chooser.addCategory(Intent.CATEGORY_OPENABLE);
            chooser.setType(acceptType);
            chooser = Intent.createChooser(chooser, context.getString(R.string.meitu_webview_choose_file));
            // Camera options are added only when at least one camera app was found.
            if (cameraIntents != null && cameraIntents.size() > 0) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
            }
            ((Activity) context).startActivityForResult(chooser, requestCode);
        } else {
            // startActivityForResult needs an Activity, so with any other context the pending
            // callback is answered at once as cancelled.
            onFileChooserResult(requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Hides the status bar for the fullscreen view on API 16 and later; earlier versions get no
     * flags.
     */
    @SuppressWarnings("deprecation")
    public void setFullscreenFlags(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    public void setWebView(CommonWebView webView) {
        this.webView = webView;
    }

    /**
     * Hook for subclasses, called with true on entering fullscreen and false on leaving it; by
     * default it only logs.
     */
    protected void onFullScreenChanged(boolean in) {
        WebUtils.logInfo("CommonWebChromeClient", "onWebViewRequestFullScreen " + in);
    }

    /**
     * Reverses onShowCustomView. It removes the custom view from the web view's parent, tells the
     * WebView the view is hidden and shows the page again. It does nothing when no custom view is
     * shown.
     */
    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        customView.setVisibility(View.GONE);
        onFullScreenChanged(false);
        ViewGroup parent = (ViewGroup) webView.getParent();
        parent.removeView(customView);
        // Set to null before the callback is notified, so any nested onHideCustomView call takes
        // the early return.
        customView = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Only one custom view is allowed at a time: a second request is refused by hiding it through
     * its own callback. Otherwise the page is hidden and the view is added to the web view's
     * parent, which is cast to ViewGroup.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
        } else {
            webView.setVisibility(View.GONE);
            setFullscreenFlags(view);
            onFullScreenChanged(true);
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.addView(view);
            this.customView = view;
            this.customViewCallback = callback;
            parent.setVisibility(View.VISIBLE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        String acceptType = "image/*";
        if (fileChooserParams != null) {
            if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                acceptType = fileChooserParams.getAcceptTypes()[0];
            }
        }
        uploadMessages = filePathCallback;
        startFileChooser(694,
                acceptType, fileChooserParams != null && fileChooserParams.isCaptureEnabled());
        return true;
    }

    /**
     * Older file-input entry points use request 693 and the single-Uri callback. In the
     * three-argument form, a non-empty capture string turns on capture.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        startFileChooser(693, "image/*", false);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        uploadMessage = uploadMsg;
        startFileChooser(693, acceptType, false);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMessage = uploadMsg;
        startFileChooser(693, acceptType, !TextUtils.isEmpty(capture));
    }

    /**
     * Called by the host activity with the result of the chooser (request codes 693/694): gives
     * the page's file input the picked file, the photo taken, or nothing when cancelled.
     */
    public void onFileChooserResult(int requestCode, int resultCode, Intent data) {
        Uri result = null;
        if (resultCode == Activity.RESULT_OK) {
            // A picked file arrives as the data URI. If there is none, the camera output file is
            // used, but only if it exists on disk.
            if (data != null && data.getData() != null) {
                result = data.getData();
            } else if (cameraImagePath != null && new File(cameraImagePath).exists()) {
                result = Uri.fromFile(new File(cameraImagePath));
            }
        }
        // Null is still delivered on cancel or when there is no result, because each stored
        // callback is answered once and then dropped.
        if (requestCode == 694 && uploadMessages != null) {
            uploadMessages.onReceiveValue(result == null ? null : new Uri[]{result});
            uploadMessages = null;
        } else if (requestCode == 693 && uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    /**
     * The page calls prompt() to send bridge messages: the message names the action and
     * defaultValue carries its payload. Handled prompts are cancelled, so no dialog appears and
     * prompt() returns null to the page. Any other message gets the default handling.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (CommonWebView.isWriteLog()) {
            WebUtils.logInfo("CommonWebChromeClient", "onJsPrompt: url=" + url);
            WebUtils.logInfo("CommonWebChromeClient", "onJsPrompt: message=" + message);
            WebUtils.logInfo("CommonWebChromeClient", "onJsPrompt: defaultValue=" + defaultValue);
        }
        if (JsExecutor.isJsExecuteMessage(message)) {
            // If no executor is attached, the message is still consumed and cancelled.
            if (webView != null && webView.jsExecutor != null) {
                webView.jsExecutor.handlePromptResult(message, defaultValue);
            }
            result.cancel();
            return true;
        } else if ("MTJs:saveToClient".equals(message)) {
            ImageSaver.saveToClient(defaultValue);
            result.cancel();
            return true;
        } else if ("MTJs:saveShareImage".equals(message)) {
            MTCommandSharePhotoScript.saveShareImage(defaultValue);
            result.cancel();
            return true;
        } else {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

}
