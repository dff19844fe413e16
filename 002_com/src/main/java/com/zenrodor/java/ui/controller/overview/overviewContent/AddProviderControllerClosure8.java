package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderQuotaEvent;

/**
 * Shows input dialog to ask for user and password
 *
 *
 */
class AddProviderControllerClosure8 implements Runnable {

    final ProviderQuotaEvent event;
    final AddProviderController controller;

    AddProviderControllerClosure8(AddProviderController controller, ProviderQuotaEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        controller.showUserPasswordInput(event.getStorageType(), event.getQuotaCallback());
    }
}
