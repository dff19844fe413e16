/*
 * Looks up a localized string by key, or formats one with arguments. It is also 002's string
 * lookup (support.Localization), so one implementation serves both parts.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.support.Localization;

public interface Localizer extends Localization {

    String getString(String key);

    String getString(String format, Object... arguments);
}
