/*
 * Declares the crypto operations used by key handling and the migration steps: creating or
 * deriving account key material, wrapping one key under another through an EncryptedKeySource,
 * building symmetric ciphers, and hashing passwords. ConnectionException is the general checked
 * failure; DefaultEncryptionService also uses it to report wrapped algorithm and encoding errors.
 * Password-based methods take the salt and iteration count from the caller. The CancelToken
 * variants can stop between steps with CancelledException.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.key.Key;
import com.zenrodor.java.crypto.key.KeyFormat;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.key.KeyValue;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.cipher.CipherPadding;

public interface EncryptionService {

  Account createRandomKey() throws ConnectionException;

  Account createKeyFromBytes(byte[] bytes) throws ConnectionException;

  /**
   * The same password input, salt and iteration count must be supplied to derive the same key
   * again.
   */
  Account deriveKey(String passwordHash, byte[] salt, int iterations) throws ConnectionException;

  com.zenrodor.java.crypto.keys.EncryptedKey createEncryptedKey(KeyValue key, Account keyMaterial) throws ConnectionException;

  /**
   * Wraps keyMaterial under a cipher built from key; AesKeyCacheMigration uses it for membership
   * keys.
   */
  Key createEncryptedKeyFromKeys(Account key, Account keyMaterial) throws ConnectionException;

  Key loadEncryptedKey(EncryptedKeySource encryptedKeySource) throws ConnectionException;

  /**
   * Creates an encrypted key instance for the given key.
   *
   * @param encryptedKeySource
   * @param key
   * @throws ConnectionException
   */
  Key createWrappedEncryptedKey(EncryptedKeySource encryptedKeySource, Account key) throws ConnectionException;

  /**
   * DefaultEncryptionService returns a KeyCipher over the given key.
   */
  KeyWrapper createKeyWrapper(EncryptedPrivateKey key);

  /**
   * Creates a cipher instance with the given key material.
   *
   * @param keyMaterial
   * @param iv
   * @param cipherMode
   * @param cipherPadding
   * @throws ConnectionException
   */
  SymmetricCipher createCipher(Account keyMaterial, byte[] iv, CipherMode cipherMode, CipherPadding cipherPadding) throws ConnectionException;

  /**
   * Creates a cipher instance with the given key material.
   *
   * @param keyMaterial
   * @throws ConnectionException
   */
  SymmetricCipher createCipherFromKey(Account keyMaterial) throws ConnectionException;

  /**
   * Creates a cipher instance with the given key material and initial vector.
   *
   * @param keyMaterial
   * @param iv
   * @throws ConnectionException
   */
  SymmetricCipher createCipherWithIv(Account keyMaterial, byte[] iv) throws ConnectionException;

  /**
   * Reproducing the hash needs the same protection random and the same iteration count.
   */
  String createProtectionHash(String newPassword, byte[] protectionRandom, int iterations) throws ConnectionException;

  com.zenrodor.java.crypto.keys.EncryptedKey createEncryptedKeyFromString(String string);

  KeyFormat parseKeyFromString(String key);

  KeyValue parseKey(String key) throws ConnectionException;

  /**
   *
   * @param password
   * @param protectionRandom
   * @param passwordHashIterations
   * @param cancelToken
   *
   * @throws ConnectionException
   * @throws CancelledException
   */
  KeyHolder createEncryptedKeyFromPassword(String password, byte[] protectionRandom, int passwordHashIterations, CancelToken cancelToken) throws ConnectionException, CancelledException;

  /**
   * Same result as createEncryptedKeyFromPassword, except that the outer cipher comes from an
   * existing key instead of a password.
   */
  KeyHolder createEncryptedKeyFromKey(Account oldKey, CancelToken cancelToken) throws ConnectionException, CancelledException;

  SymmetricCipher createCipherFromPassword(String password, byte[] protectionHash, int length) throws ConnectionException;

  /**
   * In DefaultEncryptionService the email is part of the salt, so the same password with a
   * different email gives a different hash.
   */
  String hashPassword(String password, String email) throws ConnectionException;

  /**
   * Create a byte array which is derived from a static prefix ('ArthurScherbius')
   * combined with random bytes.
   */
  byte[] createProtectionSalt();

  /**
   * The name SessionStateHolder uses for createProtectionSalt: the salt stored with a local
   * password hash.
   */
  default byte[] generateSalt() {
    return createProtectionSalt();
  }

  /**
   * Encrypts keyMaterial to a key holder's public key (the form KeyHolder keeps it in), as
   * createEncryptedKey does for a parsed public key.
   */
  default com.zenrodor.java.crypto.keys.EncryptedKey createEncryptedKeyFromKeys(com.zenrodor.java.crypto.keys.PublicKey key, Account keyMaterial) throws ConnectionException {
    return createEncryptedKey(key instanceof KeyValue ? (KeyValue) key : parseKey(key.asString()), keyMaterial);
  }

  /**
   * The name SessionStateHolder uses for createProtectionHash: the local password hash that
   * ProtectionService.verifyInput recomputes with the stored salt and iteration count.
   */
  default String computePasswordHash(String password, byte[] salt, int iterations) throws ConnectionException {
    return createProtectionHash(password, salt, iterations);
  }

}
