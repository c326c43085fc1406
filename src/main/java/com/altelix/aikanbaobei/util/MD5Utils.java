/*
 * Turns a string into the lowercase hex MD5 of its UTF-8 bytes, which is usable as a
 * file-name-safe key.
 */
package com.altelix.aikanbaobei.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * 字符串的MD5值（32位小写十六进制）
     */
    public static String hashKeyForDisk(String key) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff makes the byte non-negative, so %02x always gives two digits:
                // -1 becomes "ff" and 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // If MD5 or UTF-8 is unavailable, the decimal String.hashCode is returned instead,
            // which has a different format from the hex digest.
            return String.valueOf(key.hashCode());
        }
    }
}
