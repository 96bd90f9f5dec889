/*
 * Formats log messages and hands them to a pluggable LogSink at error, warn or info level. Each
 * level has a full form taking tag, message and Throwable, and the shorter overloads fill in the
 * default tag or a null Throwable and delegate to it. The full form replaces a null message with a
 * placeholder, appends the stack trace after a newline when a Throwable is given, and forwards the
 * text only when a sink is present.
 */
package com.renvozo.library.optimus.log;

import com.renvozo.library.optimus.log.sink.LogSink;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logger wrapper with a pluggable backend.
 */
public class Logger {

    private LogSink sink = null;
    private String tag = "Examplesoft";

    /**
     * Captures the full printStackTrace output, including causes, as one string; the 256-char
     * buffer grows as needed.
     */
    private String stackTraceOf(Throwable e) {
        StringWriter stringWriter = new StringWriter(256);
        PrintWriter printWriter = new PrintWriter(stringWriter, false);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    public void error(String tag, String message) {
        error(tag, message, null);
    }

    public void error(String tag, String message, Throwable e) {
        if (message == null) {
            message = "noMsg";
        }
        // Copying the field into a local means the null check and the call both use the same sink
        // reference.
        LogSink sink = this.sink;
        if (sink != null) {
            sink.error(tag, e != null ? message + "\n" + stackTraceOf(e) : message);
        }
    }

    public void warn(String message, Throwable e) {
        warn(tag, message, e);
    }

    public void warn(Throwable e) {
        warn(tag, e);
    }

    public void warn(String tag, String message) {
        warn(tag, message, null);
    }

    public void warn(String tag, String message, Throwable e) {
        if (message == null) {
            message = "noMsg";
        }
        LogSink sink = this.sink;
        if (sink != null) {
            sink.warn(tag, e != null ? message + "\n" + stackTraceOf(e) : message);
        }
    }

    public void info(String message, Throwable e) {
        info(tag, message, e);
    }

    public void info(String tag, String message, Throwable e) {
        if (message == null) {
            message = "noMsg";
        }
        LogSink sink = this.sink;
        if (sink != null) {
            sink.info(tag, e != null ? message + "\n" + stackTraceOf(e) : message);
        }
    }
}
