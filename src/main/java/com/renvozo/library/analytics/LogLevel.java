package com.renvozo.library.analytics;

/**
 * Fixed set of levels; the private constructor prevents creating any other value. Higher numbers
 * mean more verbose output.
 */
public final class LogLevel {
    public static final LogLevel VERBOSE = new LogLevel(7);
    public static final LogLevel DEBUG = new LogLevel(6);
    public static final LogLevel INFO = new LogLevel(5);
    public static final LogLevel WARN = new LogLevel(4);
    public static final LogLevel ERROR = new LogLevel(3);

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
