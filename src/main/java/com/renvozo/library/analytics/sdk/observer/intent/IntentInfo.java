/*
 * Pairs a type code and an optional name with a query-style summary of an Intent's action, data
 * URI and categories. It also holds include and exclude rule arrays that callers fill in. The
 * constructor computes the summary, and setSummary recomputes it.
 */
package com.renvozo.library.analytics.sdk.observer.intent;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.device.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IntentInfo {
    public final int type;
    @Nullable
    public final String name;

    /**
     * Both arrays stay null until a caller assigns them.
     */
    public IntentSpec.Rule[] includes = null;
    public IntentSpec.Rule[] excludes = null;

    private String summary;

    public IntentInfo(int type, @Nullable String name, Intent intent) {
        this.type = type;
        this.name = name;
        this.summary = buildSummary(intent);
    }

    private static String buildSummary(Intent intent) {
        if (intent == null) {
            // A null intent gives an empty summary instead of throwing.
            return "";
        }

        String action = intent.getAction();
        String data = intent.getData() != null ? intent.getData().toString() : null;
        Set<String> categories = intent.getCategories();
        // Categories are joined with '=' in set iteration order; an intent with no categories
        // leaves the value null.
        String category = categories != null && categories.size() > 0 ? StringUtil.join((String[]) categories.toArray(new String[categories.size()]), "=") : null;

        Map<String, String> values = new HashMap<String, String>();
        // All three keys are put even when their values are null.
        values.put("action", action);
        values.put("data", data);
        values.put("categories", category);
        return StringUtil.mapToQuery(values);
    }

    /**
     * 获取概述。
     */
    public String getSummary() {
        return summary;
    }

    /**
     * 变更{@link Intent}概述。
     *
     * @param intent 需要概述{@link Intent}
     */
    public void setSummary(Intent intent) {
        summary = buildSummary(intent);
    }
}
