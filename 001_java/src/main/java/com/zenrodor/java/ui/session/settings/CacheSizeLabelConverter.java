/*
 * Maps four fixed cache sizes, given as byte counts, to display labels and back, as a JavaFX
 * StringConverter.
 */
package com.zenrodor.java.ui.session.settings;

import javafx.util.StringConverter;

class CacheSizeLabelConverter extends StringConverter<Double> {

    final SettingsController controller;

    CacheSizeLabelConverter(SettingsController controller) {
        this.controller = controller;
    }

    @Override
    public String toString(Double object) {
        // The value is truncated to int before matching, so only exact byte counts get a label,
        // such as 500*1024*1024 = 524288000 giving "500 MB"; any other value gets an empty string.
        switch (object.intValue()) {
            case 500 * 1024 * 1024:
                return "500 MB";
            case 1000 * 1024 * 1024:
                return "1 GB";
            case 1500 * 1024 * 1024:
                return "1.5 GB";
            case 2000 * 1024 * 1024:
                return "2 GB";
            default:
                return "";
        }
    }

    @Override
    public Double fromString(String string) {
        switch (string) {
            case "500 MB":
                return (double) (500 * 1024 * 1024);
            case "1 GB":
                return (double) (1000 * 1024 * 1024);
            case "1.5 GB":
                return (double) (1500 * 1024 * 1024);
            case "2 GB":
                return (double) (2000 * 1024 * 1024);
            default:
                // Any other label is read as the number before its first space, so "750 MB" gives
                // 750.0.
                return Double.parseDouble(string.substring(0, string.indexOf(" ")));
        }
    }
}
