/*
 * Tests each ShareTarget through ShareManager under Robolectric, with a resumed MainActivity and a
 * real photo and video on emulated external storage. setUp writes a small JPEG into DCIM/Camera,
 * inserts a media-store video row and writes that row's file, so both paths exist before any
 * share. The share helper configures a fresh manager and runs share() or shareDirect(), then
 * drains the main looper. Tests either expect a toast because the target package is absent, or
 * install a fake package first and inspect the next started intent or start-for-result request.
 * ShadowToast keeps only the latest text, so tests with several toasts reset it between calls.
 */
package com.renvozo.boxxcam.share;

import android.Manifest;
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
import android.support.v4.content.FileProvider;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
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

    /**
     * The Robolectric application; permissions are granted and started activities are read through
     * its shadow.
     */
    private Application app;
    /**
     * Kept past setUp so the Weibo test can hand the running activity a new intent.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Absolute path of the JPEG written in setUp, passed as the image path for photo shares.
     */
    private String photo;
    /**
     * Taken from the media store's DATA column, so it is the path the store assigned rather than
     * one built here.
     */
    private String video;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh application, so state granted or installed here does not carry
        // into the next test.
        app = RuntimeEnvironment.getApplication();
        // one external storage holding DCIM and the app's files, as on a device
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // FileProvider keeps its roots per process; each test has its own storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so it is made accessible and read with a null
        // receiver; it must be cleared before this test builds any provider uri.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the camera screen asks for its permissions on start unless they are granted
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Built only after the grant so the screen's start finds the permissions; setup() drives
        // the activity through to resumed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The directory may not exist on fresh storage, so it is created before the photo is
        // written.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File photoFile = new File(camera, "BoxCam_20260101_101010.jpg");
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            // A real 64x48 JPEG at quality 90 gives the provider readable image bytes; the
            // ShareMore test compares what it reads back against this file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Stored as an absolute path because the QQ and Qzone tests expect exactly this string in
        // the outgoing intent.
        photo = photoFile.getAbsolutePath();
        // the saved video, registered in the media store as the media scan does
        ContentValues values = new ContentValues();
        // Name, relative path and MIME type are what the store uses to place and describe the row.
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "BoxCam_20260101_101011.mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The returned row uri is queried next to learn where the store put the file.
        Uri row = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            // The query targets the single row just inserted, so the first position holds its
            // path.
            cursor.moveToFirst();
            video = cursor.getString(0);
        }
        // The store only records a path; the directories and file are created here so code that
        // opens the video finds it.
        new File(video).getParentFile().mkdirs();
        // A few bytes are enough for a video file that exists and is not empty.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
    }

    /**
     * Drives one share as the share sheet would: a photo goes through share() with an image path,
     * a video through shareDirect() with a video path.
     */
    private void share(ShareTarget target, boolean isVideo) {
        // A new manager for each call, so no strategy or params carry over between the two shares
        // a test makes.
        ShareManager manager = new ShareManager(activity);
        manager.setStrategy(target);
        ShareManager.ShareParams params = new ShareManager.ShareParams();
        // Title and summary both use the app name; the Qzone video test checks the summary arrives
        // in the request.
        params.setTitle(activity.getString(R.string.app_name));
        params.setSummary(activity.getString(R.string.app_name));
        if (isVideo) {
            params.setVideoPath(video);
            // Params must be set before shareDirect() or share() reads them.
            manager.setParams(params);
            manager.shareDirect();
        } else {
            params.setImagePath(photo);
            manager.setParams(params);
            manager.share();
        }
        // Drains the main looper so posted toasts and activity starts have happened before the
        // caller asserts.
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Installs a platform app whose activity answers the given action (and MIME type, if any). */
    public static void install(String packageName, String activityName, String action, String type, Signature signature)
            throws Exception {
        // Registers a package with the shadow package manager so intent resolution and
        // installed-package checks see it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Only when a signature is given; other fake packages carry none.
        if (signature != null) {
            info.signatures = new Signature[]{signature};
        }
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, activityName);
        // The activity is registered by component so the intent filter below can attach to it.
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents only resolve to filters that include the DEFAULT category, so
        // every filter gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With a null type the filter matches intents that carry no MIME type, as the Weibo
        // actions do.
        if (type != null) {
            filter.addDataType(type);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    /** WeChat as installed from its maker: signed with the certificate the OpenSDK checks for. */
    public static void installWeChat() throws Exception {
        // The expected certificate is read from the SDK's own static field, so the fake package
        // passes the SDK's signature check without the value appearing in the test.
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        install("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", Intent.ACTION_SEND, "video/*",
                new Signature((String) field.get(null)));
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A MAIN/LAUNCHER activity makes a launch intent for the package resolve; the Moments
        // video test expects it to be the one started.
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
    }

    /**
     * Pops the oldest activity start recorded on the app; returns null when none is queued.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Compares against the latest toast only, which is why tests reset ShadowToast between shares.
     */
    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatFriendWithoutWeChat() {
        share(new ShareWeChat(), false);
        // Without the package, a photo share is expected to show the install tip.
        assertToast(R.string.install_wechat_tips);
        share(new ShareWeChat(), true);
        // A video share without the package is expected to start nothing; its toast is not
        // checked.
        assertNull(nextStarted());
    }

    @Test
    public void weChatFriendPhotoGoesThroughTheOpenSdkAndVideoStraightToWeChat() throws Exception {
        installWeChat();
        share(new ShareWeChat(), false);
        Intent request = nextStarted();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // The photo goes through the SDK, so the intent carries the SDK's message content extra
        // rather than a stream.
        assertNotNull(request.getStringExtra("_mmessage_content"));

        share(new ShareWeChat(), true);
        Intent direct = nextStarted();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", direct.getComponent().getClassName());
        assertEquals("video/*", direct.getType());
        // The video is sent as the media-store uri of the row setUp inserted, not as a file path
        // or a provider uri.
        assertEquals("content://media/external/video/media/1", direct.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void momentsWithoutWeChat() {
        share(new ShareMoments(), false);
        assertToast(R.string.install_wechat_tips);
        // Cleared so the next assertion cannot pass on the toast the photo share left.
        ShadowToast.reset();
        share(new ShareMoments(), true);
        assertToast(R.string.install_wechat_tips);
    }

    @Test
    public void momentsPhotoGoesToTheTimelineAndVideoOpensWeChat() throws Exception {
        installWeChat();
        share(new ShareMoments(), false);
        Intent request = nextStarted();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // The same package receives photos from both WeChat targets; the scene extra is what this
        // test pins for the Moments photo path.
        assertEquals(1, request.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));

        share(new ShareMoments(), true);
        // A Moments video opens the package's launcher activity instead of sending the file.
        assertEquals("com.tencent.mm.ui.LauncherUI", nextStarted().getComponent().getClassName());
    }

    @Test
    public void qqAndQzoneWithoutQq() {
        // All four shares, photo and video for both ShareQQ and ShareQzone, are expected to give
        // the same QQ install tip.
        share(new ShareQQ(), false);
        assertToast(R.string.common_not_install_qq);
        ShadowToast.reset();
        share(new ShareQQ(), true);
        assertToast(R.string.common_not_install_qq);
        ShadowToast.reset();
        share(new ShareQzone(), false);
        assertToast(R.string.common_not_install_qq);
        ShadowToast.reset();
        share(new ShareQzone(), true);
        assertToast(R.string.common_not_install_qq);
    }

    private static void installQq() throws Exception {
        // The QQ fake carries no signature; its activity answers a video send.
        install("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", Intent.ACTION_SEND, "video/*", null);
        ComponentName jump = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A second filter on the same activity lets the SDK's mqqapi uris resolve to it.
        filter.addDataScheme("mqqapi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(jump, filter);
    }

    @Test
    public void qqPhotoGoesThroughTheSdkAndItsAnswerComesBackAsAMessage() throws Exception {
        installQq();
        share(new ShareQQ(), false);
        // The photo share is started for result from the hosting activity, so its answer comes
        // back through that activity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("mqqapi://share/to_fri", request.intent.getDataString());
        // The image travels as the local path string, not as a uri.
        assertEquals(photo, request.intent.getStringExtra("imageLocalUrl"));

        // QQ reports a failure to the hosting activity
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("errorCode", -1));
        // The result is delivered to the activity; draining the looper lets its handling post the
        // failure toast before the check.
        shadowOf(activity.getMainLooper()).idle();
        assertToast(R.string.share_fail);

        share(new ShareQQ(), true);
        Intent direct = nextStarted();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        // The video share is addressed to the package by name and carries the media-store uri.
        assertEquals("com.tencent.mobileqq", direct.getPackage());
        assertEquals("content://media/external/video/media/1", direct.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void qzonePublishesThePhotoAndTheVideo() throws Exception {
        installQq();
        share(new ShareQzone(), false);
        // Qzone starts both photo and video shares for result, so both are read from the
        // activity's for-result queue.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("mqqapi://qzone/publish", request.getDataString());
        // The photo path arrives as the first entry of a string list.
        assertEquals(photo, request.getStringArrayListExtra("imageUrl").get(0));

        share(new ShareQzone(), true);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The video arrives as the raw file path, with the summary from the share params.
        assertEquals(video, request.getStringExtra("videoPath"));
        assertEquals(activity.getString(R.string.app_name), request.getStringExtra("summary"));
    }

    @Test
    public void weiboWithoutWeibo() {
        share(new ShareWeibo(), false);
        // Without the package, both photo and video shares are expected to give the same Weibo
        // install tip.
        assertToast(R.string.common_not_install_weibo);
        ShadowToast.reset();
        share(new ShareWeibo(), true);
        assertToast(R.string.common_not_install_weibo);
    }

    @Test
    public void weiboSignsInFirstThenPosts() throws Exception {
        // Two activities in one package, each with its own action and no MIME type, for sign-in
        // and for posting.
        install("com.sina.weibo", "com.sina.weibo.SSOActivity", "com.sina.weibo.sdk.action.ACTION_SSO_ACTIVITY", null, null);
        install("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity",
                "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY", null, null);
        share(new ShareWeibo(), false);
        // The photo share first starts sign-in for result; the post only follows once a token
        // comes back.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo.SSOActivity", login.intent.getComponent().getClassName());

        // Weibo signs the user in
        Intent token = new Intent().putExtra("uid", "1001").putExtra("access_token", "t0k3n").putExtra("expires_in", "3600");
        // A result carrying uid, token and expiry stands for a completed sign-in; after the looper
        // drains, the post is started.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, token);
        shadowOf(activity.getMainLooper()).idle();
        Intent post = nextStarted();
        assertEquals("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY", post.getAction());
        // The post carries the photo as a path string extra.
        assertEquals(photo, post.getStringExtra("_weibo_message_image_path"));

        // Weibo answers the post with a new intent
        controller.newIntent(new Intent().putExtra("_weibo_resp_errcode", 2));
        shadowOf(activity.getMainLooper()).idle();
        assertToast(R.string.share_fail);

        share(new ShareWeibo(), true);
        post = nextStarted();
        // The video is passed as a file uri, unlike the photo's path string.
        assertEquals(Uri.fromFile(new File(video)), post.getParcelableExtra("_weibo_message_video_path"));
    }

    @Test
    public void instagramWithoutInstagram() {
        share(new ShareInstagram(), false);
        assertToast(R.string.share_uninstalled_instagram);
        ShadowToast.reset();
        share(new ShareInstagram(), true);
        assertToast(R.string.share_uninstalled_instagram);
    }

    @Test
    public void instagramGetsThePhotoAndTheVideo() throws Exception {
        install("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity",
                Intent.ACTION_SEND, "image/*", null);
        share(new ShareInstagram(), false);
        Intent sent = nextStarted();
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("image/*", sent.getType());
        // The photo is handed over as a uri from the app's FileProvider authority, not as a file
        // path.
        assertEquals("com.renvozo.boxxcam.provider", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        share(new ShareInstagram(), true);
        assertEquals("video/*", nextStarted().getType());
    }

    @Test
    public void moreOpensTheSystemChooserWithAFileProviderUri() throws Exception {
        // ShareMore needs no installed package, because it opens the system chooser.
        share(new ShareMore(), false);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which is read from its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renvozo.boxxcam.provider", uri.getAuthority());
        // The receiving app reads the photo through the provider.
        // (left open: closing a provider's stream needs java.io opened to Robolectric)
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()),
                activity.getContentResolver().openInputStream(uri).readAllBytes());

        share(new ShareMore(), true);
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
    }
}
