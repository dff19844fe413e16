/*
 * 001 EncryptionService name of an RSA public key (parseKey, createEncryptedKey).
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.crypto.keys.PublicKey;

public interface KeyValue extends PublicKey {
}
