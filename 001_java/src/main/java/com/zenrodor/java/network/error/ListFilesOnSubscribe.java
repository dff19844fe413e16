/*
 * Adapts a folder listing to RxJava's ObservableOnSubscribe. create captures the storage, folder
 * id and cancel token, and each subscription passes them with the emitter to
 * AbstractStratoStorage.emitFiles, which produces the items. Nothing runs until an observer
 * subscribes, and a second subscription calls emitFiles again.
 */
package com.zenrodor.java.network.error;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class ListFilesOnSubscribe implements ObservableOnSubscribe<StorageItem> {
    private final AbstractStratoStorage storage;
    private final String folderId;
    private final CancelToken cancelToken;

    private ListFilesOnSubscribe(AbstractStratoStorage storage, String folderId, CancelToken cancelToken) {
        this.storage = storage;
        this.folderId = folderId;
        this.cancelToken = cancelToken;
    }

    @Override
    public void subscribe(ObservableEmitter<StorageItem> emitter) throws Exception {
        AbstractStratoStorage.emitFiles(this.storage, this.folderId, this.cancelToken, emitter);
    }

    public static ObservableOnSubscribe create(AbstractStratoStorage storage, String folderId, CancelToken cancelToken) {
        return new ListFilesOnSubscribe(storage, folderId, cancelToken);
    }
}
