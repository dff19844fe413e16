/*
 * The answer channel of a ProviderDataEvent: the screen that handled the event responds with the
 * parameters it collected, or with cancelled.
 */
package com.zenrodor.java.storage.callback;

import java.util.Map;

public interface ProviderData {
    void respond(Map<String, String> parameters, boolean cancelled);
}
