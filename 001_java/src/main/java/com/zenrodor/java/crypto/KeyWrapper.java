/*
 * An asymmetric key source that wraps (encrypts with the public key) and unwraps (decrypts with
 * the private key) symmetric keys; EncryptionService.createKeyWrapper hands out a KeyCipher.
 */
package com.zenrodor.java.crypto;

public interface KeyWrapper extends EncryptedKeySource {
}
