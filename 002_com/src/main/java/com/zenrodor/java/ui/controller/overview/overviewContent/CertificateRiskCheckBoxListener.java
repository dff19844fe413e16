/*
 * Ties the trust button to a checkbox: each change of the checked state enables or disables the
 * button.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;

/**
 * Sets the trust button enabled or disabled
 *
 */
class CertificateRiskCheckBoxListener implements ChangeListener<Boolean> {

    final Button trustButton;
    final AddProviderController controller;

    CertificateRiskCheckBoxListener(AddProviderController controller, Button trustButton) {
        this.controller = controller;
        this.trustButton = trustButton;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // A new value of true enables the trust button and false disables it, so trusting needs
        // the box ticked.
        trustButton.setDisable(!newValue.booleanValue());
    }
}
