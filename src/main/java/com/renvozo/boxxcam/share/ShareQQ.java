/*
 * Shares to QQ through the share library's PlatformTencent handler, or sends a video straight to
 * the QQ app with an ACTION_SEND intent. A non-empty url always produces a link share. Without a
 * url, share sends an image share through the library, while shareDirect sends the video file to
 * the QQ app. On API 24 and up, getVideoUri turns the file into a MediaStore content URI; its
 * query is wrapped in an AspectJ join point and a MediaQueryClosure and handed to
 * MethodAspect.hookContentResolverQuery.
 */
package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.framwork.PlatformManager;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.result.ShareResult;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.app.AppUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;

public class ShareQQ extends ShareTarget {

    /**
     * Performs the actual MediaStore query. MediaQueryClosure.run calls it with the arguments
     * captured in getVideoUri.
     */
    static final Cursor queryVideoCursor(android.content.ContentResolver resolver, android.net.Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, JoinPoint e) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    // 根据video path查询对应的作品URI,为了安卓7.0适配
    public static Uri getVideoUri(String filePath) {
        Cursor cursor = null;

        try {
            android.content.ContentResolver resolver = BaseApplication.getApplication().getContentResolver();
            android.net.Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{android.provider.MediaStore.Video.Media._ID};
            String selection = android.provider.MediaStore.Video.Media.DATA + "=? ";
            String[] selectionArgs = new String[]{filePath};
            String sortOrder = null;
            // Builds the join point for this call site from the static part set up in
            // initJoinPoints, with the resolver as target and the five query arguments.
            JoinPoint e = Factory.makeJP(queryJoinPoint, null, resolver, new Object[]{uri, projection, selection, selectionArgs, sortOrder});
            // The slot order must match what MediaQueryClosure.run reads: resolver, Uri,
            // projection, selection, selection args, sort order, and then the join point.
            Object[] state = new Object[7];
            state[0] = resolver;
            state[1] = uri;
            state[2] = projection;
            state[3] = selection;
            state[4] = selectionArgs;
            state[5] = sortOrder;
            state[6] = e;
            // The cursor is whatever MethodAspect.hookContentResolverQuery returns for the closure
            // linked to its join point; a null result is handled by the check below.
            cursor = (android.database.Cursor) com.renvozo.boxxcam.aspect.MethodAspect.getInstance().hookContentResolverQuery(new com.renvozo.boxxcam.share.MediaQueryClosure(state).linkClosureAndJoinPoint(16));
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.MediaColumns._ID));
                android.net.Uri baseUri = android.net.Uri.parse("content://media/external/video/media");
                return android.net.Uri.withAppendedPath(baseUri, "" + id);
            } else {
                // With no matching row, the file path is inserted into MediaStore, and the URI
                // that insert returns for the new row is passed back; that URI can be null.
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.Video.Media.DATA, filePath);
                return BaseApplication.getApplication().getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            // The cursor is closed on every path, including both returns above and any exception
            // thrown by the query.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Static description of the ContentResolver.query call site. The static initializer fills it
     * once, before getVideoUri can run.
     */
    private static JoinPoint.StaticPart queryJoinPoint;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("QQFriendShareStrategy.java", com.renvozo.boxxcam.share.ShareQQ.class);
        // Describes a method-call to ContentResolver.query with the five query parameter types and
        // names and a Cursor return type; the parameter list must stay in step with the arguments
        // that getVideoUri passes.
        queryJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver", "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 126);
    }

    private void shareToQQ(Activity activity, ShareManager.ShareParams params, boolean friendStrategy) {
        PlatformHandler handler = PlatformManager.getHandler(activity, PlatformTencent.class);

        if (handler == null) {
            return;
        }

        handler.setListener(this);

        PlatformHandler.Params qqParams;

        // A non-empty url takes priority, so both share and shareDirect send a QQLinkParams share
        // with target 1.
        if (!TextUtils.isEmpty(params.getUrl())) {
            PlatformTencent.QQLinkParams shareParams = new PlatformTencent.QQLinkParams();

            shareParams.url = params.getUrl();

            // Falls back to the app name when the title is empty.
            shareParams.mediaTitle = (!TextUtils.isEmpty(params.getTitle()) ? params.getTitle() : activity.getString(R.string.app_name));

            // The image path is preferred, and the video path is used only when no image path is
            // set.
            shareParams.title = !TextUtils.isEmpty(params.getImagePath()) ? params.getImagePath() : params.getVideoPath();

            if (!TextUtils.isEmpty(params.getSummary())) {
                shareParams.summary = params.getSummary();
            }

            shareParams.target = 1;
            shareParams.showToast = true;
            shareParams.errorMessage = activity.getString(R.string.common_not_install_qq);

            qqParams = shareParams;

        } else {

            // With no url, shareDirect bypasses the library and sends the video to the QQ app
            // directly. A false result shows the not-installed toast, although false also comes
            // from a finishing activity or a failed startActivity.
            if (friendStrategy) {

                if (!shareVideoToApp(activity, params.getVideoPath(), "com.tencent.mobileqq")) {
                    ToastUtils.showToast(R.string.common_not_install_qq);
                }

                return;
            }

            // Otherwise share sends an ImageParams share with target 1, again preferring the image
            // path over the video path.
            PlatformTencent.ImageParams imageParams = new PlatformTencent.ImageParams();

            imageParams.title = !TextUtils.isEmpty(params.getImagePath()) ? params.getImagePath() : params.getVideoPath();

            imageParams.errorMessage = activity.getString(R.string.share_uninstalled_qq);
            imageParams.target = 1;
            imageParams.showToast = true;
            imageParams.errorMessage = activity.getString(R.string.common_not_install_qq);

            qqParams = imageParams;
        }

        handler.start(qqParams);
    }

    @Override
    public void share(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToQQ(activity, params, false);
    }

    protected boolean shareVideoToApp(Activity activity, String filePath, String appPackageName) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        if (!AppUtils.isInstalled(appPackageName)) {
            return false;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(appPackageName);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setType("video/*");

        Uri uri;
        // From API 24 the stream is the MediaStore content URI from getVideoUri, with read
        // permission granted; earlier versions use a file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = getVideoUri(filePath);
        } else {
            uri = Uri.fromFile(new File(filePath));
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Any exception from startActivity, such as ActivityNotFoundException when the package
        // cannot handle the intent, makes the method return false.
        try {
            activity.startActivity(intent);
            ShareResult result = new ShareResult();
            result.setCode(-1001);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public void shareDirect(FragmentActivity activity, ShareManager.ShareParams params) {
        shareToQQ(activity, params, true);
    }
}
