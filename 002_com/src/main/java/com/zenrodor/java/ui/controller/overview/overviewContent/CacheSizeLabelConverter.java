/*
 * Translates the four cache sizes, in bytes, to display labels and back. Each size is the label's
 * megabyte figure times 1,048,576, so 500 MB is 524,288,000.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import javafx.util.StringConverter;

// Converts cache size values in bytes to and from their display labels
class CacheSizeLabelConverter extends StringConverter<Double> {
   final SettingsController settingsController;

   CacheSizeLabelConverter(SettingsController controller) {
      this.settingsController = controller;
   }

   @Override
   public String toString(Double value) {
      // Matches on the truncated int value, so a null value throws and any size not listed gets an
      // empty label.
      switch(value.intValue()) {
      case 524288000:
         return "500 MB";
      case 1048576000:
         return "1 GB";
      case 1572864000:
         return "1.5 GB";
      case 2097152000:
         return "2 GB";
      default:
         return "";
      }
   }

   @Override
   public Double fromString(String label) {
      switch(label) {
      case "500 MB":
         return 5.24288E8D;
      case "1 GB":
         return 1.048576E9D;
      case "1.5 GB":
         return 1.572864E9D;
      case "2 GB":
         return 2.097152E9D;
      default:
         // Any other label yields the number before the first space, so "3 GB" gives 3.0, and a
         // label without a space throws from substring.
         return Double.valueOf(Double.parseDouble(label.substring(0, label.indexOf(" "))));
      }
   }
}
