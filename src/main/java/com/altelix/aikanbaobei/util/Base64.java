/*
 * Wraps Android's Base64 with fixed UTF-8 so that text round-trips. Encoding gives a single line
 * with no breaks, and null in either direction gives an empty string.
 */
package com.altelix.aikanbaobei.util;

import java.nio.charset.Charset;

/**
 * 中文等参数放入url前的Base64编码（UTF-8，不换行）
 */
public class Base64 {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encodeFromDefaultString(String str) {
        if (str == null) {
            return "";
        }
        return android.util.Base64.encodeToString(str.getBytes(UTF8), android.util.Base64.NO_WRAP);
    }

    public static String decodeToDefaultString(String str) {
        if (str == null) {
            return "";
        }
        // DEFAULT flags on decode also accept input that contains line breaks. Malformed input
        // makes android.util.Base64 throw IllegalArgumentException.
        return new String(android.util.Base64.decode(str, android.util.Base64.DEFAULT), UTF8);
    }
}
