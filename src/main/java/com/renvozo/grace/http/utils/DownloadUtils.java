package com.renvozo.grace.http.utils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for resumable downloads.
 */
public class DownloadUtils {

    /**
     * True when the target file is in place, so writing continues at the recorded offset.
     */
    public static boolean isCompleted(String path) {
        // Only checks that a regular file exists. Its size is not compared with any record.
        return new File(path).isFile();
    }

    /**
     * Replaces whatever stands at the path with a new empty file, creating the folders on the way.
     */
    public static void resetFile(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Throws IOException when the file cannot be created. The file is empty afterwards, so a
        // later resume starts at offset 0.
        file.createNewFile();
    }
}
