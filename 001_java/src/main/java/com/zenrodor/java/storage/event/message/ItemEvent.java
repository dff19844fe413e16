/*
 * Asks the user for the input a provider's sign-in needs; the result goes to the listener.
 */
package com.zenrodor.java.storage.event.message;

import com.zenrodor.java.auth.callback.ResultListener;
import com.zenrodor.java.event2.BusEvent;
import com.zenrodor.java.storage.model.StorageType;

public class ItemEvent extends BusEvent {

    private final StorageType storageType;
    private final ResultListener callback;

    public ItemEvent(StorageType storageType, ResultListener callback) {
        this.storageType = storageType;
        this.callback = callback;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public ResultListener getCallback() {
        return callback;
    }
}
