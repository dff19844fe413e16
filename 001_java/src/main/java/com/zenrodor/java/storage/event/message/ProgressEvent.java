/*
 * Asks the user for credentials (user and password) for a provider; they go to the callback.
 */
package com.zenrodor.java.storage.event.message;

import com.zenrodor.java.auth.callback.CredentialsCallback;
import com.zenrodor.java.event2.BusEvent;
import com.zenrodor.java.storage.model.StorageType;

public class ProgressEvent extends BusEvent {

    private final StorageType storageType;
    private final CredentialsCallback callback;

    public ProgressEvent(StorageType storageType, CredentialsCallback callback) {
        this.storageType = storageType;
        this.callback = callback;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public CredentialsCallback getCallback() {
        return callback;
    }
}
