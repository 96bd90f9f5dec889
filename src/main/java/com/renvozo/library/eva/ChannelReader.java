package com.renvozo.library.eva;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.meituan.android.walle.PayloadReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills a config map from two sources: the XML asset channel/appconfig.xml, parsed by
 * ResourcesParser, and a JSON object stored in the APK signing block, read through PayloadReader.
 * The signed path reads a second block entry holding a signature and parses the JSON only if
 * SignatureVerifier accepts it. JSON keys use the same "type/name" form as the XML keys, plus a
 * bare "channel", and failures are swallowed so the map keeps whatever was added before them.
 */
final class ChannelReader {

    /**
     * 读取assets中的渠道配置
     */
    @NonNull
    public static void loadAssetConfig(Context context, @NonNull Map<String, Object> configs) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("channel/appconfig.xml");
            ResourcesParser.parseResources(inputStream, configs);
        } catch (Exception e) {
            // A missing asset or malformed XML ends here silently; entries parsed before the error
            // stay in the map.
            return;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @NonNull
    static void loadSignedPayload(Context context, File file, @NonNull Map<String, Object> configs) {
        final String payload = readPayload(file);

        // When the check fails or can't run (no payload, no signature, no key), the map is left
        // untouched and keeps the asset values.
        if (SignatureVerifier.verifySignature(payload, readSignature(file),
                SignatureVerifier.loadPublicKey(context))) {
            parseJson(configs, payload);
        }
    }

    @NonNull
    static void loadPayloadConfig(File file, @NonNull Map<String, Object> configs) {
        parseJson(configs, readPayload(file));
    }

    /**
     * A null json adds nothing; unparsable JSON throws in the JSONObject constructor before any
     * put, so nothing is added. Each key is then handled on its own by putResource.
     */
    public static void parseJson(@NonNull Map<String, Object> configs, @Nullable String json) {
        try {
            if (json != null) {
                final JSONObject jsonObject = new JSONObject(json);
                final Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String name = iterator.next().toString();
                    putResource(configs, name, jsonObject);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one JSON entry under its own name, with the Java type chosen by the prefix before the
     * first '/'. For example "integer/max_count": 5 gives typeName "integer", type 5, and puts
     * Integer 5; "max_count" without a slash, or an unknown prefix, is skipped. A value of the
     * wrong JSON type throws and is skipped as well.
     */
    private static void putResource(Map<String, Object> configs, String name, JSONObject jsonObject) {
        Object value = null;
        try {
            // channel 按字符串读取
            int type = 1;

            if (!"channel".equals(name)) {
                int separator = name.indexOf('/');
                if (separator == -1) {
                    return;
                }
                String typeName = name.substring(0, separator);
                switch (typeName) {
                    case "bool":
                        type = 0;
                        break;
                    case "string":
                        type = 1;
                        break;
                    case "fraction":
                        type = 2;
                        break;
                    case "dimen":
                        type = 3;
                        break;
                    case "color":
                        type = 4;
                        break;
                    case "integer":
                        type = 5;
                        break;
                    case "string-array":
                        type = 6;
                        break;
                    case "array":
                        type = 7;
                        break;
                    case "integer-array":
                        type = 8;
                        break;
                    default:
                        return;
                }
            }

            // type holds the local code picked above; "channel" keeps the default 1 and is read as
            // a string.
            switch (type) {
                case 0:
                    value = jsonObject.getBoolean(name);
                    break;
                case 1:
                    value = jsonObject.getString(name);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    value = jsonObject.getInt(name); //type integer color dimen fraction 都按整型处理
                    break;
                case 6:
                case 7:
                    JSONArray jsonArray = jsonObject.getJSONArray(name);

                    // An empty array is not stored, so any earlier value under this key stays.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        String[] values = new String[jsonArray.length()];
                        for (int j = 0; j < jsonArray.length(); j++) {
                            values[j] = jsonArray.getString(j);
                        }
                        value = values;
                        configs.put(name, value);
                    }
                    return;
                // Each element must convert to int, or the catch below drops the whole array.
                case 8:
                    JSONArray jsonArray2 = jsonObject.getJSONArray(name);

                    if (jsonArray2 != null && jsonArray2.length() > 0) {
                        int[] values = new int[jsonArray2.length()];
                        for (int k = 0; k < jsonArray2.length(); k++) {
                            values[k] = jsonArray2.getInt(k);
                        }
                        value = values;
                        configs.put(name, value);
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            return;
        }

        configs.put(name, value);
    }

    /**
     * Returns the block entry selected by the numeric ID as UTF-8 text, or null when the APK has
     * no such entry or reading fails.
     */
    private static String readPayload(File file) {
        try {
            // 读取APK签名块中的渠道数据
            byte[] bytes = PayloadReader.get(file, 1905336632);
            if (bytes == null) {
                return null;
            }

            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            Log.e("Eva", "PayloadReader failed.", e);
        }

        return null;
    }

    /**
     * Raw signature bytes from a second block entry; null when absent or unreadable.
     */
    private static byte[] readSignature(File file) {
        try {
            return PayloadReader.get(file, 1905336633);
        } catch (Exception e) {
            Log.e("Eva", "PayloadReader Sign failed.", e);
        }

        return null;
    }
}
