/*
 * Reports that a custom certificate was declined. When the action fires, it answers the
 * certificate callback with (false, false) and then hides the certificate dialog.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.callbacks.CustomCertificateCallback;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Hands the decision (false, false) of showCheckCustomCertificate to its listener and closes the dialog
 *
 */
class CertificateDeclineHandler implements EventHandler<ActionEvent> {

    final CustomCertificateCallback listener;
    final CustomDialog checkCustomCertificateDialog;
    final AddProviderController controller;

    CertificateDeclineHandler(AddProviderController controller, CustomCertificateCallback listener,
            CustomDialog checkCustomCertificateDialog) {
        this.controller = controller;
        this.listener = listener;
        this.checkCustomCertificateDialog = checkCustomCertificateDialog;
    }

    @Override
    public void handle(ActionEvent event) {
        // Both flags are false, which tells this answer apart from Accept (true, false) and Cancel
        // (false, true).
        listener.onStateChanged(false, false);
        // The dialog closes only after the listener has been told of the decision.
        checkCustomCertificateDialog.hide();
    }
}
