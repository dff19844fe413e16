/*
 * Applies a new email address when the change-email dialog is confirmed, sending the typed address
 * and the account password to the SDK. On success it refreshes the user details held by the
 * settings view and the overview, then closes the dialog. On failure the dialog stays open and
 * shows either the password message or an error popup.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;
import com.zenrodor.java.ui.util.ui.ValidationController;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

class ChangeEmailHandler implements EventHandler {
   final ValidationController passwordValidationController;
   final ValidationController emailValidationController;
   final TextField textField;
   final AdvancedPasswordField passwordField;
   final CustomDialog changeEmailDialog;
   final SettingsController settingsController;

   ChangeEmailHandler(SettingsController controller, ValidationController passwordValidation, ValidationController emailValidation, TextField field, AdvancedPasswordField passwordField, CustomDialog dialog) {
      this.settingsController = controller;
      this.passwordValidationController = passwordValidation;
      this.emailValidationController = emailValidation;
      this.textField = field;
      this.passwordField = passwordField;
      this.changeEmailDialog = dialog;
   }

   @Override
   public void handle(Event event) {
      // Both messages are cleared first so that one left from an earlier attempt does not linger
      // after this one.
      this.passwordValidationController.setVisible(false);
      this.emailValidationController.setVisible(false);

      try {
         // Each call gets a fresh CancellationToken, and the refresh and hide steps below run only
         // if changeEmail returns without throwing.
         this.settingsController.zenrodorApp.SDK().changeEmail(this.textField.getText(), this.passwordField.getText(), new CancellationToken());
         this.settingsController.setUserInfo();
         this.changeEmailDialog.hide();
         this.settingsController.overviewController.setUserInformation();
      } catch (CryptoAbortException e) {
         this.passwordValidationController.setVisible(true);
         e.printStackTrace();
      } catch (CryptoException2 | ApiException e) {
         new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_InternalServerError"), this.settingsController.overviewGroundPane);
         e.printStackTrace();
      } catch (CancelledException e) {
         // Cancellation is only logged and leaves the dialog as it was.
         e.printStackTrace();
      }

   }
}
