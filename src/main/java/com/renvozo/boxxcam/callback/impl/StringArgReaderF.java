/*
 * Empty subclass that reuses StringArgReader's firstString helper as it is.
 */
package com.renvozo.boxxcam.callback.impl;

public class StringArgReaderF extends StringArgReader {
    public StringArgReaderF() {
    }
}
