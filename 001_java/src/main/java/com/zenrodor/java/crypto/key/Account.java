/*
 * 001 name of SymmetricKey, with the member names 001's callers use for the two halves.
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.fasterxml.jackson.annotation.JsonIgnore;

public interface Account extends SymmetricKey {

    /** AesCipher's name of the AES key. */
    @JsonIgnore
    default byte[] getAesKey() {
        return getEncryptionBytes();
    }

    /** AesCipher's name of the HMAC key. */
    @JsonIgnore
    default byte[] getMacKey() {
        return getMacBytes();
    }

    /** FileEncryptionServiceImpl's name of the AES key, fed to the per-chunk IV. */
    @JsonIgnore
    default byte[] getKeyId() {
        return getEncryptionBytes();
    }

    /** FilenameCipher's name of the AES key, fed to the file name IVs. */
    @JsonIgnore
    default byte[] getIv() {
        return getEncryptionBytes();
    }

    /** FilenameCipher's name of the HMAC key. */
    @JsonIgnore
    default byte[] getKey() {
        return getMacBytes();
    }

    /** Whether the key's bytes are known (decrypted or unwrapped), as the key migrations ask. */
    @JsonIgnore
    default boolean isUnlocked() {
        return getBytes() != null;
    }
}
