package com.renvozo.library.optimus.log.sink;

/**
 * Backend that receives log messages.
 */
public interface LogSink {

    /**
     * Log error message.
     * @param tag log tag
     * @param message error message to log
     */
    void error(String tag, String message);

    /**
     * Log warning.
     * @param tag log tag
     * @param message warning message to log
     */
    void warn(String tag, String message);

    /**
     * Log info message.
     * @param tag log tag
     * @param message info to log
     */
    void info(String tag, String message);
}
