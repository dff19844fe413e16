/*
 * Disables the change-first-name dialog's OK button while its text field is empty.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

class FirstNameInputListener implements ChangeListener<String> {
   final CustomDialog changeFirstNameDialog;
   final TextField textField;
   final SettingsController settingsController;

   FirstNameInputListener(SettingsController controller, CustomDialog dialog, TextField field) {
      this.settingsController = controller;
      this.changeFirstNameDialog = dialog;
      this.textField = field;
   }

   @Override
   public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
      // Only exactly empty text counts, so a name of just spaces still enables OK. The listener's
      // arguments go unused and the field is read directly.
      this.changeFirstNameDialog.setOkButtonDisabled(this.textField.getText().equals(""));
   }
}
