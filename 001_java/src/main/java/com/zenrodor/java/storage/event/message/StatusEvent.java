/*
 * Asks the window for the account data a provider needs; the answer goes to the callback.
 */
package com.zenrodor.java.storage.event.message;

import com.zenrodor.java.event2.BusEvent;
import com.zenrodor.java.storage.callback.StatusCallback;
import com.zenrodor.java.storage.model.StorageType;

public class StatusEvent extends BusEvent {

    private final StorageType storageType;
    private final StatusCallback callback;

    public StatusEvent(StorageType storageType, StatusCallback callback) {
        this.storageType = storageType;
        this.callback = callback;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public StatusCallback getCallback() {
        return callback;
    }
}
