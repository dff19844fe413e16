/*
 * Runs on edits in the change-password dialog. It keeps OK disabled while any of the three
 * password fields is empty and updates the strength indicator from the new password.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;
import com.zenrodor.java.ui.util.ui.StrengthIndicator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class NewPasswordInputListener implements ChangeListener<String> {
   final CustomDialog changePasswordDialog;
   final AdvancedPasswordField oldPassword;
   final AdvancedPasswordField newPassword;
   final AdvancedPasswordField repeatNewPassword;
   final StrengthIndicator strengthIndicator;
   final SettingsController settingsController;

   NewPasswordInputListener(SettingsController controller, CustomDialog dialog, AdvancedPasswordField oldField, AdvancedPasswordField newField, AdvancedPasswordField repeatField, StrengthIndicator indicator) {
      this.settingsController = controller;
      this.changePasswordDialog = dialog;
      this.oldPassword = oldField;
      this.newPassword = newField;
      this.repeatNewPassword = repeatField;
      this.strengthIndicator = indicator;
   }

   @Override
   public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
      // All three fields are read again rather than trusting newValue, so the rule is the same
      // whichever field fired.
      this.changePasswordDialog.setOkButtonDisabled(this.oldPassword.getText().equals("") || this.newPassword.getText().equals("") || this.repeatNewPassword.getText().equals(""));
      // Strength is always rated from the new-password field, even when another field fired this
      // listener, and empty text is rated too.
      this.strengthIndicator.setStrengthLevel(this.newPassword.getText());
   }
}
