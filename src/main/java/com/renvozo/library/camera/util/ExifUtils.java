/*
 * Derives photo rotation from JPEG data and maps display rotation plus mirroring to EXIF
 * orientation codes. readExifOrientation walks the JPEG segments to the APP1 Exif block, checks
 * the byte-order header, finds the first IFD and scans its entries for the orientation tag. It
 * reads every multi-byte field with readIntValue. getPhotoRotation adds the per-facing orientation
 * saved in CameraSettings to that EXIF rotation. Parse failures return 0 rather than throwing.
 */
package com.renvozo.library.camera.util;

import android.content.Context;

public class ExifUtils {
    /**
     * 90 with mirror gives 5 and without gives 6; 0 or any angle not listed gives 1, or 2 when
     * mirrored.
     */
    public static int toExifOrientation(int displayRotation, boolean mirror) {
        int orientation = 1;
        switch (displayRotation) {
            case 90:
                if (mirror) {
                    orientation = 5;
                } else {
                    orientation = 6;
                }
                return orientation;
            case 180:
                if (mirror) {
                    orientation = 4;
                } else {
                    orientation = 3;
                }
                return orientation;
            case 270:
                if (mirror) {
                    orientation = 7;
                } else {
                    orientation = 8;
                }
                return orientation;
            default:
                if (mirror) {
                    orientation = 2;
                }
                return orientation;
        }
    }

    public static int getPhotoRotation(Context context, byte[] data, boolean isFrontFacing, int foldingDegree) {
        int savedDegree;
        int rotation = readExifOrientation(data);
        if (isFrontFacing) {
            savedDegree = CameraSettings.getSavedOrientation(context, "FRONT_FACING");
            // Stored values 1 to 3 are quarter turns and become 90 to 270; other values, such as 0
            // or a value already in degrees, are used as they are.
            if (savedDegree == 1 || savedDegree == 2 || savedDegree == 3) {
                savedDegree *= 90;
            }
        } else {
            savedDegree = CameraSettings.getSavedOrientation(context, "BACK_FACING");
            if (savedDegree == 1 || savedDegree == 2 || savedDegree == 3) {
                savedDegree *= 90;
            }
        }
        // EXIF 90 plus a saved 3 (270) gives 360 % 360 = 0.
        return (rotation + savedDegree) % 360;
    }

    public static int readExifOrientation(byte[] jpegData) {
        if (jpegData == null) {
            return 0;
        }
        int offset = 0;
        int length = 0;
        // Walk the JPEG markers until the APP1 "Exif" segment is found
        while (offset + 3 < jpegData.length) {
            int current = offset;
            offset++;
            if ((jpegData[current] & 255) != 255) {
                break;
            }
            int marker = jpegData[offset] & 255;
            // Repeated 0xFF bytes are fill before a marker, so the scan just moves on.
            if (marker == 255) {
                continue;
            }
            offset++;
            // These markers carry no length field.
            if (marker == 216 || marker == 1) {
                continue;
            }
            // 217 ends the image and 218 starts the compressed data, so no header segment can
            // follow either of them.
            if (marker == 217 || marker == 218) {
                break;
            }
            // The big-endian length counts its own two bytes, hence the minimum of 2.
            int segmentLength = readIntValue(jpegData, offset, 2, false);
            if (segmentLength < 2 || offset + segmentLength > jpegData.length) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow("ExifUtils", "Invalid length");
                }
                return 0;
            }
            // Matches the APP1 marker, a 4-byte identifier and two zero bytes; offset then moves 8
            // bytes to the TIFF header, and length keeps only the bytes after those 8.
            if (marker == 225 && segmentLength >= 8
                    && readIntValue(jpegData, offset + 2, 4, false) == 1165519206
                    && readIntValue(jpegData, offset + 6, 2, false) == 0) {
                offset += 8;
                length = segmentLength - 8;
                break;
            }
            offset += segmentLength;
        }
        // length stays 0 when no Exif segment was found, which skips straight to the warning.
        if (length > 8) {
            int endianness = readIntValue(jpegData, offset, 4, false);
            if (endianness != 1229531648 && endianness != 1296891946) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow("ExifUtils", "Invalid byte order");
                }
                return 0;
            }
            boolean littleEndian;
            // The first header value selects little-endian reading for every later field, and the
            // other selects big-endian.
            if (endianness == 1229531648) {
                littleEndian = true;
            } else {
                littleEndian = false;
            }
            // The IFD offset counts from the TIFF header, and 2 is added to step past the entry
            // count; a stored offset of 8 gives 10, the smallest accepted value, and the count is
            // then read at offset - 2.
            int ifdOffset = readIntValue(jpegData, offset + 4, 4, littleEndian) + 2;
            if (ifdOffset < 10 || ifdOffset > length) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow("ExifUtils", "Invalid offset");
                }
                return 0;
            }
            offset += ifdOffset;
            length -= ifdOffset;
            int numOfTags = readIntValue(jpegData, offset - 2, 2, littleEndian);
            // Each IFD entry is 12 bytes; tag 274 is the orientation
            while (numOfTags-- > 0 && length >= 12) {
                if (readIntValue(jpegData, offset, 2, littleEndian) == 274) {
                    // The value field starts 8 bytes into the entry, after the tag, type and
                    // count; only codes 1, 3, 6 and 8 are mapped, and mirrored codes fall to 0.
                    switch (readIntValue(jpegData, offset + 8, 2, littleEndian)) {
                        case 1:
                            return 0;
                        case 3:
                            return 180;
                        case 6:
                            return 90;
                        case 8:
                            return 270;
                        default:
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug("ExifUtils", "Unsupported orientation");
                            }
                            return 0;
                    }
                }
                offset += 12;
                length -= 12;
            }
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logWarningNow("ExifUtils", "Orientation not found");
        }
        return 0;
    }

    private static int readIntValue(byte[] buf, int offset, int count, boolean littleEndian) {
        // Both orders build the value most significant byte first: big-endian walks forward from
        // offset, and little-endian starts at the last byte and walks back. Bytes 01 02 read as
        // 258 big-endian and 513 little-endian.
        int endOffset = littleEndian ? (offset + count) - 1 : offset;
        int iters = 0;
        int delta = (littleEndian ? -1 : 1) * 1;
        while (true) {
            int offset2 = offset + 1;
            int count2 = count - 1;
            if (count > 0) {
                // Each byte shifts the result left by 8, so a count above 4 would lose the high
                // bytes; callers pass 2 or 4.
                iters = (iters << 8) | (buf[endOffset] & 255);
                endOffset += delta;
                offset = offset2;
                count = count2;
            } else {
                return iters;
            }
        }
    }

    /**
     * Back cameras never mirror; front ones follow the saved setting.
     */
    public static boolean shouldAutoMirror(Context context, boolean isFrontFacing) {
        if (isFrontFacing) {
            return CameraSettings.isAutoMirror(context);
        }
        return false;
    }
}
