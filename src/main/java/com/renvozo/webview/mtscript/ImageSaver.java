/*
 * Decodes a Base64 image string on a background thread, writes it as a JPEG at a newly generated
 * path and asks the media scanner to index it. The toast variant also shows the saved path. Both
 * public entry points feed saveBase64Image and differ only in that toast flag.
 */
package com.renvozo.webview.mtscript;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.utils.WebFileUtils;
import com.renvozo.webview.utils.WebUtils;

public class ImageSaver {

    public static final String NAME = "MTJs:saveToClient";

    public static void saveToClient(final String imgBase64Data) {
        saveBase64Image(imgBase64Data, false);
    }

    public static void saveToClientWithToast(final String imgBase64Data) {
        saveBase64Image(imgBase64Data, true);
    }

    private static void saveBase64Image(final String imgBase64Data, final boolean showToast) {
        // Null or empty input is dropped silently: no thread starts and nothing is logged.
        if (!TextUtils.isEmpty(imgBase64Data)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locking on the class object makes the decode-and-write sequences of
                    // concurrent requests run one at a time.
                    synchronized (ImageSaver.class) {
                        try {
                            // Base64.decode throws IllegalArgumentException on malformed input,
                            // and the catch below absorbs it. Bad data therefore only prints a
                            // stack trace.
                            byte[] data = Base64.decode(imgBase64Data, Base64.NO_WRAP);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            // A bitmap that fails validation produces no file, no media scan and
                            // no toast.
                            if (BitmapUtils.isBitmapValid(bitmap)) {
                                String path = WebFileUtils.generateImagePath();
                                BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
                                WebUtils.scanMediaFile(path);
                                if (showToast) {
                                    WebUtils.showToast(BaseApplication.getApplication().getString(R.string.meitu_webview_pic_save_at) + " " + path);
                                }
                            }
                            WebUtils.logDebug("MTCommandImageBase64SaveScript", "save image success");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "CommonWebView-MTCommandImageBase64SaveScript").start();
        }
    }
}
