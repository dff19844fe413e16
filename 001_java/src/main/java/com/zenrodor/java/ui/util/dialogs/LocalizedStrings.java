/*
 * Implements Localizer over resource bundles from Multilanguage. Each key is looked up in the
 * current language bundle, then in the US "SecStrings" bundle, then in the US "portable" bundle.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.core.Localizer;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import java.util.Locale;

public class LocalizedStrings implements Localizer {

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
        // Placeholders {0} to {9} become %s and are filled in argument order, not by index, so
        // "{1} of {0}" with ("a", "b") gives "a of b". A key found nowhere makes getText return
        // null, and this call then throws.
        return String.format(getText(key).replaceAll("\\{\\d\\}", "%s"), parameters);
    }
}
