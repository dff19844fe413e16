/*
 * Asks the window to open a provider's authorization page (name = the URL); the outcome goes to the callback.
 */
package com.zenrodor.java.storage.event.message;

import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.event2.BusEvent;
import com.zenrodor.java.storage.model.StorageType;

public class NamedEvent extends BusEvent {

    private final StorageType storageType;
    private final String name;
    private final ValidationCallback callback;

    public NamedEvent(StorageType storageType, String name, ValidationCallback callback) {
        this.storageType = storageType;
        this.name = name;
        this.callback = callback;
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
}
