/*
 * True when all bits of flag are set in value: 0b110 with flag 0b010 is true, with flag 0b011
 * false.
 */
package com.renvozo.library.camera.node;

public class BitUtils {
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }
}
