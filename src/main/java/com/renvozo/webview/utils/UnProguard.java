package com.renvozo.webview.utils;

/**
 * Marker for the parameter models the pages send: they are filled by Gson, so their names must
 * stay as written (keep rule).
 */
public interface UnProguard {
}
