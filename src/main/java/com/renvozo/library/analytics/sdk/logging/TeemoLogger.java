/*
 * Exposes static debug, info, warn and error calls at priorities 3 to 6. Each accepted message is
 * fanned out to a logcat sink and a file sink chained inside a single composite. A cached static
 * level, the lowest of the two sinks' levels, lets calls below every sink's threshold return
 * before formatting or dispatch. Each sink still applies its own threshold.
 */
package com.renvozo.library.analytics.sdk.logging;

import android.support.annotation.IntRange;

import com.renvozo.library.analytics.sdk.device.ChainNode;

public final class TeemoLogger {
    /**
     * Starts at 6, the minimum of the sinks' defaults 7 and 6; setLevels keeps it in step.
     */
    private static int level = 6;

    static class CompositeLogger implements Logger {
        static volatile CompositeLogger instance = new CompositeLogger();
        private ChainNode<Logger> chain;

        private CompositeLogger() {
            this.chain = ChainNode.<Logger>of(new LogcatLogger()).append(new FileLogger());
        }

        public int getLevel() {
            // Starting from 7 and taking the minimum yields the most permissive sink's level.
            int level = 7;
            ChainNode<Logger> node = this.chain;
            while (node != null) {
                level = Math.min(level, ((Logger) node.value).getLevel());
                node = node.getNext();
            }
            return level;
        }

        public void log(@IntRange(from = 3, to = 7) int priority, String tag, String message) {
            ChainNode<Logger> node = this.chain;
            while (node != null) {
                ((Logger) node.value).log(priority, tag, message);
                node = node.getNext();
            }
        }
    }

    // Levels outside 3..7 fall back to 7, which silences that output.
    public static void setLevels(int logcatLevel, int fileLevel) {
        LogcatLogger.level = (logcatLevel > 7 || logcatLevel < 3) ? 7 : logcatLevel;
        FileLogger.level = (fileLevel > 7 || fileLevel < 3) ? 7 : fileLevel;
        // Example: setLevels(4, 9) stores 4 for logcat and 7 for the file, so the cached level is
        // 4. debug then returns early, while info reaches both sinks and only logcat prints it.
        level = CompositeLogger.instance.getLevel();
    }

    public static void debug(String tag, String message) {
        if (3 >= level) {
            CompositeLogger.instance.log(3, tag, message);
        }
    }

    /**
     * The format string is applied only after the level check, so suppressed calls do no
     * formatting.
     */
    public static void debug(String tag, String format, Object... args) {
        if (3 >= level) {
            CompositeLogger.instance.log(3, tag, String.format(format, args));
        }
    }

    public static void info(String tag, String message) {
        if (4 >= level) {
            CompositeLogger.instance.log(4, tag, message);
        }
    }

    public static void info(String tag, String format, Object... args) {
        if (4 >= level) {
            CompositeLogger.instance.log(4, tag, String.format(format, args));
        }
    }

    public static void warn(String tag, String message) {
        if (5 >= level) {
            CompositeLogger.instance.log(5, tag, message);
        }
    }

    public static void warn(String tag, String format, Object... args) {
        if (5 >= level) {
            CompositeLogger.instance.log(5, tag, String.format(format, args));
        }
    }

    public static void error(String tag, String message) {
        if (6 >= level) {
            CompositeLogger.instance.log(6, tag, message);
        }
    }

    public static void error(String tag, String format, Object... args) {
        if (6 >= level) {
            CompositeLogger.instance.log(6, tag, String.format(format, args));
        }
    }
}
