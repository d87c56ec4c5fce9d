/*
 * Null-tolerant string helpers: isEmpty counts null as empty.
 */
package com.zalrebex.zangj.core.contacts;

public class Strings {

    public static String empty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static long parseLongOrDefault(String s, long defaultValue) {
        try {
            // Trimming lets " 42 " parse as 42; null or non-numeric text yields defaultValue.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }
}
