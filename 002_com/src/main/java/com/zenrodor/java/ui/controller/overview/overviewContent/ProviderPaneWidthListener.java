/*
 * Makes the provider anchor pane and flow pane follow a width property: each width change sets
 * both preferred widths.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Syncs the width of the provider panes
 *
 */
class ProviderPaneWidthListener implements ChangeListener<Number> {

    final AddProviderController controller;

    ProviderPaneWidthListener(AddProviderController controller) {
        this.controller = controller;
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newWidth) {
        // Both panes get 10 pixels less than the observed width; for example, a new width of 810
        // gives each pane 800. The cast unboxes the value as a Double.
        controller.providerAnchorPane.setPrefWidth((double) newWidth - 10);
        controller.providerFlowPane.setPrefWidth((double) newWidth - 10);
    }
}
