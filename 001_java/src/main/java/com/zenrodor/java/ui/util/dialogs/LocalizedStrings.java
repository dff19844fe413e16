/*
 * Implements Localizer over resource bundles from Multilanguage. Each key is looked up in the
 * current language bundle, then in the US "SecStrings" bundle, then in the US "portable" bundle.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.core.Localizer;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalizedStrings implements Localizer {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d)\\}");

    private String getText(String key) {
        String value = null;

        try {
            value = Multilanguage.instance().getCurrentLanguageResourceBundle().getString(key);
        } catch (Exception ex) {
            // Intentional
        }

        try {
            // Each failed lookup is swallowed and an empty value counts as missing, so null is
            // returned only when no bundle has a non-empty value.
            if (value == null || value.isEmpty()) {
                value = Multilanguage.instance().getLanguageResourceBundle("SecStrings", Locale.US).getString(key);
            }
        } catch (Exception ex) {
            // Intentional
        }

        try {
            if (value == null || value.isEmpty()) {
                value = Multilanguage.instance().getLanguageResourceBundle("portable", Locale.US).getString(key);
            }
        } catch (Exception ex) {
            // Intentional
        }

        return value;
    }

    @Override
    public String getString(String key) {
        return getText(key);
    }

    @Override
    public String getString(String key, Object... parameters) {
        // Placeholders {0} to {9} become %1$s to %10$s and are filled by index, so
        // "{1} of {0}" with ("a", "b") gives "b of a". A key found nowhere makes getText return
        // null, and this call then throws.
        Matcher matcher = PLACEHOLDER.matcher(getText(key));
        StringBuffer pattern = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1)) + 1;
            matcher.appendReplacement(pattern, "%" + index + "\\$s");
        }
        matcher.appendTail(pattern);
        return String.format(pattern.toString(), parameters);
    }
}
