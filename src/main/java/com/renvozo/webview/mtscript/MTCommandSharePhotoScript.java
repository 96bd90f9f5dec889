/*
 * Shares an image chosen by the page and optionally copies it to the album. For types other than
 * 2, the given path is shared straight away. For type 2, the instance shows loading, stores itself
 * in the static pendingInstance and posts postImageData to the page. saveShareImage, given Base64
 * data, writes a temporary JPEG and shares it as TYPE_FILE through that pending instance. Because
 * pendingInstance is a single static, a newer type-2 request replaces an older one.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.webview.callback.WebViewBridge;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebFileUtils;
import com.renvozo.webview.utils.WebUtils;

public class MTCommandSharePhotoScript extends MTCommandScript {

    public static final String NAME = "MTJs:saveShareImage";
    public static final String MT_SCRIPT = "sharePhoto";
    public static final int TYPE_HTTP = 1;
    public static final int TYPE_FILE = 3;
    private String title;
    private boolean saveToAlbum;
    private static final Object lock = new Object();
    /**
     * Written by handleShareRequest; read and cleared by saveShareImage and release.
     */
    private static MTCommandSharePhotoScript pendingInstance;
    private boolean loadingShown = false;
    public MTCommandSharePhotoScript() {
        super(null, null, null);
    }

    public MTCommandSharePhotoScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    /**
     * Clears the pending instance without hiding any loading it showed.
     */
    public static void release() {
        pendingInstance = null;
    }

    public static void saveShareImage(final String imgBase64Data) {
        if (!TextUtils.isEmpty(imgBase64Data)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The lock makes each background save read and clear pendingInstance one call
                    // at a time.
                    synchronized (lock) {
                        boolean shared = false;
                        try {
                            byte[] data = Base64.decode(imgBase64Data, Base64.NO_WRAP);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (BitmapUtils.isBitmapValid(bitmap)) {
                                String path = WebFileUtils.createTempImagePath();
                                BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
                                WebUtils.scanMediaFile(path);
                                // With no pending instance, the file is still written and scanned
                                // but not shared.
                                if (pendingInstance != null) {
                                    pendingInstance.shareImage(path, TYPE_FILE);
                                    shared = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on invalid Base64, on an invalid bitmap, on any exception and
                            // when nothing was pending. Loading is closed whenever sharing did not
                            // start, and the instance is dropped so a later call cannot reuse it.
                            if (!shared && pendingInstance != null) {
                                pendingInstance.hideLoading();
                            }
                            pendingInstance = null;
                        }
                    }
                }
            }, "CommonWebView-MTCommandSharePhotoScript-saveShareImage").start();
        } else {
            // Empty data leaves nothing to share, so the pending instance's loading is closed and
            // the instance is dropped.
            if (pendingInstance != null) {
                pendingInstance.hideLoading();
            }
            pendingInstance = null;
        }
    }

    @Override
    public boolean execute() {
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            public void onModelReady(Model model) {
                handleShareRequest(model);
            }
        });
        return true;
    }

    protected void handleShareRequest(Model model) {
        title = model.title;
        saveToAlbum = model.saveAlbum;
        // Reset on each request so that hideLoading and shareImage close only a loading indicator
        // this request opened.
        loadingShown = false;
        String path = model.image;
        int type = model.type;
        // Type 2 waits for the page to supply the image data. Loading is shown only when a
        // listener exists.
        if (type == 2) {
            if (commandListener != null) {
                loadingShown = true;
                commandListener.setLoadingShown(getActivity(), true);
            }
            pendingInstance = this;
            doJsPostMessage("javascript:window.postImageData()");
            return;
        }
        // For example, type 1 is a remote URL and type 3 is a local file; any other type is passed
        // through unchanged.
        shareImage(path, type);
    }

    private void hideLoading() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (commandListener != null && loadingShown) {
                    commandListener.setLoadingShown(getActivity(), false);
                }
            }
        });
    }

    private void shareImage(final String path, final int type) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (commandListener != null) {
                    // Loading is closed before the share UI opens.
                    if (loadingShown) {
                        commandListener.setLoadingShown(getActivity(), false);
                    }
                    WebUtils.logInfo("MTScript", "onWebViewSharePhoto [title]" + title + " [img]" + path + " [type]" + type);
                    Activity activity = getActivity();
                    if (activity != null) {
                        commandListener.sharePhoto(activity, title, path, type, new WebViewBridge.BridgeResultCallback() {
                        });
                    }
                }
                // Saving to the album happens even when there is no listener or the Activity is
                // gone.
                if (saveToAlbum) {
                    saveImageToAlbum(path, type);
                }
            }
        });
    }

    protected void saveImageToAlbum(final String path, final int type) {
        WebUtils.logInfo("MTScript", "saveImageAlbum type:" + type);
        // Type 1 is handed to DownloadHelper. Every other type is treated as a local path, copied
        // to a new album path on a background thread and then scanned.
        if (type == TYPE_HTTP) {
            DownloadHelper.downloadImage(path);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String targetPath = WebFileUtils.generateImagePath();
                        FileUtils.copyFile(path, targetPath);
                        WebUtils.scanMediaFile(targetPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "CommonWebView-MTCommandSharePhotoScript-saveImageAlbum").start();
        }
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    /**
     * type follows the values used above: 1 for HTTP, 2 to fetch Base64 data from the page, and 3
     * for a local file.
     */
    public static class Model implements UnProguard {
        public String image;
        public int type;
        public String title;
        public boolean saveAlbum;
    }
}
