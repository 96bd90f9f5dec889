/*
 * Decides whether a flash mode may be offered on this device. While vendorOnly is true,
 * isFlashModeSupported ignores the mode and returns whether Build.BOARD or Build.MANUFACTURER
 * equals one fixed name, ignoring case. Otherwise a mode is refused when Build.MODEL appears in
 * that mode's list. isExtraFlashModeSupported always uses its own per-mode lists, which are empty,
 * so it returns true for any non-null mode.
 */
package com.renvozo.library.camera.quirks;

import android.hardware.Camera;
import android.os.Build;

public class FlashQuirks {

    // When set, flash support depends only on the device vendor
    private static boolean vendorOnly = true;

    /**
     * The four mode lists hold the same model names, so on a listed model each of the four modes
     * is refused, and on any other model each is allowed.
     */
    private static final String[] autoModels = new String[]{
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm",
    };

    private static final String[] onModels = new String[]{
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm",
    };
    private static final String[] offModels = new String[]{
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm",
    };
    private static final String[] torchModels = new String[]{
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm",
    };

    /**
     * These are empty, so the loops in isExtraFlashModeSupported never match.
     */
    private static final String[] autoExtraModels = new String[]{};
    private static final String[] onExtraModels = new String[]{};
    private static final String[] offExtraModels = new String[]{};
    private static final String[] torchExtraModels = new String[]{};

    /**
     * Example: with vendorOnly true, a device whose manufacturer matches the fixed name in any
     * case gets true for "torch" and for an unknown mode alike. With vendorOnly false, a mode
     * other than the four constants falls through to true, and a null mode throws from the string
     * switch.
     */
    public static boolean isFlashModeSupported(String mode) {
        if (vendorOnly) {
            return "Meitu".equalsIgnoreCase(Build.BOARD) || "Meitu".equalsIgnoreCase(Build.MANUFACTURER);
        }
        switch (mode) {
            case Camera.Parameters.FLASH_MODE_AUTO:
                for (String model : autoModels) {
                    // Model names are compared ignoring case, unlike the exact match in
                    // DeviceQuirks.
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case Camera.Parameters.FLASH_MODE_ON:
                for (String model : onModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case Camera.Parameters.FLASH_MODE_OFF:
                for (String model : offModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case Camera.Parameters.FLASH_MODE_TORCH:
                for (String model : torchModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
        }

        // Reached when no listed model matched, or when the mode is not one of the four cases.
        return true;
    }

    /**
     * The literal cases equal the values of the Camera.Parameters flash constants but select the
     * extra lists. Unknown modes return true, and a null mode throws NullPointerException from the
     * switch.
     */
    public static boolean isExtraFlashModeSupported(String mode) {
        switch (mode) {
            case "auto":
                for (String model : autoExtraModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case "on":
                for (String model : onExtraModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case "off":
                for (String model : offExtraModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case "torch":
                for (String model : torchExtraModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
        }

        return true;
    }
}
