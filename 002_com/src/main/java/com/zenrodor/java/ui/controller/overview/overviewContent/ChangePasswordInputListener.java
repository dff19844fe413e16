/*
 * Keeps the change-password dialog's OK button disabled while any of its three password fields is
 * empty.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class ChangePasswordInputListener implements ChangeListener<String> {
   final CustomDialog changePasswordDialog;
   final AdvancedPasswordField oldPassword;
   final AdvancedPasswordField newPassword;
   final AdvancedPasswordField repeatNewPassword;
   final SettingsController settingsController;

   ChangePasswordInputListener(SettingsController controller, CustomDialog dialog, AdvancedPasswordField oldField, AdvancedPasswordField newField, AdvancedPasswordField repeatField) {
      this.settingsController = controller;
      this.changePasswordDialog = dialog;
      this.oldPassword = oldField;
      this.newPassword = newField;
      this.repeatNewPassword = repeatField;
   }

   @Override
   public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
      // The event's values are ignored and all three fields are read again, so one instance works
      // whichever field it is attached to. Only emptiness is tested, not whether the new and
      // repeated passwords match.
      this.changePasswordDialog.setOkButtonDisabled(this.oldPassword.getText().equals("") || this.newPassword.getText().equals("") || this.repeatNewPassword.getText().equals(""));
   }
}
