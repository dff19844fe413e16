package com.zenrodor.java.ui.util.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.UiTestPlatform;
import com.zenrodor.java.ui.display.PasswordStrength;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The program's strings: looked up in the i18n bundle of the chosen language, with the English
 * bundle behind every language that has none of its own, and placeholders filled in order.
 */
class LocalizedStringsTest {

    @BeforeEach
    void bind() {
        UiTestPlatform.install();
        Multilanguage.instance().changeLanguage(Locale.US);
    }

    @AfterEach
    void reset() {
        Multilanguage.instance().changeLanguage(Locale.US);
    }

    @Test
    void looksUpKeysAndFillsPlaceholdersInOrder() {
        assertEquals("Cancel", Localization.getString("LAB_Cancel"));
        assertEquals("Failed to rename \"a.txt\" to \"b.txt\". Retry?",
                Localization.getString("MSG_FailedToRenameXToXRetry", "a.txt", "b.txt"));
        assertNull(Localization.getString("LAB_NoSuchKeyAnywhere"));
    }

    @Test
    void aLanguageWithoutItsOwnBundleFallsBackToEnglish() {
        Multilanguage.instance().changeLanguage(Locale.ITALY);

        assertEquals("Settings", Localization.getString("LAB_Settings"));
    }

    @Test
    void browserDatesReadAsLocalizedElapsedTime() {
        Date fiveMinutesAgo = new Date(System.currentTimeMillis() - 5 * 60 * 1000 - 500);
        Date oneHourAgo = new Date(System.currentTimeMillis() - 61 * 60 * 1000);

        assertEquals("Modified 5 minutes ago", PasswordStrength.formatModifiedAgo(fiveMinutesAgo));
        assertEquals("1 hour ago", PasswordStrength.formatAgo(oneHourAgo));
        assertEquals("Older", PasswordStrength.formatAgo(null));
    }
}
