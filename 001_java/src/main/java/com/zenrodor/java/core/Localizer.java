/*
 * Looks up a localized string by key, or formats one with arguments.
 */
package com.zenrodor.java.core;

public interface Localizer {

    String getString(String key);

    String getString(String format, Object... arguments);
}
