/*
 * A key that a fingerprint (device biometric) unlocks, kept under the id of that fingerprint.
 */
package com.zenrodor.java.core.sync.model;

import com.zenrodor.java.core.user.model.Key;

public class FingerprintKey {

    private final String fingerprintId;
    private final Key key;

    public FingerprintKey(String fingerprintId, Key key) {
        this.fingerprintId = fingerprintId;
        this.key = key;
    }

    public String getFingerprintId() {
        return this.fingerprintId;
    }

    public Key getKey() {
        return this.key;
    }
}
