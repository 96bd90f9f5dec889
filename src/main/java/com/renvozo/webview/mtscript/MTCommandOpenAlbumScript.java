/*
 * Lets the page pick an image from the system chooser in two steps that share static state.
 * openAlbum stores the requested size and handler code in static fields and, unless
 * commandListener claims the request first, starts the chooser with request code 681. The host
 * activity must then pass the result to onActivityResult. That method copies the picked content to
 * a temp file on a worker thread and hands it to MTCommandOpenCameraScript.postImage for scaling
 * and the reply.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.library.util.storage.FileUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebFileUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * <p>
 * 打开相册获取一张图片。每次打开相册都会调用此方法.
 */
public class MTCommandOpenAlbumScript extends MTCommandScript {
    /**
     * Static, so only the latest request is remembered: a second openAlbum before the result
     * arrives overwrites the size and handler of the first.
     */
    private static int albumWidth = 0;
    private static int albumHeight = 0;
    private static String albumHandlerCode = "0";

    public MTCommandOpenAlbumScript(Activity activity, CommonWebView webView, Uri uri) {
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
                openAlbum(model);
            }
        });
        return true;
    }

    private void openAlbum(final Model model) {
        albumHeight = model.height;
        albumWidth = model.width;
        // Stored before the null-activity check, so the values change even when no chooser opens.
        albumHandlerCode = getHandlerCode();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // 由外部监听拦截
        if (commandListener != null
                && commandListener.canHandle(activity, toJson(model.data))) {
            // When canHandle returns true, the chooser is skipped and nothing is posted from here.
            return;
        }
        // 打开系统选择器选取图片
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(
                Intent.createChooser(intent,
                        activity.getString(R.string.meitu_webview_choose_file)),
                681);
    }

    /**
     * Called by the host activity with the result of request 681: copies the picked image and
     * sends it to the page, or code 110 if none was picked.
     */
    public static void onActivityResult(final CommonWebView webView, final Uri picked) {
        // The static values are copied on the calling thread before the worker starts, so the
        // worker uses one fixed snapshot.
        final String handler = albumHandlerCode;
        final int width = albumWidth;
        final int height = albumHeight;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                if (picked != null) {
                    path = WebFileUtils.createTempImagePath();
                    try (InputStream in = webView.getContext().getContentResolver().openInputStream(picked);
                         OutputStream out = new FileOutputStream(path)) {
                        FileUtils.copyStream(in, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed copy clears the path, so postImage sends code 110 instead of
                        // naming a partly written file.
                        path = null;
                    }
                }
                MTCommandOpenCameraScript.postImage(webView, handler, path, width, height);
            }
        }, "CommonWebView-MTCommandOpenAlbumScript").start();
    }

    public static class Model implements UnProguard {
        //H5传递的数据
        public HashMap data;
        //图片宽
        public int width;
        //图片高
        public int height;

    }
}
