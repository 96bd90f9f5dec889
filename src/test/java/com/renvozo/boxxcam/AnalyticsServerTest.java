package com.renvozo.boxxcam;

import android.Manifest;
import android.content.Context;

import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.server.StandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The analytics jobs that talk to the SDK's servers, run against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsServerTest {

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
    }

    @Test
    public void eventsAreUploadedWhenTheProgramGoesToTheBackgroundAndThenDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = StandInServer.start().serveAnalyticsUpload("/plain", privateKey(),
                context.getString(R.string.teemo_rsa_key));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Teemo.recordEventWithParams("shutter_click", new IntentSpec.Rule("mode", "photo"));
        assertEquals(1, AnalyticsJobsTest.waitForEvents("shutter_click", 1).size());

        controller.pause().stop();

        Map<String, Object> uploaded = waitForUpload("shutter_click");
        assertEquals("photo", ((Map<?, ?>) uploaded.get("params")).get("mode"));
        assertEquals(1L, uploaded.get("event_type"));
        assertTrue(waitUntilGone("shutter_click"));
    }

    @Test
    public void eventsStayWhenTheServerFailsTheUpload() throws Exception {
        final AtomicInteger posts = new AtomicInteger();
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
        int before = posts.get();

        controller.pause().stop();

        for (int i = 0; i < 200 && posts.get() == before; i++) {
            Thread.sleep(50);
        }
        assertTrue(posts.get() > before);
        assertEquals(1, AnalyticsJobsTest.countEvents("album_open"));
    }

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
            String pem = new String(readAll(in), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
