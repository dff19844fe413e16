package com.zenrodor.java.ui.presession;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

class WebAppURLStreamHandlerFactory implements URLStreamHandlerFactory {

    final WebAppPane pane;

    WebAppURLStreamHandlerFactory(WebAppPane pane) {
        this.pane = pane;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (this.pane.callbackUrlScheme.toLowerCase().equals(protocol.toLowerCase())) {
            // Assign an url stream handler specifically for the callback url scheme
            // If a connection is made the url stream handler will just log it
            return new CallbackUrlStreamHandler(this.pane);
        } else if ("https".equals(protocol.toLowerCase())) {
            return new SecureUrlStreamHandler(this.pane);
        }

        return null;
    }
}
