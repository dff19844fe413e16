/*
 * Asks the window for a token or path a provider needs to sign in (e.g. the folder of a local location).
 */
package com.zenrodor.java.storage.event.message;

import com.zenrodor.java.auth.callback.TokenCallback;
import com.zenrodor.java.event2.BusEvent;
import com.zenrodor.java.storage.model.StorageType;

public class ErrorEvent extends BusEvent {

    private final StorageType storageType;
    private final TokenCallback callback;

    public ErrorEvent(StorageType storageType, TokenCallback callback) {
        this.storageType = storageType;
        this.callback = callback;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public TokenCallback getCallback() {
        return callback;
    }
}
