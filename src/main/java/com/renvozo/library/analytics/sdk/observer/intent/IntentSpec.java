package com.renvozo.library.analytics.sdk.observer.intent;

import com.renvozo.library.analytics.sdk.device.StringUtil;

public class IntentSpec {
    public final int code;
    public final int level;
    public final String label;
    public final long timeout;
    public final int flags;
    public final Rule[] rules;

    public IntentSpec(int code, int level, String label, long timeout, int flags, Rule... rules) {
        this.code = code;
        this.level = level;
        this.label = label;
        this.rules = rules;
        this.timeout = timeout;
        this.flags = flags;
    }

    public boolean isExclusive() {
        return (flags & 1) == 1;
    }

    public static class Rule {
        public final String prefix;
        public final String value;

        public Rule(String prefix, String value) {
            this.prefix = prefix;
            this.value = value;
        }

        public Rule(String prefix, String... values) {
            this.prefix = "$" + prefix;
            this.value = StringUtil.join(values, '\u0007');
        }
    }
}
