/*
 * Mutable record of a wifi entry with public fields; toString prints every field except extra.
 */
package com.renvozo.library.analytics.sdk.model;

public class WifiEntity {
    public long rowId;
    public String sessionId;
    public String name;
    public long time;
    public String extra;

    @Override
    public String toString() {
        return "WifiEntity{_id=" + this.rowId + ", sessionId='" + this.sessionId + '\'' + ", name='" + this.name + '\'' + ", time=" + this.time + '}';
    }
}
