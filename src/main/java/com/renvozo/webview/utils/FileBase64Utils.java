/*
 * Reads a whole file into memory and turns it into a single-line Base64 string; encodeFileToBase64
 * simply chains readFileBytes into encodeBase64. A path that does not exist gives an empty byte
 * array, so it encodes to an empty result instead of throwing.
 */
package com.renvozo.webview.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * @description 文件转base64
 */
public class FileBase64Utils {

    /**
     * 根据文件路径将文件转换为base64编码
     *
     * @param filePath 文件路径
     * @return
     */
    public static String encodeFileToBase64(String filePath) throws IOException {
        return encodeBase64(readFileBytes(filePath));
    }


    /**
     * byte数组转base64
     *
     * @param fileBytes 文件数据源的byte数组
     * @return
     */
    public static String encodeBase64(byte[] fileBytes) {
        // NO_WRAP keeps the output on one line with no line breaks, and Base64 output is plain
        // ASCII, so building the String from it keeps every character.
        return new String(Base64.encode(fileBytes, Base64.NO_WRAP));
    }


    /**
     * 根据文件路径将文件转换为byte数组
     *
     * @param filePath 文件路径
     * @return
     * @throws IOException
     */
    public static byte[] readFileBytes(String filePath) throws IOException {
        byte[] temp = new byte[0];
        File file = new File(filePath);
        if (!file.exists()) {
            return temp;
        }

        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
        byte[] b = new byte[1024];
        int size;
        // Copies in 1024-byte chunks until read returns -1; for example, a 3000-byte file takes
        // three reads of 1024, 1024 and 952 bytes.
        while ((size = fis.read(b)) != -1) {
            bos.write(b, 0, size);
            bos.flush();
        }
        bos.close();
        fis.close();
        return bos.toByteArray();
    }
}
