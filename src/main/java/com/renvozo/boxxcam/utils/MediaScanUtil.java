/*
 * Makes a saved file visible to the gallery. scanMedia works in two steps, in order: it inserts a
 * row for the image into the MediaStore, then broadcasts a scan request for the file's path.
 * scanFile instead asks MediaScannerConnection to scan a file that exists. Insert failures are
 * swallowed, and the insert's result is not used by scanMedia.
 */
package com.renvozo.boxxcam.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.renvozo.library.util.storage.FileUtils;

public class MediaScanUtil {

    /**
     * scan media
     */
    public static void scanMedia(String imagePath, Context context) {
        insertImage(imagePath, context);
        broadcastScan(imagePath, context);
    }

    public static void scanFile(String filePath, Context context) {
        // Missing files are skipped silently; the null MIME types and null callback let the
        // scanner infer the type and report nothing back.
        if (FileUtils.fileExists(filePath)) {
            String[] paths = new String[1];
            paths[0] = filePath;
            MediaScannerConnection.scanFile(context, paths, null, null);
        }
    }

    /**
     * insert image into media store
     */
    private static Uri insertImage(String imagePath, Context context) {

        Uri url = null;
        try {
            // Everything after the last '/', e.g. "/sdcard/DCIM/Camera/a.jpg" gives "a.jpg"; a
            // path with no '/' is used whole.
            String name = imagePath.substring(imagePath.lastIndexOf("/") + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            // Meizu devices get no MIME type column; every other maker gets image/jpg.
            if (!"Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
            }
            values.put(MediaStore.Images.Media.DATA, imagePath);
            // Milliseconds since the epoch, taken at insertion time, not from the file itself.
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            url = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /*
     * update gallery
     */
    private static void broadcastScan(String imagePath, Context context) {

        Uri localUri = Uri.parse("file://" + imagePath);
        Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
        context.sendBroadcast(localIntent);
    }
}
