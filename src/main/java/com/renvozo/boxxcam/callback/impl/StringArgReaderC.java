/*
 * Empty subclass that adds nothing beyond StringArgReader's static helper.
 */
package com.renvozo.boxxcam.callback.impl;

public class StringArgReaderC extends StringArgReader {
    public StringArgReaderC() {
    }
}
