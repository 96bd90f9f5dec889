/*
 * Provides file helpers built on StorageUtils and IoUtils. createDirectory, fileExists and
 * getParentDirectory first check external storage state, so they give null, false or the default
 * external root when storage is not mounted, even for paths on internal storage. Copying runs
 * through touchFile, which does nothing, and then copyStream, which owns and closes both streams.
 */
package com.renvozo.library.util.storage;

import android.os.Environment;
import android.text.TextUtils;

import com.renvozo.library.util.Debug.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作辅助方法
 */
public class FileUtils {

    /**
     * 创建文件夹，包括父目录，外部存储未挂载时返回 null
     *
     * @param path 文件夹路径
     */
    public static File createDirectory(String path) {
        // hasEnoughSpace(0) skips the size check and only requires a read-write mount, so a
        // read-only card also gives null.
        if (!StorageUtils.hasEnoughSpace(0)) {
            return null;
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            // The mkdirs result is not checked, so the File is returned even when the directory
            // could not be created.
            file.mkdirs();
        }
        return file;
    }

    /**
     * 拷贝文件
     *
     * @param source 源文件路径
     * @param dest   目标文件路径
     */
    public static void copyFile(File source, File dest) throws IOException {
        touchFile(dest);
        // Both streams are handed over to copyStream, which closes them when it finishes.
        copyStream(new FileInputStream(source), new FileOutputStream(dest));
    }

    /**
     * 拷贝stream
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            IoUtils.copyStream(inputStream, outputStream);
        } finally {
            // Closing in finally runs even when the copy throws, and closeQuietly logs close
            // errors instead of throwing, so the copy's own IOException is what the caller sees.
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
        }
    }

    /**
     * 复制文件
     *
     * @param sourcePath 待复制的文件
     * @param destPath   生成的目标文件
     */
    public static void copyFile(String sourcePath, String destPath) throws IOException {
        // Null or empty paths are reported as IOException, so callers handle a single checked
        // exception type.
        if (TextUtils.isEmpty(sourcePath)) {
            throw new IOException("param srcFilePath is empty");
        }
        if (TextUtils.isEmpty(destPath)) {
            throw new IOException("param destFilePath is empty");
        }
        copyFile(new File(sourcePath), new File(destPath));
    }

    /**
     * 删除一个文件
     *
     * @param file 待删除的文件
     * @return 删除成功返回 true，否则false
     */
    public static boolean deleteFile(File file) {
        if (file != null && file.exists()) {
            // 先重命名再删除
            File renamedFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            // The rename result is ignored. If the rename fails, renamedFile does not exist,
            // delete returns false and the original file stays, e.g. "/a/b.txt" is renamed to
            // "/a/b.txt" followed by the current milliseconds before it is deleted.
            file.renameTo(renamedFile);
            return renamedFile.delete();
        }

        return false;
    }

    /**
     * 获取文件的后缀
     *
     * @param fileName 文件名
     */
    public static String getFileExtension(final String fileName) {
        if (fileName == null || "".equals(fileName)) {
            return null;
        }
        int index = fileName.lastIndexOf(".");
        // index > 0 rules out names with no dot (-1) and names like ".nomedia" (0). "photo.jpg"
        // gives "jpg", "a.tar.gz" gives "gz" and "a." gives an empty string.
        if (0 < index && index + 1 <= fileName.length()) {
            return fileName.substring(index + 1, fileName.length());
        } else {
            return null;
        }
    }

    /**
     * 拷贝前对目标文件的处理，当前不做任何操作
     *
     * @param file 文件对象
     */
    private static void touchFile(File file) {
    }

    /**
     * 写文件
     *
     * @param content  string to write
     * @param filePath file path which need write content into
     */
    public static boolean writeStringToFile(String content, String filePath) {

        FileWriter fwriter = null;

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // Parent directories are created only when the file does not exist yet, and
                // FileWriter then overwrites any existing content.
                file.getParentFile().mkdirs();
            }
            fwriter = new FileWriter(file);
            fwriter.write(content);
            // The finally block still closes the writer before true is returned.
            return true;
        } catch (Exception e) {
            Debug.error(e);
            return false;
        } finally {
            if (fwriter != null) {
                try {
                    fwriter.close();
                } catch (Exception e) {
                    Debug.error(e);
                }
            }
        }

    }

    /**
     * 获取指定文件所在的目录
     *
     * @param path 文件路径
     */
    public static String getParentDirectory(String path) {
        String defaultDir = Environment.getExternalStorageDirectory().getPath() + "/";
        if (TextUtils.isEmpty(path)) {
            return defaultDir;
        }
        File file = new File(path);
        String parent = file.getParent();
        if (TextUtils.isEmpty(parent)) {
            return defaultDir;
        }

        // e.g. "/sdcard/a/b.txt" has parent "/sdcard/a", which becomes "/sdcard/a/".
        String dir = parent + "/";
        if (!fileExists(dir)) {
            // createDirectory returns null when storage is not mounted, so the existence check
            // below decides the result.
            createDirectory(dir);
        }
        File parentFile = new File(dir);
        try {
            // For "/b.txt" the parent "/" becomes "//", which File normalizes to "/", so the root
            // is rejected and the default directory is returned.
            if (parentFile.exists() && !parentFile.getPath().equals("") && !parentFile.getPath().equals("/")) {
                return dir;
            }
        } catch (Exception e) {
            // 出错时使用默认目录
        }
        return defaultDir;

    }

    /**
     * Returns true only for a non-empty path that exists while external storage is mounted, either
     * read-write or read-only.
     */
    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else if (StorageUtils.isExternalStorageAvailable()) {
            return new File(path).exists();
        }
        return false;
    }
}
