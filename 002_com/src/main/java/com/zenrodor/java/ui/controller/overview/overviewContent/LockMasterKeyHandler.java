/*
 * Locks the master key through the SDK when the lock dialog is confirmed, then refreshes the
 * settings view's user details and closes the dialog.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;

class LockMasterKeyHandler implements EventHandler {
   final CustomDialog lockMasterKeyDialog;
   final SettingsController settingsController;

   LockMasterKeyHandler(SettingsController controller, CustomDialog dialog) {
      this.settingsController = controller;
      this.lockMasterKeyDialog = dialog;
   }

   @Override
   public void handle(Event event) {
      this.settingsController.zenrodorApp.SDK().lockMasterKey();
      // The refresh runs after lockMasterKey returns, so it reads the state the lock left behind.
      this.settingsController.setUserInfo();
      this.lockMasterKeyDialog.hide();
   }
}
