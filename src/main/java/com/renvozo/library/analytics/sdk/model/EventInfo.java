/*
 * Immutable analytics event record, assembled through the nested builder's chained setters.
 * Parameters arrive as key/value pairs through putParam, putContentValues and putParams, which
 * collect them in one lazily created JSON object. build serializes that object into the params
 * string and copies every builder field into a new EventInfo. Getters cover all fields except
 * usingTime and usingDuration, which appear only in toString.
 */
package com.renvozo.library.analytics.sdk.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.library.analytics.sdk.device.JsonUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EventInfo {
    private final String eventId;
    private final int eventType;
    private final int eventSource;
    private final long time;
    private final long duration;
    private final long usingTime;
    private final long usingDuration;
    private final String params;
    private final String deviceInfo;

    private EventInfo(String __eventId, int __eventType, int __eventSource, long __time, long __duration,
            long __usingTime,
            long __usingDuration, String __params,
            String __deviceInfo) {
        this.eventId = __eventId;
        this.eventType = __eventType;
        this.eventSource = __eventSource;
        this.time = __time;
        this.duration = __duration;
        this.usingTime = __usingTime;
        this.usingDuration = __usingDuration;
        this.params = __params;
        this.deviceInfo = __deviceInfo;
    }

    public String getEventId() {
        return this.eventId;
    }

    public int getEventType() {
        return this.eventType;
    }

    public int getEventSource() {
        return this.eventSource;
    }

    public long getTime() {
        return this.time;
    }

    public long getDuration() {
        return this.duration;
    }

    public String getParams() {
        return this.params;
    }

    public String getDeviceInfo() {
        return this.deviceInfo;
    }

    @Override
    public String toString() {
        StringBuilder _builder = new StringBuilder();
        _builder.append("EventInfo [eventId=")
                .append(this.eventId)
                .append(", eventType=")
                .append(this.eventType)
                .append(", eventSource=")
                .append(this.eventSource)
                .append(", time=")
                .append(this.time)
                .append(", duration=")
                .append(this.duration)
                .append(", usingTime=")
                .append(this.usingTime)
                .append(", usingDuration=")
                .append(this.usingDuration)
                .append(", params=")
                .append(this.params)
                .append(", deviceInfo=")
                .append(this.deviceInfo)
                .append("]");
        return _builder.toString();
    }

    /**
     * Holds mutable state and returns itself from each setter; build copies the current values, so
     * one builder can produce several records.
     */
    public static final class EventInfoBuilder {
        private String eventId;
        private int eventType;
        private int eventSource;
        private long time;
        private long duration;
        private long usingTime;
        private long usingDuration;
        private String params;
        private String deviceInfo;
        /**
         * Created on the first putParam call; stays null when no parameter is added, leaving
         * params unchanged.
         */
        private JsonUtil.JsonWrapper jsonParams;

        public EventInfo.EventInfoBuilder setEventType(int aEventType) {
            this.eventType = aEventType;
            return this;
        }

        public EventInfo.EventInfoBuilder setTime(long aTime) {
            this.time = aTime;
            return this;
        }

        public EventInfo.EventInfoBuilder putContentValues(ContentValues values) {
            // Null or empty values are ignored; each entry is kept only when both its key and its
            // string form are non-empty, so {a=1, b=null, c=""} adds only a="1".
            if ((values != null) && (values.size() != 0)) {
                Iterator localIterator = values.valueSet().iterator();
                while (localIterator.hasNext()) {
                    Map.Entry<String, Object> next = (Map.Entry<String, Object>) localIterator.next();
                    String key = next.getKey();
                    // Values are stored as their toString text, so an Integer 5 becomes "5".
                    String value = next.getValue() == null ? null : next.getValue().toString();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        putParam(key, value);
                    }
                }
            }

            return this;
        }

        public EventInfo.EventInfoBuilder setEventId(String aEventId) {
            this.eventId = aEventId;
            return this;
        }

        public EventInfo.EventInfoBuilder putParam(String key, String value) {
            if (this.jsonParams == null) {
                // Created lazily so builders without parameters allocate no JSON object.
                this.jsonParams = JsonUtil.wrap(new JSONObject());
            }
            // Values are always added as strings, whichever method supplied them.
            this.jsonParams.put(key, value);
            return this;
        }

        public EventInfo.EventInfoBuilder putParams(IntentSpec.Rule[] rules) {
            if ((rules != null) && (rules.length != 0)) {
                for (IntentSpec.Rule rule : rules) {
                    // Null rules and rules with an empty prefix or value are skipped; a kept
                    // rule's prefix becomes the key.
                    if ((rule == null) || (TextUtils.isEmpty(rule.prefix)) || (TextUtils.isEmpty(rule.value))) {
                        continue;
                    }
                    putParam(rule.prefix, rule.value);
                }
            }

            return this;
        }

        public EventInfo build() {
            // Params collected one by one are serialized only when no raw params string was set
            if ((TextUtils.isEmpty(this.params)) && (this.jsonParams != null)) {
                // The JSON string is stored in params, so after one build later putParam calls no
                // longer change params in another build from this builder.
                this.params = this.jsonParams.getJson().toString();
            }
            // The constructor is private, so this is the only way the shown code creates an
            // EventInfo.
            return new EventInfo(this.eventId, this.eventType, this.eventSource, this.time, this.duration,
                    this.usingTime, this.usingDuration, this.params, this.deviceInfo);
        }

        public EventInfo.EventInfoBuilder setEventSource(int aEventSource) {
            this.eventSource = aEventSource;
            return this;
        }

        public EventInfo.EventInfoBuilder setDuration(long aDuration) {
            this.duration = aDuration;
            return this;
        }

        public EventInfo.EventInfoBuilder setUsingTime(long aUsingTime) {
            this.usingTime = aUsingTime;
            return this;
        }

        public EventInfo.EventInfoBuilder setUsingDuration(long aUsingDuration) {
            this.usingDuration = aUsingDuration;
            return this;
        }
    }
}
