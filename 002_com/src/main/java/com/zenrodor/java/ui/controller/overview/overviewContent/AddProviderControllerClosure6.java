package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderPathsEvent;

/**
 * Shows a list selection dialog
 *
 */
class AddProviderControllerClosure6 implements Runnable {

    final ProviderPathsEvent event;
    final AddProviderController controller;

    AddProviderControllerClosure6(AddProviderController controller, ProviderPathsEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        controller.showListSelection(event.getStorageType(), event.getPaths(), event.getCallback());
    }
}
