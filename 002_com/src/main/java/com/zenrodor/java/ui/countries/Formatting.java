/*
 * Turns dates and durations into display strings and scores password strength. formatModifiedAgo
 * and formatAgo use the same bucketing of an absolute age into seconds, minutes, hours, days,
 * weeks, months and years, and differ only in the resource keys they pass to
 * StringUtils.getString. Each count is passed with a singular or plural unit label as format
 * arguments to one message key. formatDuration and passwordStrength depend only on their argument
 * and share no state with the other methods.
 */
package com.zenrodor.java.ui.countries;

import com.zenrodor.java.support.StringUtils;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Formatting {

    public static String formatModifiedAgo(Date clientModified) {
        if (clientModified == null) {
            return StringUtils.getString("LAB_ModifiedForeverAgo_LOWCASE");
        }

        // Age in whole seconds; taking the absolute value makes a date in the future format like
        // one in the past, so a date 90 s ahead still lands in the minutes branch.
        long diff = (new Date().getTime() - clientModified.getTime()) / 1000;
        diff = diff < 0 ? -diff : diff;

        if (diff < TimeUnit.MINUTES.toSeconds(1)) {
            return StringUtils.getString("LAB_ModifiedSecsAgo_LOWCASE");
        }
        else if (diff < TimeUnit.HOURS.toSeconds(1)) {
            // diff and the divisor are both long, so the division truncates before Math.round sees
            // it: 119 s gives 1 minute, not 2.
            int minutes = Math.round(diff / TimeUnit.MINUTES.toSeconds(1));
            String unit = minutes == 1 ? StringUtils.getString("LAB_Minute_LOWCASE") : StringUtils.getString("LAB_Minutes_LOWCASE");
            return StringUtils.getString("LAB_ModifiedXXAgo", minutes, unit);
        }
        else if (diff < TimeUnit.DAYS.toSeconds(1)) {
            int hours = Math.round(diff / TimeUnit.HOURS.toSeconds(1));
            String unit = hours == 1 ? StringUtils.getString("LAB_hour_LOWCASE") : StringUtils.getString("LAB_hours_LOWCASE");
            return StringUtils.getString("LAB_ModifiedXXAgo", hours, unit);
        }
        else {
            int days = Math.round(diff / TimeUnit.DAYS.toSeconds(1));
            // Days here run from 1 upward because diff is at least one full day; 1 to 6 days are
            // shown as days.
            if (days < 7) {
                String unit = days == 1 ? StringUtils.getString("LAB_Day_LOWCASE") : StringUtils.getString("LAB_Days_LOWCASE");
                return StringUtils.getString("LAB_ModifiedXXAgo", days, unit);
            }
            else if (days < 30) {
                // Covers 7 to 29 days, giving 1 to 4 weeks, e.g. 20 days gives 2 weeks.
                int weeks = days / 7;
                String unit = weeks == 1 ? StringUtils.getString("LAB_Week_LOWCASE") : StringUtils.getString("LAB_Weeks_LOWCASE");
                return StringUtils.getString("LAB_ModifiedXXAgo", weeks, unit);
            }
            else if (days < 365) {
                // Covers 30 to 364 days, giving 1 to 12 months, since 364 / 30 is 12.
                int months = days / 30;
                String unit = months == 1 ? StringUtils.getString("LAB_month_LOWCASE") : StringUtils.getString("LAB_months_LOWCASE");
                return StringUtils.getString("LAB_ModifiedXXAgo", months, unit);
            }
            else if (days < 30000) {
                // Covers 365 to 29999 days, giving 1 to 82 years; older dates fall through to the
                // fixed label below.
                int years = days / 365;
                String unit = years == 1 ? StringUtils.getString("LAB_Year_LOWCASE") : StringUtils.getString("LAB_Years_LOWCASE");
                return StringUtils.getString("LAB_ModifiedXXAgo", years, unit);
            }
            else {
                return StringUtils.getString("LAB_ModfiedForeverAgo_LOWCASE");
            }
        }
    }

    /**
     * Same bucketing as formatModifiedAgo, but a null date or an age of 30000 days or more yields
     * LAB_Older, and under a minute yields LAB_Shortly.
     */
    public static String formatAgo(Date clientModified) {
        if (clientModified == null) {
            return StringUtils.getString("LAB_Older");
        }

        long diff = (new Date().getTime() - clientModified.getTime()) / 1000;
        diff = diff < 0 ? -diff : diff;

        if (diff < TimeUnit.MINUTES.toSeconds(1)) {
            return StringUtils.getString("LAB_Shortly");
        }
        else if (diff < TimeUnit.HOURS.toSeconds(1)) {
            int minutes = Math.round(diff / TimeUnit.MINUTES.toSeconds(1));
            String unit = minutes == 1 ? StringUtils.getString("LAB_Minute_LOWCASE") : StringUtils.getString("LAB_Minutes_LOWCASE");
            return StringUtils.getString("LAB_XXago", minutes, unit);
        }
        else if (diff < TimeUnit.DAYS.toSeconds(1)) {
            int hours = Math.round(diff / TimeUnit.HOURS.toSeconds(1));
            String unit = hours == 1 ? StringUtils.getString("LAB_hour_LOWCASE") : StringUtils.getString("LAB_hours_LOWCASE");
            return StringUtils.getString("LAB_XXago", hours, unit);
        }
        else {
            int days = Math.round(diff / TimeUnit.DAYS.toSeconds(1));
            if (days < 7) {
                String unit = days == 1 ? StringUtils.getString("LAB_Day_LOWCASE") : StringUtils.getString("LAB_Days_LOWCASE");
                return StringUtils.getString("LAB_XXago", days, unit);
            }
            else if (days < 30) {
                int weeks = days / 7;
                String unit = weeks == 1 ? StringUtils.getString("LAB_Week_LOWCASE") : StringUtils.getString("LAB_Weeks_LOWCASE");
                return StringUtils.getString("LAB_XXago", weeks, unit);
            }
            else if (days < 365) {
                int months = days / 30;
                String unit = months == 1 ? StringUtils.getString("LAB_month_LOWCASE") : StringUtils.getString("LAB_months_LOWCASE");
                return StringUtils.getString("LAB_XXago", months, unit);
            }
            else if (days < 30000) {
                int years = days / 365;
                String unit = years == 1 ? StringUtils.getString("LAB_Year_LOWCASE") : StringUtils.getString("LAB_Years_LOWCASE");
                return StringUtils.getString("LAB_XXago", years, unit);
            }
            else {
                return StringUtils.getString("LAB_Older");
            }
        }
    }

    /**
     * Formats as [h:]m:ss, with seconds padded to two digits but minutes not, and hours shown only
     * when non-zero; 3,725,000 ms gives "1:2:05", while 65,000 ms gives "1:05".
     */
    public static String formatDuration(long milliseconds) {
        String duration = "";
        int hours = (int)((milliseconds / (1000 * 60 * 60)));
        int minutes = (int)(((milliseconds % (1000 * 60 * 60)) / (1000 * 60)));
        int seconds = (int)((((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000));

        if (hours > 0) {
            duration += hours + ":";
        }

        String secondsString;
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = String.valueOf(seconds);
        }

        duration += minutes + ":" + secondsString;
        return duration;
    }

    /**
     * Adds 20 points for each of five checks: length over 4, mixed case, digits mixed with other
     * characters, a listed special character, and length over 12. The password must not be null.
     * For example, "Abc12345!" passes the first four checks and scores 80.
     */
    public static int passwordStrength(String password) {
        final int CHECK_AMOUNT_BASE = 20;
        int strength = 0;

        if (password.length() > 4) {
            strength += CHECK_AMOUNT_BASE;
        }

        // True only if upper- and lower-casing with English rules both change the text, i.e. it
        // holds at least one lowercase and one uppercase letter.
        if (!password.toUpperCase(Locale.ENGLISH).equals(password) && !password.toLowerCase(Locale.ENGLISH).equals(password)) {
            strength += CHECK_AMOUNT_BASE;
        }

        Pattern numbers = Pattern.compile("[0-9]");
        Matcher match = numbers.matcher(password);
        int count = 0;
        while (match.find()) {
            count++;
        }

        // A password made only of digits earns nothing here, since the count then equals the
        // length.
        if (count != 0 && password.length() > count) {
            strength += CHECK_AMOUNT_BASE;
        }

        Pattern specialChars = Pattern.compile("[@^!$%&/()=\\[\\]\\\\}+*~#'_,.;:<>|-]");
        match = specialChars.matcher(password);
        count = 0;
        while (match.find()) {
            count++;
        }

        if (count != 0) {
            strength += CHECK_AMOUNT_BASE;
        }

        if(password.length() > 12) {
            strength += CHECK_AMOUNT_BASE;
        }

        if (strength > 100) {
            strength = 100;
        } else if (strength < 0) {
            strength = 0;
        }

        return strength;
    }
}
