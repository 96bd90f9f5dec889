/*
 * Starts a WeChat image share from the launcher activity, then builds the response intent the way
 * WeChat's OpenSDK would send it, through a context that reports WeChat's package and captures the
 * intent. It then starts WXEntryActivity with that intent and checks the toast and the finish.
 */
package com.renvozo.boxxcam.wxapi;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.renvozo.boxxcam.MainActivity;
import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.share.ShareManager;
import com.renvozo.boxxcam.share.ShareManagerTest;
import com.renvozo.boxxcam.share.ShareWeChat;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * WeChat answers a friend share with a failure: the entry activity hands the response to the
     * waiting share, whose target shows the failure message, and closes.
     */
    @Test
    public void receivesWeChatsResponse() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ShareManagerTest.installWeChat();
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // share() has to run before the response is built, so that a share is waiting when the
        // entry activity starts.
        ShareManager manager = new ShareManager(host);
        manager.setStrategy(new ShareWeChat());
        ShareManager.ShareParams params = new ShareManager.ShareParams();
        params.setImagePath(photo.getAbsolutePath());
        manager.setParams(params);
        manager.share();

        // WeChat's side: its OpenSDK sends the response to <package>.wxapi.WXEntryActivity
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // ERR_SENT_FAILED is what leads to the share_fail toast asserted at the end.
        resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        Bundle bundle = new Bundle();
        // The response travels as a Bundle inside the message arguments, just as the OpenSDK packs
        // it.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        args.launchMode = 1;
        final Intent[] sent = new Intent[1];
        // The wrapper stands in for WeChat: getPackageName gives the sender package the SDK puts
        // into the intent, and startActivity keeps the intent, with a token extra added, instead
        // of launching anything.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }

            @Override
            public void startActivity(Intent intent) {
                sent[0] = intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
            }
        }, args);
        // Checks that the built intent names the entry activity under test before it is used.
        assertEquals(WXEntryActivity.class.getName(), sent[0].getComponent().getClassName());

        // setup() runs onCreate, where the entry activity handles the incoming intent.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, sent[0]).setup().get();
        // The result is posted to the main looper, so the toast only appears after idling.
        shadowOf(host.getMainLooper()).idle();

        assertEquals(host.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }
}
