/*
 * Plain holder for one event within a session, with label, start and end times, duration, row id
 * and a list of event id and name pairs.
 */
package com.renvozo.library.analytics.migrate.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件，包括结束时间
 */
public class EventSessionEntity {
    public String sessionId;
    public String eventId;
    public String label;
    public long startTime;
    public long endTime;
    public double duration;
    public long rowId;
    public List<EventInfo> events = new ArrayList<>();

    /**
     * toString leaves out label, rowId and the events list.
     */
    @Override
    public String toString() {
        return '{' +
                "session_id='" + sessionId + '\'' +
                ", event_id='" + eventId + '\'' +
                ", start_time=" + startTime +
                ", end_time=" + endTime +
                ", duration=" + duration +
                '}';
    }

}
