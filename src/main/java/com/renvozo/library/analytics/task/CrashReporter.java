/*
 * Acts as the uncaught exception handler: it reports a crash, then chains to whichever default
 * handler existed when it was constructed. The report sends the process id, exception message and
 * stack trace as query parameters on a content URI built for "crash", and calls delete on it as
 * the transport. The previous handler always runs afterwards, so existing crash behaviour is kept.
 */
package com.renvozo.library.analytics.task;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Process;

import com.renvozo.library.analytics.core.provider.ActivityTaskUri;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Uncaught exception handler. Reports the crash, then passes it to the previous default handler.
 *
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Captured at construction, so it is whatever default handler was installed before this
     * instance was created.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Dump crash exception info.
     */
    public static void reportCrash(TeemoContext context, Throwable ex) {
        // The process id is sent as the "key" query parameter.
        String pid = String.valueOf(Process.myPid());
        String crashUri = ActivityTaskUri.buildUri(context.getContext(), "crash");
        String summary = null;
        String detail = null;

        if (ex != null) {
            ByteArrayOutputStream baos = null;
            try {
                summary = ex.getMessage();
                baos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(baos, true);
                ex.printStackTrace(pw);
                pw.flush();
                // The stack trace is decoded with the default charset; the PrintWriter is flushed
                // first so the buffer holds the whole trace.
                detail = new String(baos.toByteArray());
                pw.close();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            } finally {
                try {
                    baos.close();
                } catch (IOException ignore) {
                }
            }
        }

        Uri.Builder builder = Uri.parse(crashUri).buildUpon().appendQueryParameter("key", pid);
        // Both values must be present. For example, an exception with a null message sends only
        // the key, without summary or detail.
        if (summary != null && detail != null) {
            builder.appendQueryParameter("summary", summary)
                    .appendQueryParameter("detail", detail);
        }
        Uri uri = builder.build();
        try {
            ContentResolver resolver = context.getContext().getContentResolver();
            if (resolver != null) {
                // delete carries the report in the URI's query; its return value is ignored.
                resolver.delete(uri, null, null);
            } else {
                TeemoLogger.error("UncaughtExceptionHandler", "contentResolver is null, abort");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        TeemoContext context = TeemoContext.getInstance();
        // Without a context the report is skipped, but the previous handler still runs.
        if (context != null) {
            reportCrash(context, ex);
        }

        if (defaultHandler != null) {
            try {
                defaultHandler.uncaughtException(t, ex);
            } catch (Exception ignore) {
                // Exceptions from the previous handler are only printed.
                ignore.printStackTrace();
            }
        }
    }
}
