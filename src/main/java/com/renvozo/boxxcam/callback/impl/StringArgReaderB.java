/*
 * Empty subclass that inherits firstString without any changes.
 */
package com.renvozo.boxxcam.callback.impl;

public class StringArgReaderB extends StringArgReader {
    public StringArgReaderB() {
    }
}
