/*
 * Asks the user to pick one entry of a list (a drive, a bucket, a subfolder); the index goes to the callback.
 */
package com.zenrodor.java.storage.event.message;

import com.zenrodor.java.auth.callback.ResultCodeCallback;
import com.zenrodor.java.event2.BusEvent;
import com.zenrodor.java.storage.model.StorageType;

import java.util.List;

public class ListEvent extends BusEvent {

    private final StorageType storageType;
    private final List<String> entries;
    private final ResultCodeCallback callback;

    public ListEvent(StorageType storageType, List<String> entries, ResultCodeCallback callback) {
        this.storageType = storageType;
        this.entries = entries;
        this.callback = callback;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public List<String> getEntries() {
        return entries;
    }

    public ResultCodeCallback getCallback() {
        return callback;
    }
}
