/*
 * Watches the web engine's location for the allowed redirect target. On the first location the
 * callback accepts, it marks the redirect as used, stops listening and hands that location to the
 * callback.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.callbacks.RedirectUriListener;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.web.WebEngine;

/**
 * Listens to location changes of the web engine and hands the redirect URI to its listener
 *
 */
class WebViewLocationListener implements ChangeListener<String> {

    final RedirectUriListener listener;
    final WebEngine engine;
    /**
     * This flag is shared by meaning with WebViewErrorListener, which stops showing errors once it
     * is true.
     */
    final AtomicBoolean usedRedirectUri;
    final AddProviderController controller;

    WebViewLocationListener(AddProviderController controller, RedirectUriListener listener, WebEngine engine,
            AtomicBoolean usedRedirectUri) {
        this.controller = controller;
        this.listener = listener;
        this.engine = engine;
        this.usedRedirectUri = usedRedirectUri;
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // The callback decides from the engine's current location whether this is the redirect
        // target; the newValue argument is not used.
        boolean redirectedToTarget = listener.isAllowed(engine.getLocation());

        if (redirectedToTarget) {
            // The flag is set before apply, so any web view error raised from then on is not
            // reported as a popup.
            usedRedirectUri.set(true);
            // The listener removes itself before calling apply, so the redirect is handed over
            // once, even if the location changes again later.
            engine.locationProperty().removeListener(this);
            listener.apply(engine.getLocation());
        }
    }
}
