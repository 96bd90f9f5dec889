/*
 * Converts dimension and fraction strings such as "12dp" or "50%" into packed ints inside a
 * ResourceValue, or unitless numbers into float bits. parseValue splits the number from its unit,
 * matchUnit and applyUnit set the type, unit index and scale, and encodeFloat packs the scaled
 * value. The result object and the scale slot are shared statics, so parseResource returns the
 * same instance on every success and its data must be read before the next call.
 */
package com.renvozo.library.eva;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ResourceValueParser {
    /**
     * Group 1 is an optional '-', digits and an optional fraction; group 2 is everything after it,
     * the unit.
     */
    private static final Pattern valuePattern = Pattern.compile("(-?[0-9]+(?:\\.[0-9]+)?)(.*)");

    private static final float scratch[] = new float[1];

    /**
     * index lands in the lowest bits of data; '%' and '%p' scale by 1/100, so 50% is encoded as
     * 0.5.
     */
    private static final DimensionUnit units[] = {
            new DimensionUnit("px", "dimen", 0, 1.0f),
            new DimensionUnit("dip", "dimen", 1, 1.0f),
            new DimensionUnit("dp", "dimen", 1, 1.0f),
            new DimensionUnit("sp", "dimen", 2, 1.0f),
            new DimensionUnit("pt", "dimen", 3, 1.0f),
            new DimensionUnit("in", "dimen", 4, 1.0f),
            new DimensionUnit("mm", "dimen", 5, 1.0f),
            new DimensionUnit("%", "fraction", 0, 1.0f / 100),
            new DimensionUnit("%p", "fraction", 1, 1.0f / 100)
    };

    private static final ResourceValue resultValue = new ResourceValue();

    private static final class DimensionUnit {
        String name;
        String type;
        int index;
        float multiplier;

        DimensionUnit(String name, String type, int index, float multiplier) {
            this.name = name;
            this.type = type;
            this.index = index;
            this.multiplier = multiplier;
        }
    }

    private static void applyUnit(DimensionUnit unit, ResourceValue outValue,
                                  float[] scale) {
        outValue.type = unit.type;
        outValue.data = unit.index << 0;
        scale[0] = unit.multiplier;
    }

    /**
     * Packs the scaled value as a 24-bit signed fixed-point mantissa in bits 8-31 with a radix
     * code in bits 4-5, keeping the unit index in the low bits. The magnitude is scaled by 2^23
     * and rounded, then shifted right by 23, 16, 8 or 0 so it fits 24 bits with as many fraction
     * bits as possible. For 16dp, bits = 16 * 2^23 has zero low 23 bits, so shift 23 and radix 0
     * give mantissa 16 and data = (16 << 8) | 1 = 4097.
     */
    private static void encodeFloat(ResourceValue outValue, float v, float scale) {
        v *= scale;
        boolean neg = v < 0;
        if (neg) {
            v = -v;
        }
        long bits = (long) (v * (1 << 23) + 0.5f);
        int radix;
        int shift;
        if ((bits & 0x7fffff) == 0) {
            shift = 23;
            radix = 0;
        } else if ((bits & 0xffffffffff800000l) == 0) {
            shift = 0;
            radix = 3;
        } else if ((bits & 0xffffffff80000000l) == 0) {
            shift = 8;
            radix = 2;
        } else if ((bits & 0xffffff8000000000l) == 0) {
            shift = 16;
            radix = 1;
        } else {
            shift = 23;
            radix = 0;
        }
        bits = (bits >> shift) & 0xffffff;
        if (neg) {
            bits = (-bits) & 0xffffff;
        }
        outValue.data = (int) ((outValue.data &
                ~(0xffffff << 8)) | (radix << 4)
                | (int) (bits << 8));
    }

    private static boolean matchUnit(String str, ResourceValue outValue,
                                     float[] scale) {
        str = str.trim();
        for (DimensionUnit unit : units) {
            if (unit.name.equals(str)) {
                applyUnit(unit, outValue, scale);
                return true;
            }
        }
        return false;
    }

    public static boolean parseValue(String what, String str,
                                     ResourceValue outValue, boolean removeWhitespace) {
        assert what != null || !removeWhitespace;
        str = str.trim();
        final int len = str.length();
        if (len <= 0) {
            return false;
        }
        char[] outBuffer = str.toCharArray();
        for (int i = 0; i < len; i++) {
            char c = outBuffer[i];
            if (c > 0xff) {
                return false;
            }
        }

        // Strings starting with '.' or '+' pass this check but then fail the pattern, which needs
        // a digit or '-' first.
        if ((outBuffer[0] >= '0' && outBuffer[0] <= '9')
                || outBuffer[0] == '.'
                || outBuffer[0] == '-'
                || outBuffer[0] == '+') {
            Matcher matcher = valuePattern.matcher(str);
            if (matcher.matches()) {
                String num = matcher.group(1);
                String unit = matcher.group(2);
                float f;
                try {
                    f = Float.parseFloat(num);
                } catch (NumberFormatException e) {
                    return false;
                }
                // A unit directly after the number, as in "12dp", must be a known one; a unit
                // after a space, as in "12 dp", reaches the final return false.
                if (unit.length() > 0 && unit.charAt(0) != ' ') {
                    if (matchUnit(unit, outValue, scratch)) {
                        encodeFloat(outValue, f, scratch[0]);
                        return true;
                    }
                    return false;
                }
                unit = unit.trim();
                if (unit.length() == 0) {
                    if (outValue != null) {
                        // removeWhitespace decides between rejecting a unitless number with an
                        // Error naming the value and attribute, and storing it as raw float bits
                        // of type "float".
                        if (removeWhitespace) {
                            applyUnit(units[1], outValue, scratch);
                            encodeFloat(outValue, f, scratch[0]);
                            throw new Error(String.format("Dimension \"%1$s\" in attribute \"%2$s\" is missing unit!", str, what));
                        } else {
                            outValue.type = "float";
                            outValue.data = Float.floatToIntBits(f);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public static ResourceValue parseResource(String what, String str, boolean removeWhitespace) {
        if (parseValue(what, str, resultValue, removeWhitespace)) {
            return resultValue;
        } else {
            return null;
        }
    }
}
