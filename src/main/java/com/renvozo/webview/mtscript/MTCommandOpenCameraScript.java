/*
 * Takes a photo for the page in two steps that share static fields. openCamera records the
 * requested size and handler code, picks a new output path and starts the camera with request code
 * 680. It skips this when commandListener reports the request as supported or storage is
 * unavailable. The host activity then calls onActivityResult, which runs postImage on a worker
 * thread. postImage, which the album command also uses, shrinks the image to fit the requested box
 * and loads the reply script on the UI thread.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.library.util.storage.StorageUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebFileUtils;
import com.renvozo.webview.utils.WebUtils;

import java.io.File;
import java.util.HashMap;

/**
 * <p>
 * 打开相机，拍摄一张图片。 每次打开相机都会调用此方法.
 */
public class MTCommandOpenCameraScript extends MTCommandScript {

    /**
     * Output path of the latest started capture, read back only in onActivityResult, so a newer
     * capture replaces an older one.
     */
    private static String cameraPhotoPath = null;
    private static int cameraWidth = 0;
    private static int cameraHeight = 0;
    private static String cameraHandlerCode = "0";

    public MTCommandOpenCameraScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            protected void onModelReady(Model model) {
                openCamera(model);
            }
        });
        return true;
    }

    private void openCamera(final Model model) {
        cameraHeight = model.height;
        cameraWidth = model.width;
        // Stored before any check, so a request that never opens the camera still replaces the
        // previous size and handler.
        cameraHandlerCode = getHandlerCode();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // 由外部监听拦截
        if (commandListener != null
                && commandListener.isSupported(activity, toJson(model.data))) {
            return;
        }
        // Without writable storage or enough space, nothing is posted to the page; the failure is
        // only logged.
        if (StorageUtils.isExternalStorageAvailable() && StorageUtils.hasMinimumSpaceForCache()) {
            try {
                cameraPhotoPath = WebFileUtils.generateImagePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, WebFileUtils.getFileUri(getWebView(), new File(cameraPhotoPath)));
                // The grant flags let the camera app read and write the file behind the URI from
                // getFileUri.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, 680);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            WebUtils.logError("MTScript", "无法读写存储卡, 不能启动相机");
        }
    }

    /**
     * Called by the host activity with the result of request 680: sends the photo to the page, or
     * code 110 if none was taken.
     */
    public static void onActivityResult(final CommonWebView webView, boolean taken) {
        // When no photo was taken the path is null, and postImage answers with code 110.
        final String path = taken ? cameraPhotoPath : null;
        final String handler = cameraHandlerCode;
        final int width = cameraWidth;
        final int height = cameraHeight;
        new Thread(new Runnable() {
            @Override
            public void run() {
                postImage(webView, handler, path, width, height);
            }
        }, "CommonWebView-MTCommandOpenCameraScript").start();
    }

    /**
     * Encodes the image (call off the UI thread), scaled down to fit width x height when both are
     * set, and posts it to the page as {img}; code 110 when there is no image.
     */
    static void postImage(final CommonWebView webView, String handler, String path, int width, int height) {
        // Starts as the code 110 reply and is replaced only after an existing file is processed,
        // so a missing file or an exception leaves the failure reply.
        String postMessage = MTJavaScriptFactory.buildPostCodeMessage(handler, 110);
        try {
            if (path != null && FileUtils.fileExists(path)) {
                String imagePath = path;
                Bitmap bitmap = BitmapUtils.decodeFileFull(path);
                if (width > 0 && height > 0 && BitmapUtils.isBitmapValid(bitmap)) {
                    // The scale never exceeds 1, so images are only shrunk. A 4000x3000 photo with
                    // an 800x600 box gives scale 0.2 and an 800x600 copy. A 400x300 image gives
                    // scale 1 and is re-encoded at its own size. Math.max keeps each side at least
                    // one pixel.
                    float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(),
                            (float) height / bitmap.getHeight()));
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                            Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                    imagePath = WebFileUtils.createTempImagePath();
                    BitmapUtils.saveBitmap(scaled, imagePath, Bitmap.CompressFormat.JPEG);
                }
                postMessage = MTJavaScriptFactory.buildImagePostScript(handler, imagePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String script = postMessage;
        // WebView.loadUrl must run on the UI thread, so the script is posted to the view instead
        // of running on the worker.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    public static class Model implements UnProguard{
        //H5传递的数据
        public HashMap data;
        //图片宽
        public int width;
        //图片高
        public int height;

    }
}
