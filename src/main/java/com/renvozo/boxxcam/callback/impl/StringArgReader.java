/*
 * Static helper that reads the first argument as a String.
 */
package com.renvozo.boxxcam.callback.impl;

public class StringArgReader {
    public StringArgReader() {
    }

    /**
     * Throws for a null or empty array, or when the first element is not a String.
     */
    public static String firstString(Object[] args) {
        return (String) args[0];
    }
}
