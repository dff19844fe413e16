package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderQuotaEvent;

/**
 * Shows input dialog to ask for user and password
 *
 *
 */
class ShowUserPasswordInputTask implements Runnable {

    final ProviderQuotaEvent event;
    final AddProviderController controller;

    ShowUserPasswordInputTask(AddProviderController controller, ProviderQuotaEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        controller.showUserPasswordInput(event.getStorageType(), event.getQuotaCallback());
    }
}
