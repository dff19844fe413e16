/*
 * 002's crypto service: keys, ciphers, key holders and password hashes. DefaultCryptoProvider
 * does the work through 001's DefaultEncryptionService.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.algorithms.PaddingMode;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.PemPublicKey;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;

public interface CryptoProvider {

    /** @return an AES cipher over key with the given IV, mode and padding */
    Cipher createCipher(SymmetricKey key, byte[] iv, CipherMode mode, PaddingMode padding) throws CryptoException;

    /** @return an AES-CBC-PKCS7 cipher over key (random IV until one is set) */
    Cipher createCipher(SymmetricKey key) throws CryptoException;

    /** @return a new random 256-bit key */
    SymmetricKey createSymmetricKey() throws CryptoException2;

    SymmetricKey createSymmetricKey(byte[] bytes) throws CryptoException;

    EncryptedSymmetricKey createEncryptedSymmetricKey(String value);

    /** @return the RSA cipher of an (unlocked) private key */
    KeyBytes createKeyBytes(EncryptedPrivateKey privateKey);

    /** @return the login hash of a password (PBKDF2 with the email in the salt) */
    String hashPassword(String password, String email) throws CryptoException2;

    String derivePassword(String password, String email) throws CryptoException2;

    /** @return a new key holder whose private and wrapping keys are under the password's key */
    KeyHolder deriveKeys(String password, byte[] salt, int iterations, CancellationToken cancellationToken) throws CryptoException2, CancelledException;

    /** @return a new key holder whose private and wrapping keys are under key */
    KeyHolder wrapKeys(SymmetricKey key, CancellationToken cancellationToken) throws CryptoException2, CancelledException;

    KeyHolder createKeyHolder(SymmetricKey key, CancellationToken cancellationToken) throws CryptoException2, CancelledException;

    /** @return key wrapped with an RSA public key */
    EncryptedSymmetricKey encryptSymmetricKey(PemPublicKey publicKey, SymmetricKey key) throws CryptoException2;

    /** @return target's (unlocked) key wrapped under the AES cipher of the (unlocked) key */
    EncryptedSymmetricKey reencryptSymmetricKey(EncryptedSymmetricKey key, EncryptedSymmetricKey target) throws CryptoException2;
}
