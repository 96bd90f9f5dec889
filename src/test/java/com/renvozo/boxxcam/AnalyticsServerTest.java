/*
 * Runs the SDK's server-facing jobs against a StandInServer started per test. The tests cover
 * uploads when the app goes to the background, the channel taken from a test config file, rows
 * kept after a failed upload, an up_number pulled from cloud control, the gid request and the
 * one-time upload of an older SDK database. Each test registers the endpoints it needs and drives
 * MainActivity through Robolectric. It then polls either the server's recorded requests or the
 * SDK's events table through AnalyticsJobsTest's countEvents and waitForEvents.
 */
package com.renvozo.boxxcam;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.renvozo.boxxcam.config.ApplicationConfigure;

import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.migrate.database.DatabaseHelper;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.server.StandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The analytics jobs that talk to the SDK's servers, run against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsServerTest {

    /**
     * Null until a test starts a server; stopServer skips the stop for tests that never set it.
     */
    private StandInServer server;

    @Before
    public void grantNetwork() {
        // Normal permissions: a device grants them on install
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // The test config flag is process-wide and only ever switched on; later tests must not see it.
        ReflectionHelpers.setField(ApplicationConfigure.getInstance(), "testConfig", false);
    }

    @Test
    public void eventsAreUploadedWhenTheProgramGoesToTheBackgroundAndThenDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Upload endpoint at /plain, given the private key from test resources and the app's
        // teemo_rsa_key string.
        server = StandInServer.start().serveAnalyticsUpload("/plain", privateKey(),
                context.getString(R.string.teemo_rsa_key));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Teemo.recordEventWithParams("shutter_click", new IntentSpec.Rule("mode", "photo"));
        // Waiting until the row is stored before backgrounding the activity ensures it is there to
        // be uploaded.
        assertEquals(1, AnalyticsJobsTest.waitForEvents("shutter_click", 1).size());

        controller.pause().stop();

        Map<String, Object> uploaded = waitForUpload("shutter_click");
        assertEquals("photo", ((Map<?, ?>) uploaded.get("params")).get("mode"));
        assertEquals("official", uploaded.get("channel"));
        // The record holds this number as a Long, hence 1L rather than 1.
        assertEquals(1L, uploaded.get("event_type"));
        // waitUntilGone gives up after about 5 s, so a row that is uploaded but never deleted
        // fails here.
        assertTrue(waitUntilGone("shutter_click"));
    }

    /**
     * The program started on a device that holds a test config naming another channel.
     */
    public static class TestConfigStart extends AppApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate, so the file already exists when the application's own
            // start-up runs.
            File config = new File(Environment.getExternalStorageDirectory(), "ConfigForTest_BoxxCam.xml");
            config.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(config)) {
                writer.write("<resources><string name=\"channel_id\">qa_channel</string></resources>");
            } catch (IOException e) {
                // onCreate cannot throw checked exceptions, so a failed write is rethrown
                // unchecked and start-up stops there.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    @Config(application = TestConfigStart.class)
    public void eventsCarryTheTestConfigsChannel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = StandInServer.start().serveAnalyticsUpload("/plain", privateKey(),
                context.getString(R.string.teemo_rsa_key));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Teemo.recordEventWithoutParams("ratio_pick");

        controller.pause().stop();

        assertEquals("qa_channel", waitForUpload("ratio_pick").get("channel"));
    }

    @Test
    public void eventsStayWhenTheServerFailsTheUpload() throws Exception {
        final AtomicInteger posts = new AtomicInteger();
        // Counts every request to /plain and answers 503 to each, so every upload attempt fails.
        server = StandInServer.start().handle("/plain", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                posts.incrementAndGet();
                StandInServer.respond(exchange, 503, "text/plain", "busy");
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Teemo.recordEventWithoutParams("album_open");
        assertEquals(1, AnalyticsJobsTest.waitForEvents("album_open", 1).size());
        // Snapshot taken once the row is stored, so only attempts made after backgrounding count
        // below.
        int before = posts.get();

        controller.pause().stop();

        for (int i = 0; i < 200 && posts.get() == before; i++) {
            Thread.sleep(50);
        }
        assertTrue(posts.get() > before);
        // After the failed attempt the row must still be in the table, exactly once.
        assertEquals(1, AnalyticsJobsTest.countEvents("album_open"));
    }

    @Test
    public void cloudControlUpNumberMakesTheNextEventUploadAtOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = StandInServer.start().serveAnalyticsUpload("/plain", privateKey(),
                context.getString(R.string.teemo_rsa_key)).servePullConfig("/control", "{\"up_number\": 1}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits, up to about 10 s, until the state store's upload number reads 1, showing the
        // pulled config has been applied before any event is recorded.
        for (int i = 0; i < 200 && TeemoContext.getInstance().getStateStore().getUploadNumber(20) != 1; i++) {
            Thread.sleep(50);
        }
        // The start-up app_start upload is allowed to finish and its row to be deleted before
        // filter_pick is recorded; no backgrounding follows, so only the pulled up_number can send
        // filter_pick.
        waitForUpload("app_start");
        assertTrue(waitUntilGone("app_start"));
        Thread.sleep(200);

        Teemo.recordEventWithoutParams("filter_pick");

        assertEquals(1L, waitForUpload("filter_pick").get("event_type"));
    }

    @Test
    public void theGidIsRequestedStoredAndPutInTheDeviceInfo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = StandInServer.start().serveGid("/refresh_gid", privateKey());
        Robolectric.buildActivity(MainActivity.class).setup();

        // The updater waits for an Android id, retrying after 1, 2 and 3 s of the device clock
        for (int i = 0; i < 100 && server.gids().isEmpty(); i++) {
            // Each round moves the device clock 500 ms and sleeps 50 ms of real time; 100 rounds
            // give up to 50 s of device time, well past the 6 s those retries add up to.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals(1, server.gids().size());
        // Gives the received gid time to be stored before the next event takes its device_info.
        Thread.sleep(500);
        Teemo.recordEventWithoutParams("after_gid");

        JSONObject deviceInfo = new JSONObject(AnalyticsJobsTest.waitForEvents("after_gid", 1).get(0).getAsString("device_info"));
        assertEquals(server.gids().get(0), deviceInfo.getString("gid"));
    }

    @Test
    public void oldSdkDataIsUploadedOnceAndItsDatabaseRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = StandInServer.start().serveAnalyticsUpload("/plain", privateKey(),
                context.getString(R.string.teemo_rsa_key));
        // DatabaseHelper from the SDK's migrate package opens the older database, seeded here with
        // one session and one event.
        SQLiteDatabase old = new DatabaseHelper(context).getWritableDatabase();
        old.execSQL("INSERT INTO t_session(session_id, start_time, end_time) VALUES ('s1', 1000, 2000)");
        old.execSQL("INSERT INTO t_event(session_id, event_id, start_time, end_time, duration) VALUES ('s1', 'old_click', 1100, 1100, 0)");
        old.close();

        Robolectric.buildActivity(MainActivity.class).setup();

        // Polls up to about 10 s for AnalyticsSdk.db to be deleted, which marks the migration as
        // done.
        for (int i = 0; i < 200 && context.getDatabasePath("AnalyticsSdk.db").exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(context.getDatabasePath("AnalyticsSdk.db").exists());
        // Exactly one report must arrive, carrying the seeded session s1 and event old_click, so
        // the data is sent once.
        assertEquals(1, server.oldReports().size());
        assertEquals(Collections.singletonList("s1"), server.oldReports().get(0).get("sessions"));
        assertEquals(Collections.singletonList("old_click"), server.oldReports().get(0).get("events"));
    }

    /**
     * Scans every recorded upload each round and returns the first with a matching event_id; after
     * 200 rounds of 50 ms, about 10 s, it fails with an AssertionError naming the event.
     */
    private Map<String, Object> waitForUpload(String eventId) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Map<String, Object> record : server.analyticsRecords()) {
                if (eventId.equals(record.get("event_id"))) {
                    return record;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(eventId + " not uploaded");
    }

    /**
     * True as soon as countEvents finds no row for the id; false after 100 checks 50 ms apart,
     * about 5 s.
     */
    private static boolean waitUntilGone(String eventId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (AnalyticsJobsTest.countEvents(eventId) == 0) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The private half of the SDK's key pair, kept for the stand-in server in test resources. */
    static PrivateKey privateKey() throws Exception {
        try (InputStream in = AnalyticsServerTest.class.getResourceAsStream("/analytics/teemo_private_key.pem")) {
            // Strips each five-dash marker, such as the BEGIN and END lines, then all whitespace,
            // leaving the bare Base64 body that is decoded as a PKCS#8 key.
            String pem = new String(readAll(in), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop; with a 4096-byte buffer a result
        // of 0 does not occur.
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
