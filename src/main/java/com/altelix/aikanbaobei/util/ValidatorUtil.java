/*
 * Stateless form checks built on precompiled regexes. A null input fails each check instead of
 * throwing.
 */
package com.altelix.aikanbaobei.util;

import java.util.regex.Pattern;

/**
 * 表单校验
 */
public class ValidatorUtil {

    /**
     * The number must be a 1, then a digit from 3 to 9, then nine more digits, so "13812345678"
     * passes and "12812345678" fails.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");
    /**
     * Allows CJK ideographs in the basic block, Latin letters and the middle dot, 1 to 10
     * characters in all. Spaces and digits fail.
     */
    private static final Pattern TRUE_NAME = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z·]{1,10}$");
    private static final Pattern HAN_ZI = Pattern.compile("[\\u4e00-\\u9fa5]");

    /** 11位手机号 */
    public static boolean isMobileValid(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /** 6到20位，不含空白 */
    public static boolean isPasswordValid(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    /** 真实姓名：汉字或字母，最多10个 */
    public static boolean isTrueName(String name) {
        return name != null && TRUE_NAME.matcher(name).matches();
    }

    /** 不含汉字 */
    public static boolean isNotHanZi(String str) {
        // find looks for a single ideograph anywhere in the string, so "abc中" fails and an empty
        // string passes.
        return str != null && !HAN_ZI.matcher(str).find();
    }
}
