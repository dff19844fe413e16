/*
 * Registers no network behaviour for the callback URL scheme: opening a URL in that scheme yields
 * a connection whose connect call only writes a log line, so the web view can navigate there
 * without any traffic.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.logging.Logger;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class CallbackUrlStreamHandler extends URLStreamHandler {

    final WebAppPane pane;

    CallbackUrlStreamHandler(WebAppPane pane) {
        this.pane = pane;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Log connections to the callback url
        return new URLConnection(url) {
            @Override
            public void connect() throws IOException {
                Logger.getLogger().info("web-app-pane callback-url-stream-handler | connected");
            }
        };
    }
}
