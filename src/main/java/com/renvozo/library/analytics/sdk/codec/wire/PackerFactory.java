/*
 * Provides one shared factory whose wrap points an encoder at a stream, reusing the given encoder
 * only when its class is exactly StreamCodedOutput.
 */
package com.renvozo.library.analytics.sdk.codec.wire;

import java.io.OutputStream;

/**
 * 输出工厂.
 */
public class PackerFactory {

    private static final PackerFactory instance = new PackerFactory();

    public static PackerFactory getInstance() {
        return instance;
    }

    public AbstractCodedOutput wrap(OutputStream out, AbstractCodedOutput output) {
        // A subclass fails the exact class test and is replaced; a null stream throws
        // NullPointerException in either branch.
        if (output == null || !output.getClass().equals(StreamCodedOutput.class)) {
            output = new StreamCodedOutput(out);
        } else {
            ((StreamCodedOutput) output).setOutput(out);
        }
        return output;
    }
}
