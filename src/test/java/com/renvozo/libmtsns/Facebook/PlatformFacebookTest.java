/*
 * Tests PlatformFacebook against the Facebook SDK. The facebook helper writes the app id into the
 * package manager's metadata for the host package, turns off automatic app-event logging and
 * flushing, and swaps in an executor that only queues work into NETWORK. It then fetches the
 * handler from PlatformManager. Login is checked by the started activity, and the photo share by
 * its failure callback and the queued work.
 */
package com.renvozo.libmtsns.Facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.renvozo.boxxcam.MainActivity;
import com.renvozo.libmtsns.Facebook.userinfo.FacebookUserCache;
import com.renvozo.libmtsns.framwork.PlatformManager;
import com.renvozo.libmtsns.framwork.i.ImageItem;
import com.renvozo.libmtsns.framwork.i.Listener;
import com.renvozo.libmtsns.framwork.i.PlatformHandler;
import com.renvozo.libmtsns.framwork.result.ShareResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Facebook platform's login and share paths through the served Facebook SDK, up to the point
 * where the SDK goes to the network: its executor keeps the Graph requests instead of running them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformFacebookTest {

    /**
     * Static and never run: the queue only proves that work was handed to the SDK, and the share
     * test clears it before it starts so that it sees only its own tasks.
     */
    static final List<Runnable> NETWORK = new ArrayList<>();

    private Activity activity;
    private PlatformFacebook facebook;

    /** The Facebook platform of the host, with the app id the manifest would carry for the SDK. */
    public static PlatformFacebook facebook(Activity host) {
        Bundle metaData = new Bundle();
        metaData.putString(FacebookSdk.APPLICATION_ID_PROPERTY, "1234567890");
        // no app event uploads from the test
        metaData.putBoolean(FacebookSdk.AUTO_LOG_APP_EVENTS_ENABLED_PROPERTY, false);
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        // The SDK reads its app id from this package metadata, so it is written before the handler
        // is fetched.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = metaData;
        // NETWORK::add serves as the Executor, so submitted tasks are stored and never executed.
        FacebookSdk.setExecutor(NETWORK::add);
        return (PlatformFacebook) PlatformManager.getHandler(host, PlatformFacebook.class);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        facebook = facebook(activity);
    }

    @Test
    public void loginOpensTheFacebookLoginScreen() {
        // With no current token, the login-first request has to open the login screen.
        AccessToken.setCurrentAccessToken(null);
        PlatformFacebook.UserInfoRequest request = new PlatformFacebook.UserInfoRequest();
        request.loginFirst = true;
        facebook.start(request);

        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The request code the login screen is started with for a result.
        assertEquals(64206, login.requestCode);
    }

    @Test
    public void photoShareSendsTheUploadToTheGraphApi() {
        // A token with publish_actions, whose app id matches the metadata, lets the share go ahead
        // without logging in first.
        AccessToken.setCurrentAccessToken(new AccessToken("t0k3n", "1234567890", "1001",
                Collections.singletonList("publish_actions"), null, null, null, null, null));
        FacebookUserCache.saveUserName(activity, "Zhang San");
        final List<Integer> codes = new ArrayList<>();
        PlatformFacebook.SharePhotoRequest request = new PlatformFacebook.SharePhotoRequest();
        request.photos.add(new ImageItem(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));
        request.callback = new Listener() {
            @Override
            public void onFailure(PlatformHandler handler, int requestType, ShareResult result, Object... params) {
                codes.add(result.getCode());
            }
        };
        NETWORK.clear();
        facebook.start(request);
        // Idling runs what the share posts to the main thread, including the callback.
        shadowOf(activity.getMainLooper()).idle();

        // Only onFailure is overridden, so exactly one recorded code of -1001 is the whole outcome
        // the listener sees.
        assertEquals(Collections.singletonList(-1001), codes);
        // Non-empty means the upload reached the SDK's executor, where it stops short of the
        // network.
        assertTrue(!NETWORK.isEmpty());
    }
}
