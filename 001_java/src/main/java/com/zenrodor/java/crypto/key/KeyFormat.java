/*
 * 001 EncryptionService name of EncryptedPrivateKey.
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;

public class KeyFormat extends EncryptedPrivateKey {

    public KeyFormat() {
    }

    public KeyFormat(String value) {
        super(value);
    }
}
