/*
 * Asks the window to open a provider's authorization page (name = the URL); the outcome goes to
 * the callback, or the redirects are handed to the redirect listener.
 */
package com.zenrodor.java.storage.event.message;

import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.event2.BusEvent;
import com.zenrodor.java.storage.model.StorageType;

public class NamedEvent extends BusEvent {

    private final StorageType storageType;
    private final String name;
    private final ValidationCallback callback;
    private final RedirectUriListener redirectListener;

    public NamedEvent(StorageType storageType, String name, ValidationCallback callback) {
        this.storageType = storageType;
        this.name = name;
        this.callback = callback;
        this.redirectListener = null;
    }

    public NamedEvent(StorageType storageType, String name, RedirectUriListener redirectListener) {
        this.storageType = storageType;
        this.name = name;
        this.callback = null;
        this.redirectListener = redirectListener;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public String getName() {
        return name;
    }

    public ValidationCallback getCallback() {
        return callback;
    }

    public RedirectUriListener getRedirectListener() {
        return redirectListener;
    }
}
