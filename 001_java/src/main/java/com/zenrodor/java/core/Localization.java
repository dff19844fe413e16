/*
 * Routes string lookups to the static localizer, which must be assigned first, and adds small
 * null, empty and blank string checks.
 */
package com.zenrodor.java.core;

public class Localization {

    public static Localizer localizer;

    public static String getString(String key) {
        return localizer.getString(key);
    }

    public static String getString(String format, Object... arguments) {
        return localizer.getString(format, arguments);
    }

    public static boolean isNullOrEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    /**
     * True for null, empty or all-whitespace strings, so " \t" is blank while " a" is not.
     */
    public static boolean isBlank(String value) {
        return (value == null || value.length() == 0 || isWhitespaceOnly(value));
    }

    /**
     * Returns false for an empty string; isBlank only reaches it after ruling that case out.
     */
    private static boolean isWhitespaceOnly(String value) {
        final int length = value.length();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(value.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
