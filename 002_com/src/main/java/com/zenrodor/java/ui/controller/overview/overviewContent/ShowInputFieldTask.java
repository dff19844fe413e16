/*
 * Wraps a provider input field event in a Runnable that asks the controller to show the
 * single-field input dialog.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderInputFieldEvent;

/**
 * Shows an input field for the event's item
 *
 */
class ShowInputFieldTask implements Runnable {

    final ProviderInputFieldEvent event;
    final AddProviderController controller;

    ShowInputFieldTask(AddProviderController controller, ProviderInputFieldEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        // Only the storage type and the callback are taken from the event; the callback later
        // receives the entered text.
        controller.showInputField(event.getStorageType(), event.getInputFieldCallback());
    }
}
