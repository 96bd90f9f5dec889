/*
 * Reads queued analytics events from the local event store and packs them into binary upload
 * batches. next() first calls discard() to delete the rows of the previous batch, then queries
 * every stored event and hands the cursor to writeCursorRows. writeCursorRows fills one reused
 * EventRecord per row, serializes it with writeEventRecord through a PackWriter and
 * length-prefixes it with appendFrame. The shared eventIds list links the two steps:
 * writeCursorRows fills it and discard deletes exactly those ids, so a batch stays in the database
 * until next() or discard() is called again. The write* helpers encode optional values as a 0/1
 * flag followed by the value, or the flag alone when the value is absent.
 */
package com.renvozo.library.analytics.consumer;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.codec.wire.PackWriter;
import com.renvozo.library.analytics.sdk.codec.wire.PackerFactory;
import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.device.AppUtils;
import com.renvozo.library.analytics.sdk.device.JsonUtil;
import com.renvozo.library.analytics.sdk.device.StreamUtils;
import com.renvozo.library.analytics.sdk.device.DeviceUtil.ScreenUtil;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从数据库获取到相应的数据，并打包数据
 */
class EventDataAssembler implements DataBatch {

    private static final String TAG = "EventDataAssembler";
    /**
     * Supplies the app key, the Android context, the privacy switches checked before each
     * identifier is written, and the test/debug flags that set the log type.
     */
    private final TeemoContext sdkContext;
    /**
     * resolution, packageName, appKey and appSign are read once in the constructor and repeated in
     * the header of every packed record.
     */
    private final String resolution;
    private final String packageName;
    private final String appKey;
    private final String appSign;
    private final long createdAt;
    /**
     * Holds the _id values, as strings, of the rows packed into the latest batch. It is null until
     * the first next() call, and discard() deletes exactly these rows.
     */
    private ArrayList<String> eventIds;
    /**
     * Counts next() calls on this instance. The 17th and later calls still run discard() but
     * return null, so one assembler yields at most 16 batches.
     */
    private int buildCount = 0;

    EventDataAssembler(long time, TeemoContext sdkContext) {
        this.sdkContext = sdkContext;
        this.createdAt = time;
        this.appKey = sdkContext.getAppKey();
        Context context = sdkContext.getContext();
        this.appSign = AppUtils.getAppSignature(context);
        this.packageName = context.getPackageName();
        this.resolution = ScreenUtil.getResolution(context);

        TeemoLogger.debug(TAG, "DataAssembler with AppKey[%s] AppSign[%s] Package[%s] Resolution[%s] OSType[%s] SDKType[%s]",
                appKey, appSign, packageName, resolution, "Android", "Android");
    }

    /**
     * 将游标中的每一行打包写入输出流，每行前带两字节长度
     *
     * @return 写入的条数
     */
    private byte writeCursorRows(Cursor cursor, ByteArrayOutputStream bos) {
        // The count is a byte and the loop stops at 127, so it fits a signed byte, which next()
        // writes unchanged as the batch's first byte.
        byte count = 0;
        EventRecord model = null;

        // Forgets the previous batch's ids, so afterwards the list names only the rows packed in
        // this call.
        eventIds.clear();

        // One EventRecord and one row buffer are reused for every row, so each field must be
        // overwritten on every pass.
        model = new EventRecord();
        ByteArrayOutputStream cursorBos = new ByteArrayOutputStream();
        long mId;
        String mEventId;
        int mEventType;
        int mEventSource;
        long mTime;
        long mDuration;
        String mParams;
        String mDeviceInfo;
        String mSession;
        long mLogId;
        String mSwitchStates;
        String mPermissions;
        String mBssid;
        String mGeoLocationInfo;
        //Build 流程索引
        while (cursor.moveToNext() && count < 127) {
            // Columns are read by fixed index, so the query's column order must match these
            // positions.
            mId = cursor.getLong(0);
            mEventId = cursor.getString(1);
            mEventType = cursor.getInt(2);
            mEventSource = cursor.getInt(3);
            mTime = cursor.getLong(4);
            mDuration = cursor.getLong(5);
            mParams = cursor.getString(6);
            mDeviceInfo = cursor.getString(7);
            mLogId = cursor.getLong(10);
            mSwitchStates = cursor.getString(11);
            mPermissions = cursor.getString(12);
            mBssid = cursor.getString(13);
            mGeoLocationInfo = cursor.getString(14);
            mSession = cursor.getString(17);
            //Set build eventIds
            eventIds.add(Long.toString(mId));

            //Set model
            model.mId = mId;
            model.mEventId = mEventId;
            model.mEventType = mEventType;
            model.mEventSource = mEventSource;
            model.mTime = mTime;
            model.mDuration = mDuration;
            model.mParams = mParams;
            model.mDeviceInfo = mDeviceInfo;
            model.mSession = mSession;
            // The log type is 2 when the SDK runs in internal-test or immediate-debug mode, and 1
            // otherwise.
            model.mLogType = sdkContext.isInternalTest() || sdkContext.isImmediateDebug() ? 2 : 1;
            model.mLogId = mLogId;
            // The log order is the row's database _id, which the query also uses to sort rows of
            // equal priority.
            model.mLogOrder = mId;
            model.mSwitchStates = mSwitchStates;
            model.mPermissions = mPermissions;
            model.mBssid = mBssid;
            model.mGeoLocationInfo = mGeoLocationInfo;

            TeemoLogger.debug(TAG, "Assembler:%s", model);

            // Serializes the record into cursorBos, then copies it into the batch stream behind a
            // two-byte length.
            writeEventRecord(cursorBos, model);
            appendFrame(bos, cursorBos);
            count++;
        }

        StreamUtils.closeQuietly(cursorBos);
        return count;
    }

    /**
     * Writes one record as a fixed sequence of fields. The position of each field defines the
     * layout, so every branch, including the privacy-off branches, must write exactly one entry
     * per slot.
     */
    private void writeEventRecord(ByteArrayOutputStream bos, EventRecord model) {
        // Clears the bytes of the previous row, because the buffer is shared across rows.
        bos.reset();
        PackWriter packWriter = PackerFactory.getInstance().wrap(bos, null);
        try {
            packWriter.writeString(model.mEventId);
            packWriter.writeInt32(model.mEventType);
            packWriter.writeInt32(model.mEventSource);
            packWriter.writeInt64(model.mTime);
            // Per-event device details are stored as a JSON string. A null string is parsed as an
            // empty one, and missing keys fall back to the defaults given to opt.
            JsonUtil.JsonWrapper wrapper = JsonUtil.parse(model.mDeviceInfo == null ? "" : model.mDeviceInfo);
            // Event parameters are written as a JSON map only for a positive event type. Otherwise
            // a bare 0 flag takes their slot.
            writeConditionalString(packWriter, model.mEventId, model.mEventType, model.mParams);
            writeNullableString(packWriter, model.mSession);
            writeNullableLong(packWriter, model.mDuration);
            //Head data
            packWriter.writeString(appKey);
            packWriter.writeString(wrapper.opt("app_version", ""));
            packWriter.writeString("Android");
            packWriter.writeString(wrapper.opt("sdk_version", ""));
            packWriter.writeString(wrapper.opt("device_model", ""));
            packWriter.writeString(resolution);
            packWriter.writeString(wrapper.opt("channel", ""));
            packWriter.writeString(wrapper.opt("carrier", ""));
            packWriter.writeString(wrapper.opt("network", ""));
            packWriter.writeString("Android");
            packWriter.writeString(wrapper.opt("os_version", ""));
            packWriter.writeString(wrapper.opt("language", ""));
            // When the device info has no is_root key, the value 2 is written.
            packWriter.writeInt32(wrapper.opt("is_root", 2));
            writeNullableString(packWriter, wrapper.opt("uid", null));
            writeNullableString(packWriter, wrapper.opt("timezone", null));

            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_GPS)) {
                // A missing or zero coordinate is sent as absent; writeNullableDouble treats
                // exactly 0 as empty, so negative latitudes and longitudes are kept.
                writeNullableDouble(packWriter, wrapper.opt("latitude", 0d));
                writeNullableDouble(packWriter, wrapper.opt("longitude", 0d));
            } else {
                // Without GPS permission both coordinates go out as flag 0, the same encoding as a
                // zero coordinate.
                writeNullableDouble(packWriter, 0d);
                writeNullableDouble(packWriter, 0d);
            }
            writeNullableString(packWriter, appSign);
            writeNullableString(packWriter, packageName);
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_IMEI)) {
                writeNullableString(packWriter, wrapper.opt("imei", null));
                writeNullableString(packWriter, wrapper.opt("current_imei", null));
            } else {
                // A disallowed identifier still takes its slot as an empty flag, which keeps later
                // fields at their positions.
                writeNullableString(packWriter, null);
                writeNullableString(packWriter, null);
            }
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_ICCID)) {
                writeNullableString(packWriter, wrapper.opt("iccid", null));
                writeNullableString(packWriter, wrapper.opt("current_iccid", null));
            } else {
                writeNullableString(packWriter, null);
                writeNullableString(packWriter, null);
            }
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_MAC_ADDR)) {
                writeNullableString(packWriter, wrapper.opt("mac_addr", null));
            } else {
                writeNullableString(packWriter, null);
            }
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_ANDROID_ID)) {
                writeNullableString(packWriter, wrapper.opt("android_id", null));
                writeNullableString(packWriter, wrapper.opt("current_android_id", null));
            } else {
                writeNullableString(packWriter, null);
                writeNullableString(packWriter, null);
            }
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_ADVERTISING_ID)) {
                writeNullableString(packWriter, wrapper.opt("advertising_id", null));
                writeNullableString(packWriter, wrapper.opt("current_advertising_id", null));
            } else {
                writeNullableString(packWriter, null);
                writeNullableString(packWriter, null);
            }
            // The pseudo-unique id is written without a privacy check.
            writeNullableString(packWriter, wrapper.opt("pseudo_unique_id", null));
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_HARDWARE_SERIAL_NUMBER)) {
                writeNullableString(packWriter, wrapper.opt("hardware_serial_number", null));
            } else {
                writeNullableString(packWriter, null);
            }
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_GID)) {
                writeNullableString(packWriter, wrapper.opt("gid", null));
            } else {
                writeNullableString(packWriter, null);
            }
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_GID_STATUS)) {
                writeNullableString(packWriter, wrapper.opt("gid_status", null));
            } else {
                writeNullableString(packWriter, null);
            }
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_IMSI)) {
                writeNullableString(packWriter, wrapper.opt("imsi", null));
            } else {
                writeNullableString(packWriter, null);
            }
            // ab_codes is read as a flat integer list here, while ab_info below is decoded by
            // writeAbCodes as version-plus-pairs JSON.
            writeIntArray(packWriter, wrapper.opt("ab_codes", null));
            writeJsonMap(packWriter, wrapper.opt("cpu_info", null));
            writeJsonMap(packWriter, wrapper.opt("ram_info", null));
            writeJsonMap(packWriter, wrapper.opt("rom_info", null));
            writeJsonMap(packWriter, wrapper.opt("sd_card_info", null));
            writeJsonMap(packWriter, wrapper.opt("battery_info", null));
            writeJsonMap(packWriter, wrapper.opt("camera_info", null));
            packWriter.writeString(wrapper.opt("brand", ""));
            writeAbCodes(packWriter, wrapper.opt("ab_info", null));
            packWriter.writeInt32(model.mLogType);
            writeJsonMap(packWriter, wrapper.opt("app_global_params", null));
            writeJsonMap(packWriter, model.mSwitchStates);
            writeJsonMap(packWriter, model.mPermissions);
            //写入BSSID，没有获取则发默认值空值
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_BSSID)) {
                writeNullableString(packWriter, model.mBssid);
            } else {
                writeNullableString(packWriter, null);
            }
            // The log id and log order are sent as decimal strings. Since String.valueOf never
            // yields an empty string, both always get flag 1.
            writeNullableString(packWriter, String.valueOf(model.mLogId));
            writeNullableString(packWriter, String.valueOf(model.mLogOrder));
            //增加地理位置信息
            if (sdkContext.isPrivacyAllowed(PrivacyControl.C_GPS)) {
                writeJsonMap(packWriter, model.mGeoLocationInfo);
            } else {
                writeJsonMap(packWriter, null);
            }
            //写入UUID
            writeNullableString(packWriter, wrapper.opt("g_uuid", null));
            //增加OAID写入
            writeNullableString(packWriter, wrapper.opt("oaid", null));
            //增加VAID写入
            writeNullableString(packWriter, wrapper.opt("vaid", null));
            //增加AAID写入
            writeNullableString(packWriter, wrapper.opt("aaid", null));

            // Pushes any buffered bytes into cursorBos. Exceptions are printed and not rethrown,
            // and writeCursorRows still frames and counts the row.
            packWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes the row with its size as a two-byte big-endian short (ByteBuffer's default order).
     * For example, a 300-byte record becomes 0x01 0x2C followed by the 300 bytes, 302 bytes in
     * total.
     */
    private void appendFrame(ByteArrayOutputStream bos, ByteArrayOutputStream cursorBos) {
        byte[] dataPerCursorRow = new byte[cursorBos.size() + 2];
        ByteBuffer wrap = ByteBuffer.wrap(dataPerCursorRow);
        short shortLength = (short) cursorBos.size();
        wrap.putShort(shortLength);
        wrap.put(cursorBos.toByteArray());

        try {
            bos.write(dataPerCursorRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A value of 0 is written as flag 0 with no payload; otherwise flag 1 is followed by
     * the value.
     */
    private static void writeNullableDouble(PackWriter packWriter, double value) throws IOException {
        if (value == 0d) {
            packWriter.writeFlag(0);
        } else {
            packWriter.writeFlag(1);
            packWriter.writeDouble(value);
        }
    }

    /**
     * A duration of zero or less is sent as flag 0 alone. For example, -1 and 0 both become flag
     * 0, while 1500 becomes flag 1 followed by the int64 value 1500.
     */
    private static void writeNullableLong(PackWriter packWriter, long value) throws IOException {
        if (value <= 0L) {
            packWriter.writeFlag(0);
        } else {
            packWriter.writeFlag(1);
            packWriter.writeInt64(value);
        }
    }

    /**
     * Null and empty strings are both sent as flag 0 alone.
     */
    private static void writeNullableString(PackWriter packWriter, String str) throws IOException {
        if (TextUtils.isEmpty(str)) {
            packWriter.writeFlag(0);
        } else {
            packWriter.writeFlag(1);
            packWriter.writeString(str);
        }
    }

    /**
     * A non-positive event type gives a bare 0 flag. Otherwise the string goes through
     * writeJsonMap, which can itself write flag 0 when the JSON is empty.
     */
    private static void writeConditionalString(PackWriter packWriter, String eid, int eventType, String str) throws IOException {
        if (eventType <= 0) {
            packWriter.writeFlag(0);
        } else {
            writeJsonMap(packWriter, str);
        }
    }

    /**
     * Accepts text like "[1, 2,3]": brackets and spaces are stripped to "1,2,3" and split, giving
     * [1,2,3]. An entry that fails to parse stays 0 in the array. A null or empty input gives flag
     * 0.
     */
    private static void writeIntArray(PackWriter packWriter, String str) throws IOException {
        int[] array = null;
        if (!TextUtils.isEmpty(str)) {
            str = str.replace("[", "").replace("]", "").replace(" ", "");
            String[] ss = str.split(",");
            if (ss.length > 0) {
                array = new int[ss.length];
                for (int i = 0; i < ss.length; i++) {
                    try {
                        array[i] = Integer.parseInt(ss[i]);
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (array == null) {
            packWriter.writeFlag(0);
        } else {
            packWriter.writeFlag(1);
            packWriter.beginArray();
            packWriter.writeLength(array.length);
            for (int i : array) {
                packWriter.beginEntry();
                packWriter.writeInt32(i);
            }
            packWriter.endArray();
        }
    }

    /**
     * Writes a flat JSON object as a flagged map of string keys to string values, each value read
     * through opt(key, ""). Null, empty or "{}" input gives flag 0.
     */
    private static void writeJsonMap(PackWriter packWriter, String str) throws IOException {
        JsonUtil.JsonWrapper wrapper = TextUtils.isEmpty(str) ? null : JsonUtil.parse(str);
        if (wrapper == null || wrapper.getJson().length() <= 0) {
            packWriter.writeFlag(0);
        } else {
            packWriter.writeFlag(1);
            packWriter.beginMap();
            packWriter.writeLength(wrapper.getJson().length());
            for (Iterator<?> iterator = wrapper.getJson().keys(); iterator.hasNext(); ) {
                String key = iterator.next().toString();
                packWriter.beginEntry();
                packWriter.writeString(key);
                packWriter.writeString(wrapper.opt(key, ""));
            }
            packWriter.endMap();
        }
    }

    /**
     * Expects JSON such as {"version":"3","ab_codes":[{"code":12,"count":1}]}, which becomes flag
     * 1, "3", flag 1, then a one-entry array holding 12 and 1. Entries missing code or count are
     * skipped. If no pair survives, the version is still written, followed by flag 0.
     */
    private static void writeAbCodes(PackWriter packWriter, String str) throws IOException {
        JsonUtil.JsonWrapper wrapper = TextUtils.isEmpty(str) ? null : JsonUtil.parse(str);
        if (wrapper == null || wrapper.getJson().length() <= 0) {
            packWriter.writeFlag(0);
        } else {
            packWriter.writeFlag(1);
            packWriter.writeString(wrapper.opt("version", ""));

            ArrayList<int[]> arr = new ArrayList<>();
            JSONArray ja;
            try {
                ja = wrapper.getJson().getJSONArray("ab_codes");
                int lens = ja.length();
                JSONObject item;
                for (int i = 0; i < lens; i++) {
                    try {
                        item = ja.getJSONObject(i);
                        arr.add(new int[]{item.getInt("code"), item.getInt("count")});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int size = arr.size();
            if (size <= 0) {
                packWriter.writeFlag(0);
            } else {
                packWriter.writeFlag(1);
                packWriter.beginArray();
                packWriter.writeLength(size);
                for (int i = 0; i < size; i++) {
                    int[] item = arr.get(i);
                    packWriter.beginEntry();
                    packWriter.writeInt32(item[0]);
                    packWriter.writeInt32(item[1]);
                }
                packWriter.endArray();
            }
        }
    }

    /**
     * Mutable holder for one cursor row. A single instance is refilled for every row of a batch,
     * and toString feeds the debug log.
     */
    private class EventRecord {
        long mId;
        String mEventId;
        int mEventType;
        int mEventSource;
        long mTime;
        long mDuration;
        String mParams;
        String mDeviceInfo;
        String mSession;
        int mLogType;
        String mSwitchStates;
        String mPermissions;
        String mBssid;
        String mGeoLocationInfo;
        long mLogId;
        long mLogOrder;

        @Override
        public String toString() {
            return "Model{" +
                    "mId=" + mId +
                    ", mEventId='" + mEventId + '\'' +
                    ", mEventType=" + mEventType +
                    ", mEventSource=" + mEventSource +
                    ", mTime=" + mTime +
                    ", mDuration=" + mDuration +
                    ", mParams='" + mParams + '\'' +
                    ", mDeviceInfo='" + mDeviceInfo + '\'' +
                    ", mSession='" + mSession + '\'' +
                    ", mLogType=" + mLogType +
                    ", mSwitchStates='" + mSwitchStates + '\'' +
                    ", mPermissions='" + mPermissions + '\'' +
                    ", mBssid='" + mBssid + '\'' +
                    ", mGeoLocationInfo='" + mGeoLocationInfo + '\'' +
                    ", mLogId=" + mLogId +
                    ", mLogOrder=" + mLogOrder +
                    '}';
        }
    }

    /**
     * Deletes the previous batch, then builds the next one. The result is one count byte followed
     * by that many length-prefixed records, or null when the cap is reached, nothing is queued, or
     * building fails.
     */
    @Override
    public byte[] next() {
        // Calling next() is what confirms the previous batch. Its rows are removed here, before a
        // new query could pick them up again.
        discard();
        buildCount++;
        if (buildCount > 16) {
            TeemoLogger.warn(TAG, "BuildOnceData count is maximum number of MAX_BUILD_COUNT.");
            return null;
        }
        // A fresh list is created on every call, so discard() sees only the ids of the batch built
        // here.
        eventIds = new ArrayList<>();

        // Higher event_priority rows come first; within one priority, older (lower _id) rows come
        // first.
        Cursor cursor = EventStoreManager.queryEvents(sdkContext.getContext(), null,
                null, null, "event_priority DESC,_id ASC");
        if (cursor == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte count = writeCursorRows(cursor, bos);
            TeemoLogger.info(TAG, "Build upload size:" + count);
            // An empty store gives null, so callers get null rather than a batch containing only a
            // zero count.
            if (count == 0) return null;

            //The first byte is count.
            byte[] dataByte = new byte[bos.size() + 1];
            ByteBuffer buffer = ByteBuffer.wrap(dataByte);
            buffer.put(count);
            buffer.put(bos.toByteArray());
            dataByte = buffer.array();
            return dataByte;
        } catch (Exception e) {
            TeemoLogger.error(TAG, "Failed buildOnceData:" + e.getMessage());
            return null;
        } finally {
            // The cursor and stream are closed on every path, including the early null return for
            // an empty batch.
            cursor.close();
            StreamUtils.closeQuietly(bos);
        }
    }

    /**
     * 删除上一批已打包的数据
     */
    @Override
    public void discard() {
        // Removes the rows last packed by next(). Nothing happens when next() has not run yet or
        // the last batch was empty.
        StringBuilder updateIds = new StringBuilder();
        if (eventIds != null && eventIds.size() > 0) {
            for (String mId : eventIds) {
                updateIds.append(mId).append(",");
            }
            // Drops the trailing comma, so ids 5, 6 and 7 give the clause "_id IN (5,6,7)".
            String where = "_id IN (" + new StringBuilder(updateIds.substring(0, updateIds.length() - 1)) + ")";
            EventStoreManager.deleteEvents(sdkContext.getContext(), where, (String[]) null);
            // Clearing the list after deleting means a second discard() call does not repeat the
            // deletion.
            eventIds.clear();
        }
    }
}
