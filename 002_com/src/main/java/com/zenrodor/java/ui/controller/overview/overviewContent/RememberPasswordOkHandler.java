/*
 * Submits the typed password to the SDK's rememberPassword when the remember-password dialog is
 * confirmed, and closes the dialog only when that call succeeds. On failure the dialog stays open:
 * a crypto abort shows the validation message, other crypto errors show an error popup, and
 * cancellation is only logged.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;
import com.zenrodor.java.ui.util.ui.ValidationController;

import javafx.event.Event;
import javafx.event.EventHandler;

class RememberPasswordOkHandler implements EventHandler {
   final AdvancedPasswordField passwordField;
   final CustomDialog passwordDialog;
   final ValidationController validationController;
   final SettingsController settingsController;

   RememberPasswordOkHandler(SettingsController controller, AdvancedPasswordField field, CustomDialog dialog, ValidationController validation) {
      this.settingsController = controller;
      this.passwordField = field;
      this.passwordDialog = dialog;
      this.validationController = validation;
   }

   @Override
   public void handle(Event event) {
      try {
         // A fresh CancellationToken is created for each attempt, and the dialog stays open if
         // this call throws.
         this.settingsController.zenrodorApp.SDK().rememberPassword(this.passwordField.getText(), new CancellationToken());
         // Unlike the cancel handler, this handler does not touch the remember-password checkbox.
         this.passwordDialog.hide();
      } catch (CryptoException2 e) {
         new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_InternalServerError"), this.settingsController.overviewGroundPane);
         e.printStackTrace();
      } catch (CancelledException e) {
         e.printStackTrace();
      } catch (CryptoAbortException e) {
         // This handler only ever shows the message and never hides it again.
         this.validationController.setVisible(true);
         e.printStackTrace();
      }

   }
}
