/*
 * Wraps a provider event in a Runnable that asks the controller to show the dialog for user name
 * and password.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderUserPasswordEvent;

/**
 * Shows input dialog to ask for user and password
 *
 *
 */
class ShowUserPasswordInputTask implements Runnable {

    final ProviderUserPasswordEvent event;
    final AddProviderController controller;

    ShowUserPasswordInputTask(AddProviderController controller, ProviderUserPasswordEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        // The storage type and the event's callback are passed on, so the credentials entered
        // return to the event's source.
        controller.showUserPasswordInput(event.getStorageType(), event.getUserPasswordCallback());
    }
}
