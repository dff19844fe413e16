/*
 * Static string helpers: localized lookups through a settable resources object, and checks for
 * null, empty and whitespace-only text.
 */
package com.zenrodor.java.support;

public class StringUtils {
    /**
     * Must be assigned before either getString call, otherwise they throw NullPointerException.
     */
    public static Localization resources;

    public static String getString(String key) {
        return resources.getString(key);
    }

    public static String getString(String key, Object... args) {
        return resources.getString(key, args);
    }

    public static boolean isNullOrEmpty(String string) {
        if (string == null || string.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * True for null, "" or whitespace-only text such as " \t\n"; "a " gives false.
     */
    public static boolean isNullOrBlank(String string) {
        if (string == null || string.length() == 0 || isBlank(string)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for empty input, so isNullOrBlank relies on its own length check for that
     * case.
     */
    private static boolean isBlank(String string) {
        int len;
        if ((len = string.length()) > 0) {
            for (int i = 0; i < len; i++) {
                if (!Character.isWhitespace((string).charAt(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
