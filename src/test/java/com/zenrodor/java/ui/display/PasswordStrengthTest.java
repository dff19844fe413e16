package com.zenrodor.java.ui.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The password strength score shown by the change-password and new-account dialogs, and the
 * duration text of the activities.
 */
class PasswordStrengthTest {

    @Test
    void eachRuleAddsTwentyPoints() {
        assertEquals(0, PasswordStrength.passwordStrength(""));
        assertEquals(20, PasswordStrength.passwordStrength("abcde"));      // longer than 4
        assertEquals(40, PasswordStrength.passwordStrength("Abcde"));      // + upper and lower case
        assertEquals(60, PasswordStrength.passwordStrength("Abcde1"));     // + a digit
        assertEquals(80, PasswordStrength.passwordStrength("Abcde1!"));    // + a symbol
        assertEquals(100, PasswordStrength.passwordStrength("Pass1word!xyz")); // + longer than 12
    }

    @Test
    void digitsOnlyOrOneCaseEarnNothingForThoseRules() {
        assertEquals(20, PasswordStrength.passwordStrength("12345"));
        assertEquals(20, PasswordStrength.passwordStrength("ABCDE"));
        assertEquals(20, PasswordStrength.passwordStrength("a1"));      // the digit rule only
    }

    @Test
    void durationShowsHoursOnlyWhenPresentAndPadsSeconds() {
        assertEquals("0:00", PasswordStrength.formatDuration(0));
        assertEquals("2:05", PasswordStrength.formatDuration(125000));
        assertEquals("1:2:05", PasswordStrength.formatDuration(3725000));
        assertEquals("1:10", PasswordStrength.formatDuration(70000));
    }
}
