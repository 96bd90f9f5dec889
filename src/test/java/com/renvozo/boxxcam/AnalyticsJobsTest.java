/*
 * Checks that the analytics SDK records the right rows for program start, page visits, explicit
 * events, channel and global parameters, the event cleaner and uncaught exceptions. Each test
 * triggers its job through an app or SDK entry point, then reads back through waitForEvents. That
 * helper idles the main looper and polls the events content provider until rows with the wanted
 * event id appear. It keeps only the params, device_info and session_value columns, and the JSON
 * in params and device_info is parsed for the assertions.
 */
package com.renvozo.boxxcam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.renvozo.boxxcam.analytics.EventSender;
import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.collector.EventCleaner;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The analytics jobs, driven from the program's start; rows are read back from the SDK's own
 * database through its content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    @Test
    public void startingTheProgramRecordsAppStartInASession() throws Exception {
        StartProgram.launch();

        List<ContentValues> rows = waitForEvents("app_start", 1);
        assertEquals(1, rows.size());
        assertEquals("1", new JSONObject(rows.get(0).getAsString("params")).getString("first_start"));
        // The session value is checked only for its 32-character length, not for any particular
        // content.
        assertEquals(32, rows.get(0).getAsString("session_value").length());
    }

    @Test
    public void anActivityShownAndLeftRecordsItsPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() has taken the activity through create, start and resume; pausing and stopping it
        // then leaves the page, which must yield one page_start and one page_end row, both naming
        // the activity class.
        controller.pause().stop();

        JSONObject start = new JSONObject(waitForEvents("page_start", 1).get(0).getAsString("params"));
        JSONObject end = new JSONObject(waitForEvents("page_end", 1).get(0).getAsString("params"));
        assertEquals(MainActivity.class.getName(), start.getString("page_id"));
        assertEquals(MainActivity.class.getName(), end.getString("page_id"));
    }

    @Test
    public void sentEventsAreStoredWithTheirParams() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("mode", "photo");
        EventSender.sendEvent(new EventSender.Event("shutter_click", params));
        // An event with null params must still be stored as a row of its own.
        EventSender.sendEvent(new EventSender.Event("album_open", null));

        List<ContentValues> withParams = waitForEvents("shutter_click", 1);
        assertEquals(1, withParams.size());
        assertEquals("photo", new JSONObject(withParams.get(0).getAsString("params")).getString("mode"));
        assertEquals(1, waitForEvents("album_open", 1).size());
    }

    @Test
    public void channelAndGlobalParamsGoIntoTheDeviceInfoOfLaterEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Teemo.recordEvent("store_a");
        ContentValues globals = new ContentValues();
        globals.put("theme", "dark");
        // The global parameters end up in a later event's device_info as a nested JSON string
        // under app_global_params, which is why that value is parsed a second time below.
        EventStoreManager.updateGlobalParams(context, globals);
        Teemo.recordEventWithoutParams("after_channel");

        JSONObject deviceInfo = new JSONObject(waitForEvents("after_channel", 1).get(0).getAsString("device_info"));
        assertEquals("store_a", deviceInfo.getString("channel"));
        assertEquals("dark", new JSONObject(deviceInfo.getString("app_global_params")).getString("theme"));
    }

    @Test
    public void theCleanerTrimsEventsPastItsLimit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 1100 non-persistent rows with times 0 to 1099, enough that the cleaner must delete some:
        // the assertion below demands that fewer than 1000 remain.
        ContentValues[] rows = new ContentValues[1100];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("event_id", "filler");
            rows[i].put("event_type", 1);
            rows[i].put("time", i);
            rows[i].put("device_info", "{}");
            rows[i].put("event_persistent", 0);
        }
        context.getContentResolver().bulkInsert(eventsUri(context), rows);

        new EventCleaner().onEvent(null);

        List<ContentValues> logDelete = waitForEvents("log_delete", 1);
        // A limit of 2000 is above the 1100 inserted, so every remaining filler row is counted;
        // for example, if 900 remain, the log_delete row must report a cnt of 200.
        int kept = waitForEvents("filler", 2000).size();
        assertEquals(1100 - kept, Integer.parseInt(new JSONObject(logDelete.get(0).getAsString("params")).getString("cnt")));
        assertTrue(kept < 1000);
    }

    @Test
    public void anUncaughtExceptionIsStoredAsACrashRow() throws Exception {
        // A device process never has pid 0, Robolectric's default
        ShadowProcess.setPid(4321);
        // Calling the installed default handler directly records the crash without the test thread
        // actually dying.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("camera gone"));

        List<ContentValues> crashes = waitForEvents("crash_info", 1);
        assertEquals(1, crashes.size());
        assertEquals("camera gone", new JSONObject(crashes.get(0).getAsString("params")).getString("summary"));
    }

    private static Uri eventsUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".analytics.EventDbProvider/events");
    }

    /** How many events rows of one id there are now. */
    static int countEvents(String eventId) {
        // Counts at once, with no looper idling or waiting, so writes still pending are not seen;
        // the try block closes the cursor.
        Context context = RuntimeEnvironment.getApplication();
        try (Cursor cursor = context.getContentResolver().query(eventsUri(context), null, "event_id = ?",
                new String[]{eventId}, null)) {
            return cursor.getCount();
        }
    }

    /** The events rows of one id (with their session), waiting until one exists; at most limit rows. */
    static List<ContentValues> waitForEvents(String eventId, int limit) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The limit travels as a query parameter on the provider URI rather than as part of the
        // selection.
        Uri uri = eventsUri(context).buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
        List<ContentValues> rows = new ArrayList<>();
        // Up to 200 rounds with a 50 ms sleep after each empty read, roughly 10 s. The loop stops
        // at the first read that returns any row. If none ever does, an empty list comes back, and
        // callers that call get(0) then fail.
        for (int i = 0; i < 200 && rows.isEmpty(); i++) {
            // Running the main looper's queued tasks each round lets work posted to the main
            // thread write its rows before the query.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try (Cursor cursor = context.getContentResolver().query(uri, null, "event_id = ?",
                    new String[]{eventId}, null)) {
                while (cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    for (String column : new String[]{"params", "device_info", "session_value"}) {
                        row.put(column, cursor.getString(cursor.getColumnIndex(column)));
                    }
                    rows.add(row);
                }
            }
            if (rows.isEmpty()) {
                Thread.sleep(50);
            }
        }
        return rows;
    }
}
