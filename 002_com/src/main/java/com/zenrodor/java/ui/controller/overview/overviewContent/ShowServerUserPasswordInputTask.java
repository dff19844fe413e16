/*
 * Wraps a provider event in a Runnable that asks the controller to show the dialog for server,
 * user name and password.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderServerUserPasswordEvent;

/**
 * Shows input dialog to ask for server / user / password
 *
 */
class ShowServerUserPasswordInputTask implements Runnable {

    final ProviderServerUserPasswordEvent event;
    final AddProviderController controller;

    ShowServerUserPasswordInputTask(AddProviderController controller, ProviderServerUserPasswordEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        // The event's callback is passed on unchanged, so the three values entered in the dialog
        // return to whoever raised the event.
        controller.showServerUserPasswordInput(event.getStorageType(), event.getServerUserPasswordCallback());
    }
}
