/*
 * Wraps an org.json JSONObject so many threads can read and write it: each put, opt and toString
 * runs inside a synchronized block on the wrapped object. Put failures are logged through
 * TeemoLogger and swallowed, and each put returns the wrapper so calls can be chained. wrap adopts
 * an existing object, and parse builds one from text, falling back to an empty object.
 */
package com.renvozo.library.analytics.sdk.device;

import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Each put returns the wrapper for chaining; each opt returns defValue when the key is absent
     * or its value cannot be coerced to the asked type.
     */
    public interface JsonWrapper {
        JsonWrapper put(String name, double value);

        JsonWrapper put(String name, int value);

        JsonWrapper put(String name, long value);

        JsonWrapper put(String name, String value);

        JsonWrapper put(String name, JSONObject value);

        JsonWrapper put(String name, boolean value);

        JSONObject getJson();

        double opt(String name, double defValue);

        int opt(String name, int defValue);

        long opt(String name, long defValue);

        String opt(String name, String defValue);

        boolean opt(String name, boolean defValue);

        @Override
        String toString();
    }

    private static class JsonObjectWrapper implements JsonWrapper {
        /**
         * This object is also the lock, so wrappers made by wrap over the same JSONObject share
         * one monitor.
         */
        private JSONObject json;

        JsonObjectWrapper(@NonNull JSONObject jsonObject) {
            this.json = jsonObject;
        }

        @Override
        public JSONObject getJson() {
            JSONObject result;
            // Returns the live object, not a copy, so changes made through it skip the lock.
            synchronized (this.json) {
                result = this.json;
            }
            return result;
        }

        @Override
        public JsonWrapper put(String name, boolean value) {
            try {
                synchronized (this.json) {
                    this.json.put(name, value);
                }
            } catch (JSONException e) {
                // Each put logs and drops its failure, so the caller gets the wrapper back with no
                // sign that the key was not stored.
                JsonUtil.logPutFailure(name, Boolean.valueOf(value));
            }
            return this;
        }

        @Override
        public JsonWrapper put(String name, int value) {
            try {
                synchronized (this.json) {
                    this.json.put(name, value);
                }
            } catch (JSONException e) {
                JsonUtil.logPutFailure(name, Integer.valueOf(value));
            }
            return this;
        }

        @Override
        public JsonWrapper put(String name, long value) {
            try {
                synchronized (this.json) {
                    this.json.put(name, value);
                }
            } catch (JSONException e) {
                JsonUtil.logPutFailure(name, Long.valueOf(value));
            }
            return this;
        }

        @Override
        public JsonWrapper put(String name, double value) {
            try {
                synchronized (this.json) {
                    // org.json rejects NaN and infinite doubles with JSONException, which lands in
                    // the catch below.
                    this.json.put(name, value);
                }
            } catch (JSONException e) {
                JsonUtil.logPutFailure(name, Double.valueOf(value));
            }
            return this;
        }

        @Override
        public JsonWrapper put(String name, String value) {
            if (value == null) {
                // null becomes "" so the key is kept; with a null value org.json would remove the
                // mapping instead.
                value = "";
            }
            try {
                synchronized (this.json) {
                    this.json.put(name, value);
                }
            } catch (JSONException e) {
                JsonUtil.logPutFailure(name, value);
            }
            return this;
        }

        @Override
        public JsonWrapper put(String name, JSONObject value) {
            try {
                synchronized (this.json) {
                    // Unlike the String overload, a null object here removes any existing mapping
                    // for name.
                    this.json.put(name, value);
                }
            } catch (JSONException e) {
                JsonUtil.logPutFailure(name, value);
            }
            return this;
        }

        @Override
        public boolean opt(String name, boolean defValue) {
            boolean optBoolean;
            synchronized (this.json) {
                optBoolean = this.json.optBoolean(name, defValue);
            }
            return optBoolean;
        }

        @Override
        public int opt(String name, int defValue) {
            int optInt;
            synchronized (this.json) {
                optInt = this.json.optInt(name, defValue);
            }
            return optInt;
        }

        @Override
        public long opt(String name, long defValue) {
            long optLong;
            synchronized (this.json) {
                optLong = this.json.optLong(name, defValue);
            }
            return optLong;
        }

        @Override
        public double opt(String name, double defValue) {
            double optDouble;
            synchronized (this.json) {
                optDouble = this.json.optDouble(name, defValue);
            }
            return optDouble;
        }

        @Override
        public String opt(String name, String defValue) {
            String optString;
            synchronized (this.json) {
                optString = this.json.optString(name, defValue);
            }
            return optString;
        }

        @Override
        public String toString() {
            String result;
            synchronized (this.json) {
                // Serialized under the lock so a concurrent put cannot change the map during the
                // walk.
                result = this.json.toString();
            }
            return result;
        }
    }

    private static void logPutFailure(String key, Object val) {
        TeemoLogger.error("JsonUtil", "Failed put json: %s = %s ", key, val);
    }

    @NonNull
    public static JsonWrapper wrap(@NonNull JSONObject jsonObject) {
        // Each call makes a new wrapper over the given object without copying it.
        return new JsonObjectWrapper(jsonObject);
    }

    @NonNull
    public static JsonWrapper parse(@NonNull String jsonString) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            // Malformed text yields an empty object, so parse("not json") gives a wrapper whose
            // toString is "{}", never null.
            jsonObject = new JSONObject();
        }
        return wrap(jsonObject);
    }
}
