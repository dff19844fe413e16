/*
 * 001 key-holder name of a wrapped symmetric key (see Key).
 */
package com.zenrodor.java.crypto.keys;

import com.zenrodor.java.crypto.key.Key;

public interface EncryptedKey extends Key {
}
