/*
 * Disables the change-last-name dialog's OK button while its text field is empty.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

class LastNameInputListener implements ChangeListener<String> {
   final CustomDialog changeLastNameDialog;
   final TextField textField;
   final SettingsController settingsController;

   LastNameInputListener(SettingsController controller, CustomDialog dialog, TextField field) {
      this.settingsController = controller;
      this.changeLastNameDialog = dialog;
      this.textField = field;
   }

   @Override
   public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
      // Only exactly empty text counts, so a name of just spaces still enables OK. The listener's
      // arguments go unused and the field is read directly.
      this.changeLastNameDialog.setOkButtonDisabled(this.textField.getText().equals(""));
   }
}
