/*
 * Turns timestamps, durations and passwords into display values. The two relative-time formatters
 * sort elapsed seconds into minute, hour, day, week, month or year buckets and fill a localized
 * template. The duration formatter renders milliseconds as clock text. The scorer adds 20 points
 * for each password rule it meets. All methods are static and keep no state, but the time
 * formatters read the current clock on every call, so the same date gives different text as time
 * passes.
 */
package com.zenrodor.java.ui.display;

import com.zenrodor.java.core.Localization;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides functions to display dates, durations and password strength
 */
public class PasswordStrength {

    /**
     * Formats the time since the given date as a localized "modified ... ago" text
     */
    public static String formatModifiedAgo(Date date) {
        // A null date yields the fixed forever-ago label instead of a count.
        if (date == null) {
            return Localization.getString("LAB_ModifiedForeverAgo_LOWCASE");
        }
        // Elapsed whole seconds; integer division truncates, so 59.9 s counts as 59.
        long diff = (new Date().getTime() - date.getTime()) / (1000);

        // A date in the future is measured by its distance, so a date 5 minutes ahead also reads
        // as 5 minutes.
        if (diff < 0) {
            diff = -diff;
        }

        String timeUnit;
        long result;

        if (diff < 60) {
            return Localization.getString("LAB_ModifiedSecsAgo_LOWCASE");
        } else if (diff < 60 * 60) {
            // Integer division truncates before the rounding, so 119 s yields 1 minute and 3599 s
            // yields 59 minutes.
            result = Math.round(diff / (60));

            // The singular label is used only for exactly one; zero cannot occur here because diff
            // is at least 60.
            if (result == 1) {
                timeUnit = Localization.getString("LAB_Minute_LOWCASE");
            } else {
                timeUnit = Localization.getString("LAB_Minutes_LOWCASE");
            }
        } else if (diff < 60 * 60 * 24) {
            result = Math.round(diff / (60 * 60));

            if (result == 1) {
                timeUnit = Localization.getString("LAB_hour_LOWCASE");
            } else {
                timeUnit = Localization.getString("LAB_hours_LOWCASE");
            }
        } else {
            // From here diff holds whole days, e.g. 200000 s becomes 2 days.
            diff = Math.round(diff / (60 * 60 * 24));

            if (diff < 7) {
                result = diff;

                if (diff == 1) {
                    timeUnit = Localization.getString("LAB_Day_LOWCASE");
                } else {
                    timeUnit = Localization.getString("LAB_Days_LOWCASE");
                }
            } else if (diff < 30) {
                // Weeks cover 7 to 29 days; 13 days gives 1 week and 20 days gives 2 weeks.
                result = diff / 7;

                if (result == 1) {
                    timeUnit = Localization.getString("LAB_Week_LOWCASE");
                } else {
                    timeUnit = Localization.getString("LAB_Weeks_LOWCASE");
                }

            } else if (diff < 365) {
                // A month counts as 30 days, so 364 days gives 12 months.
                result = diff / 30;

                if (result == 1) {
                    timeUnit = Localization.getString("LAB_month_LOWCASE");
                } else {
                    timeUnit = Localization.getString("LAB_months_LOWCASE");
                }
            } else if (diff >= 30000) {
                // Reached only for 30000 days or more, where the forever-ago label replaces a year
                // count.
                return Localization.getString("LAB_ModifiedForeverAgo_LOWCASE");
            } else {
                // A year counts as 365 days: 400 days gives 1 year, 800 days gives 2.
                result = diff / 365;

                if (result == 1) {
                    timeUnit = Localization.getString("LAB_Year_LOWCASE");
                } else {
                    timeUnit = Localization.getString("LAB_Years_LOWCASE");
                }

            }
        }

        // The count is narrowed to int and passed with the unit label into the localized template.
        return Localization.getString("LAB_ModifiedXXAgo", (int) result, timeUnit);
    }

    /**
     * Formats the time since the given date as a localized "... ago" text
     *
     * @return String (X hours ago)
     */
    public static String formatAgo(Date date) {
        // Uses the same bucketing as formatModifiedAgo but with the plain ago labels; null maps to
        // the older label.
        if (date == null) {
            return Localization.getString("LAB_Older");
        }
        long diff = (new Date().getTime() - date.getTime()) / (1000);

        if (diff < 0) {
            diff = -diff;
        }

        String timeUnit;
        long result;

        // Anything under a minute reads as shortly rather than as a seconds count.
        if (diff < 60) {
            return Localization.getString("LAB_Shortly");
        } else if (diff < 60 * 60) {

            result = Math.round(diff / (60));

            if (result == 1) {
                timeUnit = Localization.getString("LAB_Minute_LOWCASE");
            } else {
                timeUnit = Localization.getString("LAB_Minutes_LOWCASE");
            }

        } else if (diff < 60 * 60 * 24) {

            result = Math.round(diff / (60 * 60));

            if (result == 1) {
                timeUnit = Localization.getString("LAB_hour_LOWCASE");
            } else {
                timeUnit = Localization.getString("LAB_hours_LOWCASE");
            }

        } else {
            diff = Math.round(diff / (60 * 60 * 24));

            if (diff < 7) {
                result = diff;
                if (diff == 1) {
                    timeUnit = Localization.getString("LAB_Day_LOWCASE");
                } else {
                    timeUnit = Localization.getString("LAB_Days_LOWCASE");
                }
            } else if (diff < 30) {

                result = diff / 7;
                if (result == 1) {
                    timeUnit = Localization.getString("LAB_Week_LOWCASE");
                } else {
                    timeUnit = Localization.getString("LAB_Weeks_LOWCASE");
                }

            } else if (diff < 365) {

                result = diff / 30;
                if (result == 1) {
                    timeUnit = Localization.getString("LAB_month_LOWCASE");
                } else {
                    timeUnit = Localization.getString("LAB_months_LOWCASE");
                }

            } else if (diff >= 30000) {

                // Dates 30000 days or more away share the label used for null.
                return Localization.getString("LAB_Older");

            } else {

                result = diff / 365;
                if (result == 1) {
                    timeUnit = Localization.getString("LAB_Year_LOWCASE");
                } else {
                    timeUnit = Localization.getString("LAB_Years_LOWCASE");
                }

            }
        }

        return Localization.getString("LAB_XXago", (int) result, timeUnit);
    }

    /**
     * Formats a duration in milliseconds as [h:]m:ss
     */
    public static String formatDuration(long duration) {
        String time = "";
        // Example: 3725000 ms splits into 1 hour, 2 minutes and 5 seconds through these three
        // divisions.
        int hours = (int) (duration / (60 * 60 * 1000));
        int minutes = (int) (duration % (60 * 60 * 1000)) / (60 * 1000);
        int seconds = (int) (duration % (60 * 60 * 1000) % (60 * 1000) / 1000);

        // Hours appear only when nonzero, so 125000 ms renders as 2:05 and 3725000 ms as 1:2:05;
        // minutes are never zero-padded.
        if (hours > 0) {
            time += hours + ":";
        }

        // Only seconds get a leading zero, keeping them two digits wide.
        if (seconds < 10) {
            time += minutes + ":" + "0" + seconds;
        } else {
            time += minutes + ":" + seconds;
        }

        return time;
    }

    /**
     * Checks the password strength and returns a score from 0 to 100.
     */
    public static int passwordStrength(String input) {
        // Five independent checks each add 20, so the score is always one of 0, 20, 40, 60, 80 or
        // 100; input must not be null, since length() would throw.
        int result = 0;

        // Passes only when the input is longer than 4 characters.
        if (input.length() > 4) {
            result += 20;
        }

        // The string must change under both uppercasing and lowercasing, which needs at least one
        // lowercase and one uppercase letter.
        if (!input.toUpperCase(Locale.ENGLISH).equals(input)
                && !input.toLowerCase(Locale.ENGLISH).equals(input)) {
            result += 20;
        }

        {
            Pattern pattern = Pattern.compile("[0-9]");
            Matcher matcher = pattern.matcher(input);
            int number = 0;

            while (matcher.find()) {
                number++;
            }

            // Digits must be present but must not make up the whole input: "1234" earns nothing,
            // "a1" earns 20.
            if (number != 0 && input.length() > number) {
                result += 20;
            }
        }

        {
            // Any single character from this punctuation set earns the points; further matches add
            // nothing.
            Pattern pattern = Pattern.compile("[@^!$%&/()=\\[\\]\\\\}+*~#'_,.;:<>|-]");
            Matcher matcher = pattern.matcher(input);
            int number = 0;

            while (matcher.find()) {
                number++;
            }

            if (number != 0) {
                result += 20;
            }
        }

        // A password longer than 12 also meets the first rule, so 13 characters already earn 40
        // from length alone.
        if (input.length() > 12) {
            result += 20;
        }

        // Keeps the result within 0 to 100; e.g. "Pass1word!xyz" meets all five rules and sums to
        // exactly 100.
        if (result > 100) {
            result = 100;
        } else if (result < 0) {
            result = 0;
        }

        return result;
    }

}
