/*
 * Defines fixed Locale constants for several regional languages and keeps a process-wide
 * LocaleList set through a static setter. Thai is the only constant built with a variant as well
 * as a language and country, so it does not equal the plain th_TH Locale.
 */
package com.renvozo.library.util.device;

import android.os.LocaleList;

import java.util.Locale;

/**
 * 区域化国际化辅助方法
 */
public class LocaleUtils {
    public static final Locale THAI = new Locale("th", "TH", "TH");

    public static final Locale INDONESIAN = new Locale("in", "ID");

    public static final Locale VIETNAMESE = new Locale("vi", "VN");

    public static final Locale HINDI = new Locale("hi", "IN");

    public static final Locale BENGALI = new Locale("bn", "IN");

    public static final Locale TIBETAN = new Locale("bo", "XZ");

    public static final Locale SPANISH_MEXICO = new Locale("es", "MX");

    public static final Locale PORTUGUESE_BRAZIL = new Locale("pt", "BR");

    /**
     * Shared static state: each call to setLocaleList replaces the previous list, with no
     * synchronization between threads.
     */
    private static LocaleList localeList;

    public static void setLocaleList(LocaleList list) {
        localeList = list;
    }

}
