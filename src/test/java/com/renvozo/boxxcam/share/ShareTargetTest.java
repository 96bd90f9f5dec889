/*
 * Checks which toast a ShareTarget shows for each failure code from the share library, using
 * ShareMore and platform handles obtained from PlatformManager against a launched MainActivity.
 */
package com.renvozo.boxxcam.share;

import android.app.Activity;

import com.renvozo.boxxcam.MainActivity;
import com.renvozo.boxxcam.R;
import com.renvozo.libmtsns.Facebook.PlatformFacebookTest;
import com.renvozo.libmtsns.Instagram.PlatformInstagram;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.framwork.PlatformManager;
import com.renvozo.libmtsns.framwork.result.ShareResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ShareTargetTest {

    /**
     * The share library's failure codes shown by every target: network, failure, and "not
     * installed" for Facebook and QQ only; other codes stay silent.
     */
    @Test
    public void failureCodesMapToMessages() {
        // A real activity supplies both the message strings and the context for the platform
        // handles.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShareTarget target = new ShareMore();
        // One QQ handle is reused so the toasts differ only by code, except where the platform
        // itself is swapped.
        PlatformTencent qq = (PlatformTencent) PlatformManager.getHandler(activity, PlatformTencent.class);

        target.onFailure(qq, 0, new ShareResult(ShareResult.ERROR_REQUEST, null));
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // The test expects code -1011 to fall under the generic share failure message.
        target.onFailure(qq, 0, new ShareResult(-1011, null));
        assertEquals(activity.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        target.onFailure(qq, 0, new ShareResult(ShareResult.ERROR_MISC, null));
        assertEquals(activity.getString(R.string.common_not_install_qq), ShadowToast.getTextOfLatestToast());
        // The same ERROR_MISC code yields a platform-specific tip: QQ's above, Facebook's here.
        target.onFailure(PlatformFacebookTest.facebook(activity), 0, new ShareResult(ShareResult.ERROR_MISC, null));
        assertEquals(activity.getString(R.string.install_facebook_tips), ShadowToast.getTextOfLatestToast());

        // Cleared so the null check below covers only the three calls that follow.
        ShadowToast.reset();
        target.onFailure(PlatformManager.getHandler(activity, PlatformInstagram.class), 0, new ShareResult(ShareResult.ERROR_MISC, null));
        target.onFailure(qq, 0, new ShareResult(-1008, null));
        target.onFailure(qq, 0, new ShareResult(ShareResult.SUCCESS, null));
        // Instagram's ERROR_MISC, code -1008 and SUCCESS each leave no toast behind.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
