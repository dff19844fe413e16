/*
 * Stops the web view dialog's spinner once page loading has made enough progress, so the user can
 * see the partly loaded page.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Monitors the loading progress of the webview and stops the spinner once it reaches 0.4
 *
 */
class WebViewProgressListener implements ChangeListener<Number> {

    final CustomDialog webviewDialog;
    final AddProviderController controller;

    WebViewProgressListener(AddProviderController controller, CustomDialog webviewDialog) {
        this.controller = controller;
        this.webviewDialog = webviewDialog;
    }

    @Override
    public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
        // Any value of 0.4 or more stops the spinner: 0.35 leaves it spinning, while 0.5 and 1.0
        // both stop it. stopSpin is therefore called again on each later rise. The cast unboxes
        // the value as a Double.
        if ((double) newValue >= 0.4) {
            controller.stopSpin(webviewDialog);
        }
    }
}
