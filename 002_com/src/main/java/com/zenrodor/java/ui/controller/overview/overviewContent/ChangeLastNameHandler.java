/*
 * Saves the typed last name through the SDK when the change-last-name dialog is confirmed. It then
 * refreshes the user details in the settings view and the overview and closes the dialog.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

class ChangeLastNameHandler implements EventHandler {
   final TextField textField;
   final CustomDialog changeLastNameDialog;
   final SettingsController settingsController;

   ChangeLastNameHandler(SettingsController controller, TextField field, CustomDialog dialog) {
      this.settingsController = controller;
      this.textField = field;
      this.changeLastNameDialog = dialog;
   }

   @Override
   public void handle(Event event) {
      try {
         // Each call gets a fresh CancellationToken. If setLastName throws, the refresh and hide
         // steps are skipped and the dialog stays open.
         this.settingsController.zenrodorApp.SDK().setLastName(this.textField.getText(), new CancellationToken());
         this.settingsController.setUserInfo();
         this.changeLastNameDialog.hide();
         this.settingsController.overviewController.setUserInformation();
      } catch (ApiException e) {
         // API failures show a generic server-error popup over the overview's ground pane, while
         // cancellation below is only logged.
         new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_InternalServerError"), this.settingsController.overviewGroundPane);
         e.printStackTrace();
      } catch (CancelledException e) {
         e.printStackTrace();
      }

   }
}
