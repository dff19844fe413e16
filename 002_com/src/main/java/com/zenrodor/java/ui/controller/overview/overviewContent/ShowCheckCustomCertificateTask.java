/*
 * Wraps a provider certificate event in a Runnable that asks the controller to show the custom
 * certificate dialog for it.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderCertificateEvent;

/**
 * Shows the dialog for checking a custom certificate
 *
 */
class ShowCheckCustomCertificateTask implements Runnable {

    final ProviderCertificateEvent event;
    final AddProviderController controller;

    ShowCheckCustomCertificateTask(AddProviderController controller, ProviderCertificateEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        // The storage type, the certificate details and the event's own callback are passed on
        // unchanged, so the user's decision goes back to whoever raised the event.
        controller.showCheckCustomCertificate(event.getStorageType(), event.getCertificateInfo(), event.getCertificateCallback());
    }
}
