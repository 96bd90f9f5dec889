package com.renvozo.boxxcam;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.renvozo.boxxcam.utils.ChannelUtil;
import com.renvozo.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupPullTest {

    /**
     * Started in the test through StandInRun.serveUpdate and stopped after it; it stays null if
     * the test fails before starting it.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Pushes 5-8 fail the version, device, OS and channel filters; 4, 3 and 2 show on three starts, newest
     * first and each once.
     */
    @Test
    public void startUpPushShowsEachApplicableItemOnceAndItsOpenTypeActs() throws Exception {
        // The id of each push gives the title "push N" that confirmPushOfNextStart checks. Push 2
        // allows this build's channel, while push 8 allows only "store" and forbids this build's
        // channel.
        server = StandInRun.serveUpdate("{\"pushdata\": ["
                + push(2, 2, "\"url\": \"boxxcam://camera\", \"channeltype\": 1, \"channelopen\": \"store," + ChannelUtil.getChannel() + "\"")
                + "," + push(3, 3, "\"url\": \"https://update.example/app/other.apk\", \"appname\": \"com.example.other\"")
                + "," + push(4, 1, "\"url\": \"https://update.example/news.html\"")
                + "," + push(5, 1, "\"vertype\": 2, \"version\": 100")
                + "," + push(6, 1, "\"devicetype\": 1, \"device\": [\"NoSuchModel\"]")
                + "," + push(7, 1, "\"ostype\": 1, \"osversion\": \"99.0.0\"")
                + "," + push(8, 1, "\"channeltype\": 1, \"channelopen\": \"store\", \"channelforbidden\": \"" + ChannelUtil.getChannel() + "\"") + "]}");
        Application app = RuntimeEnvironment.getApplication();
        // Mounts external storage so push 3's download has an external storage root with public
        // folders to target.
        StandInRun.mountExternalStorage();
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("boxxcam://camera"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = "com.example.handler.LinkActivity";
        handler.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(deepLink, handler);

        confirmPushOfNextStart("push 4");
        // Push 4, with open type 1 and a web URL, is expected to start CommonWebViewActivity with
        // the URL in content_url and use_url_title set.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://update.example/news.html", web.getStringExtra("content_url"));
        assertTrue(web.getBooleanExtra("use_url_title", false));

        confirmPushOfNextStart("push 3");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager keeps the enqueued request. Its first row is checked by the
        // URI that push 3 asked for.
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            assertEquals(Uri.parse("https://update.example/app/other.apk"), shadowOf(shadowOf(downloads).getRequest(id)).getUri());
        }

        confirmPushOfNextStart("push 2");
        // Push 2, with open type 2, starts an activity carrying the deep link's data.
        assertEquals(deepLink.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    /**
     * Builds one push object with two buttons, Later and Open. Its content holds the literal
     * characters /n/r, and the dialog is expected to show them as a CR LF break between the two
     * lines.
     */
    private static String push(int id, int openType, String more) {
        return "{\"id\": " + id + ", \"title\": \"push " + id + "\", \"content\": \"line 1/n/rline 2\", "
                + "\"button\": [\"Later\", \"Open\"], \"open_type\": " + openType + ", " + more + "}";
    }

    /** Starts the program, waits for the push dialog, checks its title and confirms it. */
    private static void confirmPushOfNextStart(String title) throws Exception {
        // Clears the dialog of the previous start, so the await below waits for this start's own
        // dialog.
        ShadowDialog.reset();
        StartProgram.launch();
        StandInRun.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals("line 1\r\nline 2", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, such as the activity start or the download enqueue,
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
