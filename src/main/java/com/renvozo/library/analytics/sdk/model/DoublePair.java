/*
 * Immutable pair of doubles, built directly or parsed from a colon-separated string.
 */
package com.renvozo.library.analytics.sdk.model;

public class DoublePair {
    private final double first;
    private final double second;

    public DoublePair(double __first, double __second) {
        this.first = __first;
        this.second = __second;
    }

    /** Parses a "first:second" string; returns null unless it has exactly two parts. */
    public static DoublePair parse(String s) {
        String[] parts = s.split(":");
        if (parts.length != 2) {
            return null;
        }
        // "1.5:2" gives (1.5, 2.0) and "1:" gives null; a non-numeric part makes Double.valueOf
        // throw NumberFormatException.
        double f = Double.valueOf(parts[0]);
        double sec = Double.valueOf(parts[1]);
        return new DoublePair(f, sec);
    }

    public double getSecond() {
        return this.second;
    }

    public double getFirst() {
        return this.first;
    }
}
