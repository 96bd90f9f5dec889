/*
 * Shares a video by sending an ACTION_SEND intent straight to an activity in the target package.
 * shareToWeChat collects matching activities, prefers the ShareImgUI class and otherwise uses the
 * first match. The video is attached as a file URI before API 24, and from API 24 as a MediaStore
 * content URI that findVideoUri finds or inserts. The MediaStore lookup is handed to MethodAspect
 * as a ShareWeChatQueryClosure, whose run performs the real query through queryVideoCursor.
 */
package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareWeChat extends WeixinShareStrategy {

    @Override
    public void share(FragmentActivity activity, final ShareManager.ShareParams params) {
        // Passes false as the flag, where ShareMoments passes true.
        shareToWeixin(activity, params, false);
    }

    @Override
    public void shareDirect(FragmentActivity activity, final ShareManager.ShareParams params) {
        shareToWeChat(activity, params);
    }

    private static Uri findVideoUri(String path) {
        ContentResolver contentResolver = BaseApplication.getApplication()
                .getContentResolver();
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[1];
        projection[0] = "_id";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = path;
        // The join point and closureState describe the same call; the array order (resolver, uri,
        // projection, selection, args, sort order, join point) must match the indices
        // ShareWeChatQueryClosure.run reads.
        JoinPoint joinPoint = Factory.makeJP(queryStaticPart, null, contentResolver,
                new Object[]{videoUri, projection, "_data=? ", selectionArgs, null});
        Object[] closureState = {contentResolver, videoUri, projection, "_data=? ", selectionArgs, null,
                joinPoint};
        // the query goes through the aspect's around advice
        Cursor cursor = (Cursor) MethodAspect.getInstance()
                .hookContentResolverQuery(new ShareWeChatQueryClosure(closureState).linkClosureAndJoinPoint(16));
        int id = 0;
        // The cursor is closed on both the match and the no-match path before returning.
        if (cursor != null && cursor.moveToFirst()) {
            int idColumnIndex = cursor
                    .getColumnIndex(MediaStore.Video.Media._ID);
            id = cursor.getInt(idColumnIndex);
            Uri mediaUri = Uri.parse("content://media/external/video/media");
            cursor.close();
            return Uri.withAppendedPath(mediaUri, "" + id);
        }
        if (cursor != null) {
            cursor.close();
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Video.Media.DATA, path);
        return contentResolver.insert(videoUri, cv);
    }

    private void shareToWeChat(Activity activity, ShareManager.ShareParams params) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            Intent wechatShareIntent = new Intent(Intent.ACTION_SEND);
            // Limiting the intent to the package makes queryIntentActivities return only that
            // package's activities that accept a video send.
            wechatShareIntent.setType("video/*");

            wechatShareIntent.setPackage("com.tencent.mm");
            List<ResolveInfo> resInfo = BaseApplication.getApplication().getPackageManager()
                    .queryIntentActivities(wechatShareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // With no matching activity the method returns without any message to the user.
            if (resInfo == null || resInfo.isEmpty()) {
                return;
            }

            String mainActivityName = null;

            List<String> activityNames = new ArrayList<String>();
            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo info = resInfo.get(i);
                if (info != null && info.activityInfo != null && info.activityInfo.name != null) {
                    if (info.activityInfo.name.contains("com.tencent.mm")) {
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = findVideoUri(params.getVideoPath());
                        } else {
                            uri = Uri.fromFile(new File(params.getVideoPath()));
                        }
                        wechatShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        wechatShareIntent.putExtra(Intent.EXTRA_TEXT, params.getSummary());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wechatShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        activityNames.add(info.activityInfo.name);
                        // Stops at the preferred activity; earlier matches stay in activityNames
                        // but are not used.
                        if ("com.tencent.mm.ui.tools.ShareImgUI".equalsIgnoreCase(info.activityInfo.name)) {
                            mainActivityName = info.activityInfo.name;
                            break;
                        }
                    }
                }
            }

            if (activityNames.isEmpty()) {
                return;
            }

            if (mainActivityName != null) {
                wechatShareIntent.setClassName("com.tencent.mm", mainActivityName);
            } else {
                wechatShareIntent.setClassName("com.tencent.mm", activityNames.get(0));
            }

            // Any exception while building or starting the intent is printed and swallowed, so the
            // caller gets no failure signal.
            activity.startActivity(wechatShareIntent);
        } catch (Exception e) {
            Debug.printStackTrace(e);
        }
    }

    /**
     * The plain ContentResolver query; ShareWeChatQueryClosure.run calls it with the unpacked
     * state.
     */
    static final Cursor queryVideoCursor(ContentResolver contentResolver, Uri uri,
                                         String[] projection, String selection, String[] selectionArgs, String sortOrder,
                                         JoinPoint joinPoint) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Static description of the query call site, built once in the static initializer before
     * findVideoUri can use it.
     */
    private static /* synthetic */ JoinPoint.StaticPart queryStaticPart = null;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("WechatFriendShareStrategy.java", ShareWeChat.class);
        queryStaticPart = factory.makeSJP("method-call",
                factory.makeMethodSig("11", "query", "android.content.ContentResolver", "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 99);
    }
}
