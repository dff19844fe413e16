/*
 * Wraps a provider paths event in a Runnable that asks the controller to show the list selection
 * dialog.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderPathsEvent;

/**
 * Shows a list selection dialog
 *
 */
class ShowListSelectionTask implements Runnable {

    final ProviderPathsEvent event;
    final AddProviderController controller;

    ShowListSelectionTask(AddProviderController controller, ProviderPathsEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        // The event's paths become the choices, and its callback later receives the index the user
        // picked.
        controller.showListSelection(event.getStorageType(), event.getPaths(), event.getCallback());
    }
}
