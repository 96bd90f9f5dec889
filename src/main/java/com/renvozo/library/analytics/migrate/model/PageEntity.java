/*
 * Plain holder for one page visit in a session, with page id and start and end times; toString
 * prints all four fields.
 */
package com.renvozo.library.analytics.migrate.model;

public class PageEntity {
    public String sessionId;
    public String pageId;
    public long startTime;
    public long endTime;

    @Override
    public String toString() {
        return '{' +
                "session_id='" + sessionId + '\'' +
                ", page_id='" + pageId + '\'' +
                ", start_time=" + startTime +
                ", end_time=" + endTime +
                '}';
    }
}
