/*
 * Rejects a ContentValues whose keys are not all in an allowed column set by throwing
 * IllegalArgumentException that names the first offending key; an empty ContentValues always
 * passes.
 */
package com.renvozo.library.analytics.sdk.db.column;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Set;

public final class ColumnValidator {
    /**
     * 验证ContentValues的列名是否合法
     *
     * @param columnMap 列名合集
     * @param values    待验证的ContentValues
     */
    public static void validateColumns(HashMap<String, String> columnMap, ContentValues values) {
        // The map's values are ignored; only its keys form the allowed set.
        validateColumns(columnMap.keySet(), values, "Is invalid.");
    }

    public static void validateColumns(Set<String> checked, ContentValues values, String endFixMessage) {
        for (String name : values.keySet()) {
            if (!checked.contains(name)) {
                throw new IllegalArgumentException("Column '" + name + "'. " + endFixMessage);
            }
        }
    }
}
