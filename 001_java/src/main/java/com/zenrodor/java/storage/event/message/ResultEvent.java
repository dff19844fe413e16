/*
 * Asks the user whether to trust a server certificate; the decision goes to the callback.
 */
package com.zenrodor.java.storage.event.message;

import com.zenrodor.java.event2.BusEvent;
import com.zenrodor.java.network.certificate.CertificateInfo;
import com.zenrodor.java.storage.callback.CertificateCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ResultEvent extends BusEvent {

    private final StorageType storageType;
    private final CertificateInfo certificateInfo;
    private final CertificateCallback callback;

    public ResultEvent(StorageType storageType, CertificateInfo certificateInfo, CertificateCallback callback) {
        this.storageType = storageType;
        this.certificateInfo = certificateInfo;
        this.callback = callback;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public CertificateInfo getCertificateInfo() {
        return certificateInfo;
    }

    public CertificateCallback getCallback() {
        return callback;
    }
}
