/*
 * Empty subclass that inherits the static firstString helper unchanged.
 */
package com.renvozo.boxxcam.callback.impl;

public class StringArgReaderG extends StringArgReader {
    public StringArgReaderG() {
    }
}
