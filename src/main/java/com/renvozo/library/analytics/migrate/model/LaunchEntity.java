/*
 * Plain holder for one launch record: its session, start and end times, duration and source.
 */
package com.renvozo.library.analytics.migrate.model;

/**
 * 数据库中 START 项
 */
public class LaunchEntity {
    public long startTime;
    public long endTime;
    public String sessionId;
    public double duration;
    public String source;

    /**
     * toString lists every field, quoting the two strings.
     */
    @Override
    public String toString() {
        return "LaunchEntity{" +
                "start_time=" + startTime +
                ", end_time=" + endTime +
                ", session_id='" + sessionId + '\'' +
                ", duration=" + duration +
                ", source='" + source + '\'' +
                '}';
    }
}
