/*
 * Wraps a provider URI event in a Runnable that asks the controller to show a web view.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderUriEvent;

/**
 * Shows a webview for the URI of the event.
 *
 */
class ShowWebViewTask implements Runnable {

    final ProviderUriEvent event;
    final AddProviderController controller;

    ShowWebViewTask(AddProviderController controller, ProviderUriEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        // The URI is what gets loaded, and the target goes along to the controller with it.
        controller.showWebView(event.getUri(), event.getTarget());
    }
}
