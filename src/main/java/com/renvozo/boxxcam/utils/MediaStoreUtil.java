/*
 * Finds the newest image stored directly in a given folder, and copies files byte for byte.
 * getLatestImagePath builds a ContentResolver query, wraps it in an AspectJ join point and a
 * QueryImagesClosure, and hands it to MethodAspect.hookContentResolverQuery. The closure calls
 * back into queryImages, which runs the real query. The static block must set queryPointcut before
 * that happens, and the value order in paramsArrays must match the indices the closure reads.
 */
package com.renvozo.boxxcam.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvozo.boxxcam.aspect.MethodAspect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 获取本地图库的工具类
 */
public class MediaStoreUtil {

    static {
        initPointcuts();
    }

    private static JoinPoint.StaticPart queryPointcut;

    /**
     * Describes a call to ContentResolver.query with its five parameters, returning a Cursor.
     */
    private static void initPointcuts() {
        Factory ajcAPTFactory = new Factory("MediaUtil.java", MediaStoreUtil.class);
        queryPointcut = ajcAPTFactory.makeSJP(
                "method-call",
                ajcAPTFactory.makeMethodSig("11", "query", "android.content.ContentResolver",
                        "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "",
                        "android.database.Cursor"), 30);
    }

    /**
     * 从 MediaStore 提取指定目录中最新的图像
     */
    public static String getLatestImagePath(Context context, String bucketName) {

        String path = null;
        ContentResolver contentResolver = context.getContentResolver();
        // The MAX(_id) aggregate makes SQLite return a single row, and the other columns come from
        // the row with the largest _id, which is the newest insert.
        String[] columns = new String[] {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                "MAX(_id)"
        };
        // 只匹配目录下直接存放的文件，排除子目录中的文件
        String[] implicitSelection = new String[] {
                bucketName + File.separator + "%",
                bucketName + File.separator + "%" + File.separator + "%"
        };
        String[] selectionArgs = implicitSelection;
        // Example with bucket "/sdcard/DCIM/Camera": "/sdcard/DCIM/Camera/a.jpg" matches the first
        // pattern but not the second, while "/sdcard/DCIM/Camera/sub/b.jpg" matches both and is
        // excluded.
        String selection = MediaStore.Images.Media.DATA + " like ? and " + MediaStore.Images.Media.DATA + " not like ?";
        String sortOrder = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        Cursor cursor = null;

        Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        JoinPoint.StaticPart retMetrics = queryPointcut;
        Object[] displayObjs = {
                uriExternal, columns, selection, selectionArgs, sortOrder
        };

        JoinPoint retJoinPoint = Factory.makeJP(retMetrics, null, contentResolver, displayObjs);

        MethodAspect retAspect = MethodAspect.getInstance();
        // Indices 0 to 6 are what QueryImagesClosure.run casts back, so reordering this array
        // breaks those casts.
        Object[] paramsArrays = {contentResolver, uriExternal, columns, selection, selectionArgs, sortOrder, retJoinPoint};
        // The aspect runs the closure, which performs the real query; the result comes back as
        // Object and is cast to Cursor.
        cursor = (Cursor) retAspect.hookContentResolverQuery(new QueryImagesClosure(paramsArrays).linkClosureAndJoinPoint(16));

        if (null == cursor) {
            return null;
        }

        // When no image matches, the cursor is empty and path stays null.
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.moveToNext();
        }
        cursor.close();

        return path;
    }

    /**
     * Target of QueryImagesClosure.run; the join point is passed along but not used.
     */
    static final Cursor queryImages(ContentResolver contentResolver, Uri uriExternal, String[] columns, String selection, String[] selectionArgs,
            String sortOrder, JoinPoint joinPoint) {
        return contentResolver.query(uriExternal, columns, selection, selectionArgs, sortOrder);
    }

    public static boolean copyFile(String fromFile, String toFile) {
        return copyFileContent(fromFile, toFile);
    }

    private static boolean copyFileContent(String source, String dest) {
        FileInputStream is;
        FileOutputStream os;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            // 8 KiB (1024 * 8 = 8192 bytes) per read; a read may fill only part of the buffer,
            // which is why only length bytes are written.
            byte[] buffer = new byte[1024 * 8];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
            is.close();
            os.close();
            return true;
        } catch (IOException e) {
            Logger.error("boxxcam", e);
            return false;
        }
    }

}
