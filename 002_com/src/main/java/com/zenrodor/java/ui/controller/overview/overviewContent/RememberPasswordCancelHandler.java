/*
 * Handles cancelling the remember-password dialog by closing it and clearing the settings view's
 * remember-password checkbox, so the box is not left selected when no password was given.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class RememberPasswordCancelHandler implements EventHandler<ActionEvent> {
   final CustomDialog passwordDialog;
   final SettingsController settingsController;

   RememberPasswordCancelHandler(SettingsController controller, CustomDialog dialog) {
      this.settingsController = controller;
      this.passwordDialog = dialog;
   }

   @Override
   public void handle(ActionEvent event) {
      this.passwordDialog.hide();
      this.settingsController.rememberPasswordBox.setSelected(false);
   }
}
