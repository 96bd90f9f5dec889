package com.renvozo.library.analytics;

/**
 * Fixed set of levels; the private constructor prevents creating any other value. The value is
 * the lowest message priority of TeemoLogger that is written (debug 3, info 4, warn 5, error 6),
 * so lower numbers mean more verbose output.
 */
public final class LogLevel {
    public static final LogLevel VERBOSE = new LogLevel(3);
    public static final LogLevel DEBUG = new LogLevel(3);
    public static final LogLevel INFO = new LogLevel(4);
    public static final LogLevel WARN = new LogLevel(5);
    public static final LogLevel ERROR = new LogLevel(6);

    /**
     * the value of level
     */
    final int value;

    /**
     * LogLevel constructor
     *
     * @param value the level value
     */
    private LogLevel(int value) {
        this.value = value;
    }
}
