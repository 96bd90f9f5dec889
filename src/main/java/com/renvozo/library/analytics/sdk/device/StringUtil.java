/*
 * String helpers: UTF-8 URL query building and parsing, array joining, and a comparison that
 * treats null and "" as equal. mapToQuery and queryToMap are rough inverses, except that empty
 * keys or values are dropped when building and malformed pairs are dropped when parsing.
 */
package com.renvozo.library.analytics.sdk.device;

import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class StringUtil {
    /**
     * Pairs with an empty key or value are skipped, and "&" goes only between pairs that are kept,
     * e.g. {a:"1", b:"", c:"x y"} gives "a=1&c=x+y", in the map's iteration order.
     */
    public static String mapToQuery(Map<String, String> binding) {
        StringBuilder sb = new StringBuilder();
        for (String key : binding.keySet()) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String val = binding.get(key);
            if (TextUtils.isEmpty(val)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            try {
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(val, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                TeemoLogger.error("StringUtil", "This method requires UTF-8 encoding support");
            }

        }

        return sb.toString();
    }

    public static Map<String,String> queryToMap(String query) {
        Map<String,String> map = new HashMap<>();
        // query must be non-null.
        String[] split = query.split("&");
        for (String str : split) {
            String[] s2 = str.split("=");
            // Pieces with fewer than two parts are dropped and any part after the second is
            // ignored, so "k=a=b" maps k to "a"; a repeated key keeps its last value.
            if (s2.length >= 2) {
                try {
                    map.put(URLDecoder.decode(s2[0],"UTF-8"),URLDecoder.decode(s2[1],"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    TeemoLogger.error("StringUtil", "This method requires UTF-8 encoding support");
                }
            }
        }
        return map;
    }

    public static String join(String[] parts, String sep) {
        // null parts give ""; null entries are appended as "null", and sep must be non-null.
        if (parts != null) {
            int minCapacity = 16;
            int count = parts.length;
            // Capacity guesses one character per part plus a separator, with a floor of 16.
            StringBuilder joined = new StringBuilder(Math.max(minCapacity, (sep.length() + 1) * count));
            int len = sep.length();
            char sepChar;
            // A one-character separator is appended as a char, e.g. join({"a","b"}, ",") gives
            // "a,b"; longer ones are appended whole.
            if (len == 1) {
                sepChar = sep.charAt(0);
            } else {
                sepChar = 0;
            }

            for (int i = 0; i < parts.length; ++i) {
                if (i != 0) {
                    if (sepChar != 0) {
                        joined.append(sepChar);
                    } else {
                        joined.append(sep);
                    }
                }

                joined.append(parts[i]);
            }

            return joined.toString();
        } else {
            return "";
        }
    }

    public static String join(String[] parts, char sep) {
        // Same as the String overload, with the char appended directly.
        if (parts != null) {
            int minCapacity = 16;
            int count = parts.length;
            StringBuilder joined = new StringBuilder(Math.max(minCapacity, count));

            for (int i = 0; i < parts.length; ++i) {
                if (i != 0) {
                    joined.append(sep);
                }

                joined.append(parts[i]);
            }

            return joined.toString();
        } else {
            return "";
        }
    }

    public static boolean equalsOrBothEmpty(String s1, String s2){
        // null and "" compare equal; otherwise TextUtils.equals decides.
        return (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)
                || TextUtils.equals(s1, s2));
    }
}
