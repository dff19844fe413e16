package com.zenrodor.java.ui.controller.overview.overviewContent;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;

/**
 * Sets the trust button enabled or disabled
 *
 */
class AddProviderControllerClosure19 implements ChangeListener<Boolean> {

    final Button trustButton;
    final AddProviderController controller;

    AddProviderControllerClosure19(AddProviderController controller, Button trustButton) {
        this.controller = controller;
        this.trustButton = trustButton;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
        trustButton.setDisable(!arg2.booleanValue());
    }
}
