/*
 * Disables the remember-password dialog's OK button while its password field is empty.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class RememberPasswordInputListener implements ChangeListener<String> {
   final CustomDialog passwordDialog;
   final AdvancedPasswordField passwordField;
   final SettingsController settingsController;

   RememberPasswordInputListener(SettingsController controller, CustomDialog dialog, AdvancedPasswordField field) {
      this.settingsController = controller;
      this.passwordDialog = dialog;
      this.passwordField = field;
   }

   @Override
   public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
      // The field is read directly instead of using newValue. Only an exactly empty string counts,
      // so a password made of spaces enables OK.
      this.passwordDialog.setOkButtonDisabled(this.passwordField.getText().equals(""));
   }
}
