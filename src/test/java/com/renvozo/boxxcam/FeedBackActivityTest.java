/*
 * Tests FeedBackActivity against a local HTTP server started through StandInRun, opening the
 * screen from settings as a user would. Each test fills the content and contact fields, clicks
 * send, and waits until a toast appears or the server has recorded the forms. The checks cover the
 * form fields, a retry after a 408 reply, and the failure toast shown when no server is running.
 */
package com.renvozo.boxxcam;

import android.net.Uri;
import android.widget.EditText;

import com.renvozo.boxxcam.bean.FeedbackParam;
import com.renvozo.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    /**
     * Only the path of FEED_BACK_URL is used, so the local server's handler listens where the
     * activity posts.
     */
    private static final String PATH = Uri.parse(FeedbackParam.FEED_BACK_URL).getPath();

    /** The stand-in accepts a form only when its secret matches the token, so both are as the code computes. */
    @Test
    public void messagesWithAndWithoutContactReachTheServerWithEveryField() throws Exception {
        StandInServer server = StandInRun.start().serveFeedback(PATH);
        try {
            FeedBackActivity page = openFeedback();
            send(page, "The grid is too faint", "me@example.com");
            StandInRun.await(() -> "反馈已发送，谢谢！".equals(ShadowToast.getTextOfLatestToast()));
            send(page, "Please add a timer", "");
            // Waits until both sends have reached the server before reading the recorded forms.
            StandInRun.await(() -> server.feedbackForms().size() == 2);

            Map<String, String> first = server.feedbackForms().get(0);
            // The form has exactly these thirteen fields; one more or one fewer fails the test.
            assertEquals(new HashSet<>(Arrays.asList("token", "equipment", "device", "timestamp", "content",
                    "osversion", "version", "secret", "contact", "lang", "softid", "istest", "channel")), first.keySet());
            assertEquals("The grid is too faint", first.get("content"));
            assertEquals("me@example.com", first.get("contact"));
            assertEquals("12", first.get("softid"));
            assertEquals("0", first.get("istest"));
            assertEquals("2.8.0", first.get("version"));
            // The token is 32 lowercase hex characters.
            assertTrue(first.get("token").matches("[0-9a-f]{32}"));
            Map<String, String> second = server.feedbackForms().get(1);
            // An empty contact is still sent as a field with an empty value.
            assertEquals("", second.get("contact"));
            // Each send computes a new token, so the two forms differ.
            assertTrue(!first.get("token").equals(second.get("token")));
        } finally {
            server.stop();
        }
    }

    /** A server that timed out waiting (408) gets the form again, whole, and the send succeeds. */
    @Test
    public void aFormRetriedAfterA408IsSentWhole() throws Exception {
        final List<String> bodies = new CopyOnWriteArrayList<>();
        // The first request gets 408 and any later one gets 200; every body is recorded as it
        // arrives.
        StandInServer server = StandInRun.start().handle(PATH, exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            StandInServer.respond(exchange, bodies.size() == 1 ? 408 : 200, "application/json", "{\"code\":0}");
        });
        try {
            send(openFeedback(), "The grid is too faint", "");
            StandInRun.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("反馈已发送，谢谢！", ShadowToast.getTextOfLatestToast());
            // The retried body matches the first byte for byte.
            assertEquals(bodies.get(0), bodies.get(1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverDownShowsTheFailureToast() throws Exception {
        // No server is started here, so the post cannot connect.
        FeedBackActivity page = openFeedback();
        send(page, "Hello", "");
        StandInRun.await(() -> "发送失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Launcher, settings, then the feedback row. */
    private static FeedBackActivity openFeedback() throws Exception {
        SettingActivity settings = StandInRun.openSettings(StartProgram.launch());
        settings.findViewById(R.id.layout_feedback).performClick();
        // Launched with the Intent settings started, so the extras are the ones settings puts.
        return Robolectric.buildActivity(FeedBackActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static void send(FeedBackActivity page, String content, String contact) {
        ((EditText) page.findViewById(R.id.et_feedback_content)).setText(content);
        ((EditText) page.findViewById(R.id.et_feedback_contact)).setText(contact);
        page.findViewById(R.id.btn_feedback_send).performClick();
    }
}
