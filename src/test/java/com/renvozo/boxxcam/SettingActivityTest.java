/*
 * Exercises the settings screen opened from the launched program: the version label and update
 * dot, the watermark switch, and the rows that open other pages. It also runs the update check for
 * a newer version, the same version, no network and a failing server. Update answers come from a
 * server started through StandInRun, and waits for background work go through StandInRun.await.
 * For a newer version the test follows the whole path: the offer dialog, a DownloadManager
 * request, the completion broadcast, and the installer intent with a provider URI. It then checks
 * that the update dot and the pending check are cleared.
 */
package com.renvozo.boxxcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvozo.boxxcam.pull.UpdateHistory;
import com.renvozo.boxxcam.pull.UpdateHistoryStore;
import com.renvozo.boxxcam.utils.WatermarkUtil;
import com.renvozo.server.StandInServer;

import com.renvozo.boxxcam.callback.ActionRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * A newer version 281 with updatetype 1 and a download URL; the same-version test replaces
     * "281" with "280", and only the version field contains that text.
     */
    private static final String NEWER = "{\"updatedata\": {\"id\": 10, \"version\": 281, \"updatetype\": 1, "
            + "\"title\": \"BoxxCam 2.8.1\", \"content\": \"Faster capture\", \"url\": \"https://update.example/app/boxxcam-2.8.1.apk\"}}";

    /**
     * Read at field initialisation, so each test instance gets the application Robolectric set up
     * for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A silent update the start-up pull records lights the update dot next to the version. */
    @Test
    public void settingsShowVersionAndTheDotOfASilentUpdateRecordedAtStart() throws Exception {
        server = StandInRun.serveUpdate("{\"updatedata\": {\"id\": 9, \"version\": 300, \"updatetype\": 2}}");
        Activity main = StartProgram.launch();
        // The start-up pull records the history, so the test waits for it to appear rather than
        // reading at once.
        StandInRun.await(() -> UpdateHistoryStore.getHistory() != null);
        UpdateHistory history = UpdateHistoryStore.getHistory();
        assertEquals(300, history.version);
        assertEquals(2, history.updateType);
        // Update type 2 records the history without showing any dialog.
        assertNull(ShadowDialog.getLatestDialog());

        SettingActivity settings = StandInRun.openSettings(main);
        assertEquals("v 2.8.0", ((TextView) settings.findViewById(R.id.version_code)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_version_update_hint).getVisibility());

        // On the next start (one camera screen in the process), the top bar's "more" panel shows the red dots.
        ReflectionHelpers.setStaticField(ActionRegistry.class, "INSTANCE", new ActionRegistry());
        Activity again = StartProgram.launch();
        again.findViewById(R.id.iv_more).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_red_dot_1).getVisibility());
    }

    @Test
    public void watermarkSwitchTogglesAndPersists() throws Exception {
        SettingActivity settings = StandInRun.openSettings(StartProgram.launch());
        CompoundButton watermark = settings.findViewById(R.id.btn_switch_watermark);
        // Reads the current setting rather than assuming a default, so the check holds whichever
        // way it starts.
        boolean before = WatermarkUtil.isUseWatermark();
        assertEquals(before, watermark.isChecked());
        watermark.performClick();
        assertEquals(!before, WatermarkUtil.isUseWatermark());
        // A fresh launch and settings screen must show the flipped value, proving it was persisted
        // and not only held by the view.
        assertEquals(!before, ((CompoundButton) StandInRun.openSettings(StartProgram.launch()).findViewById(R.id.btn_switch_watermark)).isChecked());
    }

    @Test
    public void backClosesAndEachRowOpensItsPage() throws Exception {
        SettingActivity settings = StandInRun.openSettings(StartProgram.launch());
        settings.findViewById(R.id.layout_grade).performClick();
        // getNextStartedActivity removes intents in start order, so each click's intent is taken
        // right after the click.
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.renvozo.boxxcam"), market.getData());

        settings.findViewById(R.id.layout_service_declaration).performClick();
        // The titles are compared against literal strings, while the URLs come from string
        // resources.
        assertWebPage(shadowOf(settings).getNextStartedActivity(), "服务条款", R.string.service_terms_url);
        settings.findViewById(R.id.layout_privacy_terms).performClick();
        assertWebPage(shadowOf(settings).getNextStartedActivity(), "隐私政策", R.string.privacy_terms_url);

        settings.findViewById(R.id.layout_feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.btn_close).performClick();
        // The close button finishes the activity rather than starting another.
        assertTrue(settings.isFinishing());
    }

    /**
     * Newer version: dialog, confirm starts the download; the system's completion broadcast opens
     * the installer and clears the pending check, so the next check asks again.
     */
    @Test
    public void checkUpdateOfferedDownloadsAndInstallsTheNewerVersion() throws Exception {
        server = StandInRun.serveUpdate(NEWER);
        // External storage is mounted before launch because the downloaded file is written to the
        // public downloads directory.
        StandInRun.mountExternalStorage();
        Activity main = StartProgram.launch();
        StandInRun.await(() -> ShadowDialog.getLatestDialog() != null);
        // The start-up pull already offers the newer version; dismissing that dialog leaves
        // checkUpdateAndAwaitOffer to wait for a new one from the settings screen.
        ShadowDialog.getLatestDialog().dismiss();
        SettingActivity settings = StandInRun.openSettings(main);

        AlertDialog offer = checkUpdateAndAwaitOffer(settings);
        assertEquals("BoxxCam 2.8.1", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after confirming, the dot stays visible while the download is pending.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_version_update_hint).getVisibility());

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id;
        // The single enqueued download gives the id used by the completion broadcast below.
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        assertEquals(Uri.parse("https://update.example/app/boxxcam-2.8.1.apk"), shadowOf(shadowOf(downloads).getRequest(id)).getUri());
        settings.findViewById(R.id.layout_update).performClick();
        // A second check during the pending download answers with a toast instead of a new offer.
        assertEquals("正在更新版本，请稍候", ShadowToast.getTextOfLatestToast());

        // The download manager has written the file.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The file name is the last segment of the update URL.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "boxxcam-2.8.1.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // setPackage makes the broadcast explicit, so it reaches the app's own receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI under the app's provider authority, with external/Download in its path,
        // rather than a file URI.
        assertEquals("content://com.renvozo.boxxcam.provider/external/Download/boxxcam-2.8.1.apk", install.getData().toString());
        // The installer reads the file through the provider.
        // (left open: closing a provider's stream needs java.io opened to Robolectric)
        assertArrayEquals(Files.readAllBytes(apk.toPath()), app.getContentResolver().openInputStream(install.getData())
                .readAllBytes());
        // The installer takes packages only from an app that asks for the permission.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
        // Completion hides the update dot again.
        assertEquals(View.GONE, settings.findViewById(R.id.iv_version_update_hint).getVisibility());

        // A different dialog here shows the pending check was cleared and the server was asked
        // again.
        assertNotEquals(offer, checkUpdateAndAwaitOffer(settings));
    }

    @Test
    public void aFailedDownloadInstallsNothingAndTheUpdateCanBeTriedAgain() throws Exception {
        server = StandInRun.serveUpdate(NEWER);
        StandInRun.mountExternalStorage();
        SettingActivity settings = StandInRun.openSettings(StartProgram.launch());
        AlertDialog offer = checkUpdateAndAwaitOffer(settings);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request id 0 is assumed for the first download in this test's fresh Robolectric
        // environment; the earlier test reads the id from a query instead.
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Drains every started intent; none may be a VIEW intent, so no installer was opened.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        }
        // After the failure, a new check offers the update again.
        assertNotEquals(offer, checkUpdateAndAwaitOffer(settings));
    }

    @Test
    public void checkUpdateOnTheSameVersionSaysLatest() throws Exception {
        // Version 280 matches the installed one, shown as v 2.8.0 in the label.
        server = StandInRun.serveUpdate(NEWER.replace("281", "280"));
        SettingActivity settings = StandInRun.openSettings(StartProgram.launch());
        settings.findViewById(R.id.layout_update).performClick();
        StandInRun.await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void checkUpdateWithoutNetworkSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the check fail before any request, so a single idle is
        // enough before reading the toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SettingActivity settings = StandInRun.openSettings(StartProgram.launch());
        settings.findViewById(R.id.layout_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }

    /** The server drops the request without an answer. */
    @Test
    public void checkUpdateWhenTheServerFailsSaysUpdateFailed() throws Exception {
        // Closing the exchange without sending a response makes the request fail on the client.
        server = StandInRun.start().handle(StandInRun.UPDATE_PATH, exchange -> exchange.close());
        SettingActivity settings = StandInRun.openSettings(StartProgram.launch());
        settings.findViewById(R.id.layout_update).performClick();
        StandInRun.await(() -> "检查更新失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog checkUpdateAndAwaitOffer(SettingActivity settings) throws Exception {
        // Remembers the dialog shown before the click, so a stale dialog does not count as the
        // offer.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.layout_update).performClick();
        StandInRun.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        return offer;
    }

    /**
     * Checks that the intent targets CommonWebViewActivity and carries, as extras, the given title
     * and the URL string of the given resource.
     */
    private void assertWebPage(Intent intent, String title, int urlRes) {
        assertEquals(CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(app.getString(urlRes), intent.getStringExtra("content_url"));
    }
}
