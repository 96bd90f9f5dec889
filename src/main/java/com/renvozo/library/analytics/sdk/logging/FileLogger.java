/*
 * Buffers formatted log lines in memory and appends them in batches to the context's log file. log
 * adds a timestamped line to a shared static list. When the list reaches 20 entries it is drained
 * and the batch is posted to ThreadManager. An idle handler registered in the constructor drains
 * whatever remains each time that thread's queue goes idle. Draining always happens under the
 * list's lock, and writing always happens outside it.
 */
package com.renvozo.library.analytics.sdk.logging;

import android.os.MessageQueue;
import android.support.annotation.IntRange;
import android.text.format.DateFormat;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.device.StreamUtils;
import com.renvozo.library.analytics.sdk.file.FileHelper;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class FileLogger implements Logger {
    /**
     * Lowest priority written. With the default 6, only priorities 6 and 7 pass, and of
     * TeemoLogger's methods that is error alone.
     */
    static int level = 6;

    private static final class LogBuffer {
        static final List<String> buffer = new ArrayList<>(20);
        private static Calendar calendar = Calendar.getInstance();

        static String currentTimestamp() {
            calendar.setTimeInMillis(System.currentTimeMillis());
            return DateFormat.format("yyMMdd HH:mm:ss", calendar).toString();
        }
    }

    // Flushes buffered lines whenever the worker thread becomes idle.
    private class FlushIdleHandler implements MessageQueue.IdleHandler {
        private FlushIdleHandler() {
        }

        /**
         * Returns true so the handler stays registered and runs on every idle period. The list is
         * copied and cleared under the lock, and the file write happens after the lock is
         * released.
         */
        public boolean queueIdle() {
            String[] lines = null;
            List<String> buffer = LogBuffer.buffer;
            synchronized (buffer) {
                if (buffer.size() > 0) {
                    lines = FileLogger.this.drainToArray(buffer);
                }
            }
            if (lines != null) {
                FileLogger.this.writeLines(lines);
            }
            return true;
        }
    }

    private class FlushTask implements Runnable {
        final String[] lines;

        FlushTask(String[] lines) {
            this.lines = lines;
        }

        public void run() {
            FileLogger.this.writeLines(this.lines);
        }
    }

    FileLogger() {
        ThreadManager.addIdleHandler(new FlushIdleHandler());
    }

    public int getLevel() {
        return level;
    }

    public void log(@IntRange(from = 3, to = 7) int level, String tag, String message) {
        if (level >= FileLogger.level) {
            List<String> lines = LogBuffer.buffer;
            String[] buffer = null;
            String msg = String.format("%s [%s][%s] %s", new Object[]{LogBuffer.currentTimestamp(), Integer.valueOf(level), tag, message});
            synchronized (lines) {
                lines.add(msg);
                // Example: the twentieth buffered line triggers a drain, so one FlushTask carries
                // 20 lines and the list restarts empty. Lines below the threshold wait for the
                // idle handler.
                if (lines.size() >= 20) {
                    buffer = drainToArray(lines);
                }
            }
            if (buffer != null) {
                ThreadManager.getInstance().post(new FlushTask(buffer));
            }
        }
    }

    private String[] drainToArray(List<String> lines) {
        String[] buffer = (String[]) lines.toArray(new String[lines.size()]);
        lines.clear();
        return buffer;
    }

    private void writeLines(String[] lines) {
        FileHelper logFile = TeemoContext.getInstance().getLogFile();
        // Without a log file or a writer the batch is dropped, since its lines were already
        // removed from the buffer.
        if (logFile != null) {
            PrintWriter writer = logFile.openAppendWriter();
            if (writer != null) {
                try {
                    for (String line : lines) {
                        writer.print(line);
                        writer.println();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    StreamUtils.close(writer);
                }
            }
        }
    }
}
