/*
 * Lazily creates one shared Gson instance with double-checked locking and uses it for
 * JSON-to-object conversion.
 */
package com.renvozo.webview.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {
    /**
     * volatile, so a thread that sees it non-null also sees the fully built Gson.
     */
    private static volatile Gson gson = null;

    public static Gson getGson() {
        initGson();
        return gson;
    }

    /**
     * json转实体类
     * 传入需要转换的类型
     *
     * @param data
     * @param type GSON转对象的时候需要传递Type,其中保存着对象类型
     * @return
     */
    public static <T> T fromJson(String data, Type type) {
        try {
            // Any parse or type error is printed and turned into a null result, so callers must
            // check for null.
            return getGson().fromJson(data, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initGson() {
        if (gson == null) {
            synchronized (GsonUtils.class) {
                if (gson == null) {
                    gson = new Gson();
                }
            }
        }
    }
}
