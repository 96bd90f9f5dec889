/*
 * Decides whether a focus mode may be used by refusing it when Build.MODEL, compared without case,
 * appears in that mode's list. Every list is empty, so both methods return true for any non-null
 * mode.
 */
package com.renvozo.library.camera.quirks;

import android.hardware.Camera;
import android.os.Build;

public class FocusQuirks {
    /**
     * One list per Camera.Parameters focus mode. A model added here makes isFocusModeSupported
     * return false for that mode only.
     */
    private static final String[] autoModels = new String[]{};
    private static final String[] continuousPictureModels = new String[]{};
    private static final String[] continuousVideoModels = new String[]{};
    private static final String[] fixedModels = new String[]{};

    /**
     * Read only by isExtraFocusModeSupported, so entries here leave isFocusModeSupported
     * unaffected.
     */
    private static final String[] autoExtraModels = new String[]{};
    private static final String[] continuousPictureExtraModels = new String[]{};
    private static final String[] continuousVideoExtraModels = new String[]{};
    private static final String[] fixedExtraModels = new String[]{};

    /**
     * Modes other than the four constants fall through to true, and a null mode throws from the
     * string switch.
     */
    public static boolean isFocusModeSupported(String mode) {
        switch (mode) {
            case Camera.Parameters.FOCUS_MODE_AUTO:
                for (String model : autoModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                for (String model : continuousPictureModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
                for (String model : continuousVideoModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;

            case Camera.Parameters.FOCUS_MODE_FIXED:
                for (String model : fixedModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
        }

        return true;
    }

    /**
     * The literals equal the values of the Camera.Parameters focus constants, so a given mode
     * string selects the matching extra list.
     */
    public static boolean isExtraFocusModeSupported(String mode) {
        switch (mode) {
            case "auto":
                for (String model : autoExtraModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case "continuous-picture":
                for (String model : continuousPictureExtraModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case "continuous-video":
                for (String model : continuousVideoExtraModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
            case "fixed":
                for (String model : fixedExtraModels) {
                    if (model.equalsIgnoreCase(Build.MODEL)) {
                        return false;
                    }
                }
                break;
        }

        return true;
    }
}
