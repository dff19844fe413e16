/*
 * Checks the change-email dialog again on each edit. It enables OK only when a password is entered
 * and the address passes EmailValidation.checkValidEmail, and shows the email message whenever the
 * address fails.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;
import com.zenrodor.java.ui.util.ui.EmailValidation;
import com.zenrodor.java.ui.util.ui.ValidationController;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

class EmailInputListener implements ChangeListener<String> {
   final CustomDialog changeEmailDialog;
   final AdvancedPasswordField passwordField;
   final EmailValidation emailValidation;
   final TextField textField;
   final ValidationController emailValidationController;
   final SettingsController settingsController;

   EmailInputListener(SettingsController controller, CustomDialog dialog, AdvancedPasswordField passwordField, EmailValidation validation, TextField field, ValidationController validationController) {
      this.settingsController = controller;
      this.changeEmailDialog = dialog;
      this.passwordField = passwordField;
      this.emailValidation = validation;
      this.textField = field;
      this.emailValidationController = validationController;
   }

   @Override
   public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
      // The fields are read afresh rather than taken from newValue, so the same rule holds whether
      // this listener watches the email field or the password field. For example, a valid address
      // with an empty password still leaves OK disabled.
      this.changeEmailDialog.setOkButtonDisabled(this.passwordField.getText().equals("") || !EmailValidation.checkValidEmail(this.textField.getText()));
      // The message depends on the address alone, so it can show even while the password is empty.
      this.emailValidationController.setVisible(!EmailValidation.checkValidEmail(this.textField.getText()));
   }
}
