package com.renvozo.boxxcam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.renvozo.boxxcam.pull.UpdateUrls;
import com.renvozo.boxxcam.utils.PrivacyPolicyUtil;
import com.renvozo.boxxcam.utils.download.BoxDownloader;
import com.renvozo.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the jobs behind settings and the stand-in server: the stand-in's start with the
 * update/push document at the code's own update URL, settings opened from the launcher, and
 * waiting for asynchronous answers on the main looper.
 */
public final class StandInRun {

    /** The path of the code's own update URL. */
    public static final String UPDATE_PATH = Uri.parse(UpdateUrls.getUpdateUrl()).getPath();

    /**
     * Starts the stand-in serving the given update/push document, for a user who accepted the
     * privacy policy on an earlier start (so the start shows no consent dialog).
     */
    public static StandInServer serveUpdate(String json) throws Exception {
        return start().servePullConfig(UPDATE_PATH, json);
    }

    /** Starts the stand-in with no endpoint yet, for the same user. */
    public static StandInServer start() throws Exception {
        // This must run before the launch, since the start reads the consent then.
        PrivacyPolicyUtil.acceptPolicy(RuntimeEnvironment.getApplication());
        // Reset before the server starts, so this test's Application gets a downloader of its own.
        resetDownloader();
        return StandInServer.start();
    }

    /**
     * Mounts external storage laid out as on a device: the public folders (Download...) under the
     * external storage root.
     */
    public static void mountExternalStorage() throws Exception {
        Path root = Files.createTempDirectory("external-storage");
        ShadowEnvironment.setExternalStorageDirectory(root);
        // The public folders sit directly under the root, so DIRECTORY_DOWNLOADS resolves to
        // root/Download.
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens settings from the launcher with the intent the camera screen's top bar sends. */
    public static SettingActivity openSettings(Activity main) {
        // The intent is started from the launcher activity, then settings is built from the
        // recorded intent, as a device would route it.
        main.startActivity(new Intent(main, SettingActivity.class));
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms. The condition is tested after each idle and before the
        // deadline check, so a condition met in the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The downloader is a process singleton that registers its receiver with the Application it
     * first meets; each test has a new Application, so each test starts with a new downloader.
     */
    private static void resetDownloader() throws Exception {
        Field instance = BoxDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is cleared so that the next use creates a new downloader.
        instance.set(null, null);
    }
}
