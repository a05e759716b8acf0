/*
 * Small file helpers: readFileContent reads a whole file through GatewayClient.readAll, getFileMd5
 * hashes what it returns, and genOssFileName joins a prefix, a name and an extension.
 */
package com.alipay.face.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import faceverify.GatewayClient;

public class MiscUtil {

    /** The file's bytes, or null when it can't be read. */
    public static byte[] readFileContent(String path) {
        if (path == null) {
            return null;
        }
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // gives null.
            return GatewayClient.readAll(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** e.g. ("zim1/abc", "colorinfo", "json") gives "zim1/abc_colorinfo.json". */
    public static String genOssFileName(String prefix, String name, String ext) {
        return prefix + "_" + name + "." + ext;
    }

    /** Lower-case hex md5 of the file, or "" when it can't be read. */
    public static String getFileMd5(String path) {
        byte[] content = readFileContent(path);
        if (content == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("MD5").digest(content)) {
                // Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as "ff"; the
                // 16 digest bytes give 32 characters. A readable empty file still gets a digest,
                // so "" means only that reading failed.
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
