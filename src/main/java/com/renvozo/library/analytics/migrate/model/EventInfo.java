package com.renvozo.library.analytics.migrate.model;

/**
 * Only an event's id and name, kept in EventSessionEntity.events.
 */
public class EventInfo {
    //事件 ID
    public String eventId;

    //事件名称
    public String eventName;
}
