/*
 * Loose e-mail format check used by the UI.
 */
package com.zenrodor.java.ui.util.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailValidation {

    public static boolean checkValidEmail(final String candidate) {
        if (candidate != null) {
            if (candidate.length() > 4) {

                final String CONTROL_EMAIL =
                        "^[^@\\s]+@[^@\\s]+$";
                final Pattern EMAIL_REGEX = Pattern.compile(CONTROL_EMAIL);

                final Matcher matcher = EMAIL_REGEX.matcher(candidate);

                return matcher.matches();
            } else {
                return true;
            }

        }
        // Null input is rejected.
        return false;
    }
}
