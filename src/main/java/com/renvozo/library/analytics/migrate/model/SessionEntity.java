/*
 * Plain holder for one session row, including app_version, network and ab_codes, the same names as
 * the columns added to t_session.
 */
package com.renvozo.library.analytics.migrate.model;

public class SessionEntity {

    public String sessionId;
    public long startTime;
    public long endTime;
    /**
     * state starts at 0 unless set, and toString prints it with every other field.
     */
    public int state = 0;
    public String appVersion;
    public String network;
    public String abCodes;

    @Override
    public String toString() {
        return "SessionEntity{" +
                "session_id='" + sessionId + '\'' +
                ", start_time=" + startTime +
                ", end_time=" + endTime +
                ", state=" + state +
                ", app_version='" + appVersion + '\'' +
                ", network='" + network + '\'' +
                ", ab_codes='" + abCodes + '\'' +
                '}';
    }

}
