/*
 * Answers a provider's request for app credentials with nothing: when run, it responds on the
 * event's data with null and false and shows no UI.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderDataEvent;

/**
 * Answers the callback of the event with null and false
 *
 */
class EmptyAppCredentialsResponseTask implements Runnable {

    final ProviderDataEvent event;
    final AddProviderController controller;


    EmptyAppCredentialsResponseTask(AddProviderController controller, ProviderDataEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        // Only the event is used; no controller state is read or changed.
        event.getData().respond(null, false);
    }
}
