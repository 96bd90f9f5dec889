/*
 * Groups a session's page visits under one sessionId; the list starts empty and prints through
 * each PageEntity's toString.
 */
package com.renvozo.library.analytics.migrate.model;

import java.util.ArrayList;
import java.util.List;

public class SessionPages {
    public String sessionId;
    public List<PageEntity> pages = new ArrayList<>();

    @Override
    public String toString() {
        return "{" +
                "session_id='" + sessionId + '\'' +
                ", pages=" + pages +
                '}';
    }
}
