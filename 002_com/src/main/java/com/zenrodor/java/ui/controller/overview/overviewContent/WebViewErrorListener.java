/*
 * Reacts to errors reported by the web view. Each new error stops the dialog's spinner and hides
 * the dialog, but an error popup appears only while no redirect URI has been accepted.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listens to errors occurring in the webview; shows them unless the redirect URI was already used
 *
 */
class WebViewErrorListener implements ChangeListener<Throwable> {

    final CustomDialog webviewDialog;
    /**
     * This flag is set to true by WebViewLocationListener once its listener accepts a location,
     * and it is checked here to silence the popup.
     */
    final AtomicBoolean usedRedirectUri;
    final AddProviderController controller;

    WebViewErrorListener(AddProviderController controller, CustomDialog webviewDialog, AtomicBoolean usedRedirectUri) {

        this.controller = controller;
        this.webviewDialog = webviewDialog;
        this.usedRedirectUri = usedRedirectUri;
    }

    @Override
    public void changed(ObservableValue<? extends Throwable> observable, Throwable oldValue, Throwable newValue) {
        // The spinner is stopped on every error, whether or not a popup follows.
        controller.stopSpin(webviewDialog);
        // Once a redirect has been accepted, the errors that come after it are not shown, but the
        // dialog is still hidden.
        if (!usedRedirectUri.get()) {
            // The popup shows the error's message and is placed on the controller's overview
            // ground pane.
            new ErrorPopup(StringUtils.getString("LAB_Error"), newValue.getMessage(),
                    controller.overviewGroundPane);
        }
        webviewDialog.hide();
    }
}
