package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderItemEvent;

/**
 * Shows an input field for the event's item
 *
 */
class ShowInputFieldTask implements Runnable {

    final ProviderItemEvent event;
    final AddProviderController controller;

    ShowInputFieldTask(AddProviderController controller, ProviderItemEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        controller.showInputField(event.getStorageType(), event.getItemCallback());
    }
}
