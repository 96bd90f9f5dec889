/*
 * Empty subclass that inherits firstString from StringArgReader unchanged.
 */
package com.renvozo.boxxcam.callback.impl;

public class StringArgReaderD extends StringArgReader {
    public StringArgReaderD() {
    }
}
