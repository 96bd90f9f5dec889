package com.renvozo.boxxcam.share;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.renvozo.boxxcam.MainActivity;
import com.renvozo.boxxcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each share target driven through ShareManager as the share sheet calls it: share() for a photo,
 * shareDirect() for a video, from the launcher activity that hosts the sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String photo;
    private String video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File photoFile = new File(camera, "BoxCam_20260101_101010.jpg");
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        photo = photoFile.getAbsolutePath();
        // the saved video, registered in the media store as the media scan does
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "BoxCam_20260101_101011.mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        Uri row = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            video = cursor.getString(0);
        }
        new File(video).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
    }

    private void share(ShareTarget target, boolean isVideo) {
        ShareManager manager = new ShareManager(activity);
        manager.setStrategy(target);
        ShareManager.ShareParams params = new ShareManager.ShareParams();
        params.setTitle(activity.getString(R.string.app_name));
        params.setSummary(activity.getString(R.string.app_name));
        if (isVideo) {
            params.setVideoPath(video);
            manager.setParams(params);
            manager.shareDirect();
        } else {
            params.setImagePath(photo);
            manager.setParams(params);
            manager.share();
        }
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Installs a platform app whose activity answers the given action (and MIME type, if any). */
    static void install(String packageName, String activityName, String action, String type, Signature signature)
            throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        if (signature != null) {
            info.signatures = new Signature[]{signature};
        }
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, activityName);
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    /** WeChat as installed from its maker: signed with the certificate the OpenSDK checks for. */
    static void installWeChat() throws Exception {
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        install("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", Intent.ACTION_SEND, "video/*",
                new Signature((String) field.get(null)));
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatFriendWithoutWeChat() {
        share(new ShareWeChat(), false);
        assertToast(R.string.install_wechat_tips);
        share(new ShareWeChat(), true);
        assertNull(nextStarted());
    }

    @Test
    public void weChatFriendPhotoGoesThroughTheOpenSdkAndVideoStraightToWeChat() throws Exception {
        installWeChat();
        share(new ShareWeChat(), false);
        Intent request = nextStarted();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        assertNotNull(request.getStringExtra("_mmessage_content"));

        share(new ShareWeChat(), true);
        Intent direct = nextStarted();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", direct.getComponent().getClassName());
        assertEquals("video/*", direct.getType());
    }
}
