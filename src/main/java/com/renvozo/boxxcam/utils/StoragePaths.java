/*
 * Builds file paths for the camera: app-specific Picture and Video folders for temporary files,
 * and public folders for finished photos and videos. Each getter creates its directory if it is
 * missing, and the folder for new videos depends on the device maker. Final file names carry a
 * timestamp to the second, formatted in the default locale.
 */
package com.renvozo.boxxcam.utils;

import android.os.Build;
import android.os.Environment;

import com.renvozo.library.application.BaseApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StoragePaths {

    /**
     * Built once when the class loads, from the external storage root and the package name:
     * <root>/Android/data/<package>/files/Picture.
     */
    private static final String picturePath = Environment.getExternalStorageDirectory() +
            "/Android/data/" + BaseApplication.getApplication().getPackageName() + "/files/Picture";

    public static String getPictureDir() {
        File file = new File(picturePath);
        if (!file.exists()) {
            // The mkdirs result is not checked, so the path is returned even if creation failed.
            file.mkdirs();
        }
        return picturePath;
    }

    public static String getTempPicturePath() {
        // Fixed name, so each temporary photo replaces the previous one.
        return getPictureDir() + File.separator + "temp.jpg";
    }

    public static String createPhotoFilePath() {
        // Photos always go to DCIM/Camera, whatever the maker.
        String dirPath = getDefaultDcimDir();
        // The pattern gives year, month and day, an underscore, then hour, minute and second, so
        // two calls within the same second return the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String photoName = "BoxCam_" + timeStamp + ".jpg";
        return dirPath + File.separator + photoName;
    }

    private static final String videoPath = Environment.getExternalStorageDirectory() +
            "/Android/data/" + BaseApplication.getApplication().getPackageName() + "/files/Video";

    public static String getVideoDir() {
        File file = new File(videoPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return videoPath;
    }

    public static String getTempVideoPath() {
        return getVideoDir() + File.separator + getTempVideoName();
    }

    public static String getTempVideoName() {
        return "temp.mp4";
    }

    public static String createVideoFilePath() {
        // Videos go to the maker-specific folder chosen by getCameraDir.
        String dirPath = getCameraDir();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String videoName = "BoxCam_" + timeStamp + ".mp4";
        return dirPath + File.separator + videoName;
    }

    public static String getCameraDir() {
        // vivo gets a folder directly under the storage root, Meizu gets DCIM/Video and every
        // other maker gets DCIM/Camera; each is created if missing.
        if ("vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
            String dir = getVivoCameraDir();
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
            return dir;
        } else if ("Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
            String dir = getMeizuVideoDir();
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
            return dir;
        }
        return getDefaultDcimDir();
    }

    public static String getDefaultDcimDir() {
        return getDcimCameraDir();
    }

    //获取DCIM/Camera路径
    private static String getDcimCameraDir() {
        // The public DCIM directory on external storage, with Camera under it.
        String rootDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        String dirPath = rootDirPath + "/" + "Camera";
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath;
    }

    private static String getMeizuVideoDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                File.separator + "Video";
    }

    private static String getVivoCameraDir() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "相机";
    }

}
