/*
 * Empty subclass with no members beyond the inherited static firstString.
 */
package com.renvozo.boxxcam.callback.impl;

public class StringArgReaderE extends StringArgReader {
    public StringArgReaderE() {
    }
}
