/*
 * Default EncryptionService built on AesCipher, KeyCipher, BaseKey and PBKDF2 with HmacSHA512. Key
 * material comes from random bytes, given bytes, or PBKDF2 output. Ciphers are AES with CBC and
 * PKCS7 unless a mode and padding are passed in. buildEncryptedKey is the shared path for
 * password-based and key-based key holders. Checked algorithm and encoding errors are logged and
 * rethrown as ConnectionException without a cause.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.key.BaseKey;
import com.zenrodor.java.crypto.key.FileKeyBytes;
import com.zenrodor.java.crypto.key.Key;
import com.zenrodor.java.crypto.key.KeyFormat;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.key.KeyHolderImpl;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.crypto.key.KeyNames;
import com.zenrodor.java.crypto.key.KeyValue;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.key.StringKeyFormat;
import com.zenrodor.java.crypto.key.StringKeyValue;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.cipher.CipherPadding;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.util.Features;
import com.zenrodor.java.crypto.util.Pbkdf2;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class DefaultEncryptionService implements EncryptionService {

  /**
   * Fixed prefix placed before the random bytes in createProtectionSalt, and before the email in
   * hashPassword's salt.
   */
  private static final String PROTECTION_SALT_PREFIX = "ArthurScherbius";

  /**
   * Fixed iteration count used only by hashPassword; the other PBKDF2 calls take iterations from
   * the caller.
   */
  private static final int PASSWORD_HASH_ITERATIONS = 5000;

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createRandomKey()
   */
  @Override
  public Account createRandomKey() throws ConnectionException {
    return FileKeyBytes.random();
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createKeyFromBytes(byte[])
   */
  @Override
  public Account createKeyFromBytes(byte[] bytes) throws ConnectionException {
    return new FileKeyBytes(bytes);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#deriveKey(String,
   *      byte[], int)
   */
  @Override
  public Account deriveKey(String password, byte[] salt, int iterations) throws ConnectionException {
    try {
      final Pbkdf2 pbkdf2 = new Pbkdf2("HmacSHA512", password, salt, iterations);
      // Asks PBKDF2 for twice FileKeyBytes.keyLength() bytes, so a key length of 32 yields 64
      // bytes; the whole buffer goes to FileKeyBytes.
      byte[] aesKey = pbkdf2.getBytes(2 * FileKeyBytes.keyLength());

      return new FileKeyBytes(aesKey);
    } catch (InvalidKeyException e) {
      // Each checked failure is logged and replaced by a ConnectionException that carries no
      // cause.
      Logger.getEncryption().errorWithException("encryption-service get-aes-key", e);
      throw new ConnectionException();
    } catch (NoSuchAlgorithmException e) {
      Logger.getEncryption().errorWithException("encryption-service get-aes-key", e);
      throw new ConnectionException();
    } catch (UnsupportedEncodingException e) {
      Logger.getEncryption().errorWithException("encryption-service get-aes-key", e);
      throw new ConnectionException();
    }
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createKeyWrapper(com.zenrodor.java.crypto.keys.EncryptedPrivateKey)
   */
  @Override
  public KeyWrapper createKeyWrapper(EncryptedPrivateKey key) {
    return new KeyCipher(key);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createCipher(com.zenrodor.java.crypto.key.Account,
   *      byte[], com.zenrodor.java.crypto.params.CipherMode,
   *      com.zenrodor.java.crypto.cipher.CipherPadding)
   */
  @Override
  public SymmetricCipher createCipher(Account keyMaterial, byte[] iv, CipherMode cipherMode, CipherPadding cipherPadding) throws ConnectionException {
    final SymmetricCipher symmetricKey = aesCipher(keyMaterial, cipherMode, cipherPadding);
    // A null iv leaves AesCipher to create a random 16-byte IV on its first getIv call.
    symmetricKey.setIv(iv);

    return symmetricKey;
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createCipherFromPassword(java.lang.String,
   *      byte[], int)
   */
  @Override
  public SymmetricCipher createCipherFromPassword(String normalizedPasswordHash, byte[] salt, int iterations) throws ConnectionException {
    // The given string is used directly as the PBKDF2 password, and the resulting cipher uses the
    // default CBC and PKCS7.
    final Account resultKey = deriveKey(normalizedPasswordHash, salt, iterations);

    return aesCipher(resultKey);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createEncryptedKeyFromPassword(java.lang.String,
   *      byte[], int, com.zenrodor.java.task.CancelToken)
   */
  @Override
  public KeyHolder createEncryptedKeyFromPassword(String password, byte[] protectionRandom, int iterations, CancelToken cancelToken) throws ConnectionException, CancelledException {
    return buildEncryptedKey(createCipherFromPassword(password, protectionRandom, iterations), cancelToken);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createEncryptedKeyFromKey(com.zenrodor.java.crypto.key.Account,
   *      com.zenrodor.java.task.CancelToken)
   */
  @Override
  public KeyHolder createEncryptedKeyFromKey(Account key, CancelToken cancelToken) throws ConnectionException, CancelledException {
    return buildEncryptedKey(createCipherFromKey(key), cancelToken);
  }

  /**
   * Each step reads what the step before it stored on keyHolder, so the order is fixed. A cancel
   * between steps throws CancelledException, and the partly built holder is dropped rather than
   * returned.
   */
  private KeyHolder buildEncryptedKey(SymmetricCipher symmetricKey, CancelToken cancelToken) throws ConnectionException, CancelledException {
    final KeyHolderImpl keyHolder = new KeyHolderImpl();

    cancelToken.throwIfCancelled();

    keyHolder.setEncryptedOrganizationKey(StringKeyFormat.fromCipher(symmetricKey));

    cancelToken.throwIfCancelled();

    keyHolder.setEncryptedKey(keyHolder.getEncryptedOrganizationKey().getKey());

    cancelToken.throwIfCancelled();

    keyHolder.setKeyValue(BaseKey.create(new KeyCipher(keyHolder.getCipher())));

    cancelToken.throwIfCancelled();

    // With the flag on, the passed cipher is also the source of the wrapping key. The key map then
    // holds the account key and the wrapping key, each encrypted under a cipher over the wrapping
    // key, the same layout AesKeyCacheMigration builds for existing users.
    if (Features.AES_KEY_CACHE_ENABLED) {
      keyHolder.setWrappingKey(BaseKey.create(symmetricKey));

      cancelToken.throwIfCancelled();

      final SymmetricCipher wrappingCipher = createCipherFromKey(keyHolder.getWrappingKey());

      final KeyMap keys = new KeyMap();
      keys.put(KeyNames.ENCRYPTED_ACCOUNT_KEY, new BaseKey(wrappingCipher, keyHolder.getAccountKey()));
      keys.put(KeyNames.WRAPPING_KEY, BaseKey.create(wrappingCipher));
      keyHolder.setKeys(keys);

      cancelToken.throwIfCancelled();
    } else {
      // With the flag off the map is empty rather than null.
      keyHolder.setKeys(new KeyMap());
    }

    return keyHolder;
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#hashPassword(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public String hashPassword(String newPassword, String email) throws ConnectionException {
    try {
      // The salt is the prefix followed by the email, UTF-8 encoded, hashed with the fixed 5000
      // iterations.
      final Pbkdf2 pbkdf2 = new Pbkdf2("HmacSHA512", newPassword, new StringBuilder(PROTECTION_SALT_PREFIX).append(email).toString().getBytes("UTF-8"), PASSWORD_HASH_ITERATIONS);

      // Takes 3 * 16 = 48 derived bytes and encodes them with Codec.encode without line breaks.
      final String hash = Codec.encode(pbkdf2.getBytes(3 * 16), Base64.NO_WRAP);

      Logger.getEncryption().info("encryption-service get-password-hash | done");

      return hash;
    } catch (InvalidKeyException e) {
      Logger.getEncryption().errorWithException("encryption-service get-password-hash", e);
      throw new ConnectionException();
    } catch (NoSuchAlgorithmException e) {
      Logger.getEncryption().errorWithException("encryption-service get-password-hash", e);
      throw new ConnectionException();
    } catch (UnsupportedEncodingException e) {
      Logger.getEncryption().errorWithException("encryption-service get-password-hash", e);
      throw new ConnectionException();
    }
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createCipherFromKey(com.zenrodor.java.crypto.key.Account)
   */
  @Override
  public SymmetricCipher createCipherFromKey(Account keyMaterial) throws ConnectionException {
    // Always CBC with PKCS7 through AesCipher's one-argument constructor; no IV is set, so getIv
    // picks a random one on first use.
    return aesCipher(keyMaterial);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createCipherWithIv(com.zenrodor.java.crypto.key.Account,
   *      byte[])
   */
  @Override
  public SymmetricCipher createCipherWithIv(Account keyMaterial, byte[] iv) throws ConnectionException {
    final SymmetricCipher cipher = aesCipher(keyMaterial);
    cipher.setIv(iv);

    return cipher;
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createEncryptedKey(com.zenrodor.java.crypto.key.KeyValue,
   *      com.zenrodor.java.crypto.key.Account)
   */
  @Override
  public com.zenrodor.java.crypto.keys.EncryptedKey createEncryptedKey(KeyValue key, Account keyMaterial) throws ConnectionException {
    return new BaseKey(new KeyCipher(key), keyMaterial);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createEncryptedKeyFromKeys(com.zenrodor.java.crypto.key.Account,
   *      com.zenrodor.java.crypto.key.Account)
   */
  @Override
  public Key createEncryptedKeyFromKeys(Account encryptionKey, Account keyMaterial) throws ConnectionException {
    // Unlike createEncryptedKey, the wrapping source here is an AesCipher built directly from
    // encryptionKey, not a KeyCipher.
    return new BaseKey(aesCipher(encryptionKey), keyMaterial);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#loadEncryptedKey(com.zenrodor.java.crypto.EncryptedKeySource)
   */
  @Override
  public Key loadEncryptedKey(EncryptedKeySource encryptedKeySource) throws ConnectionException {
    return BaseKey.create(encryptedKeySource);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createWrappedEncryptedKey(com.zenrodor.java.crypto.EncryptedKeySource,
   *      com.zenrodor.java.crypto.key.Account)
   */
  @Override
  public Key createWrappedEncryptedKey(EncryptedKeySource encryptedKeySource, Account key) throws ConnectionException {
    return new BaseKey(encryptedKeySource, key);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createEncryptedKeyFromString(java.lang.String)
   */
  @Override
  public com.zenrodor.java.crypto.keys.EncryptedKey createEncryptedKeyFromString(String string) {
    return new BaseKey(string);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#parseKeyFromString(java.lang.String)
   */
  @Override
  public KeyFormat parseKeyFromString(String key) {
    return new StringKeyFormat(key);
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#parseKey(java.lang.String)
   */
  @Override
  public KeyValue parseKey(String key) throws ConnectionException {
    return new StringKeyValue(key);
  }

  /**
   * AesCipher reports a failed cipher lookup as EncryptionException; like every other failure of
   * this service it becomes a ConnectionException here.
   */
  private static AesCipher aesCipher(Account keyMaterial) throws ConnectionException {
    return aesCipher(keyMaterial, CipherMode.CBC, CipherPadding.PKCS7);
  }

  private static AesCipher aesCipher(Account keyMaterial, CipherMode cipherMode, CipherPadding cipherPadding) throws ConnectionException {
    try {
      return new AesCipher(keyMaterial, cipherMode, cipherPadding);
    } catch (EncryptionException e) {
      Logger.getEncryption().errorWithException("encryption-service create-cipher", e);
      throw new ConnectionException();
    }
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createProtectionSalt()
   */
  @Override
  public byte[] createProtectionSalt() {
    final SecureRandom random = new SecureRandom();
    // 24 random bytes follow the UTF-8 prefix; the 15-character ASCII prefix is 15 bytes, so the
    // salt is 39 bytes.
    final byte[] rnd = new byte[24];
    random.nextBytes(rnd);

    try {
      final byte[] prefix = PROTECTION_SALT_PREFIX.getBytes("UTF-8");
      final byte[] salt = new byte[prefix.length + rnd.length];
      System.arraycopy(prefix, 0, salt, 0, prefix.length);
      System.arraycopy(rnd, 0, salt, prefix.length, rnd.length);

      return salt;
    } catch (UnsupportedEncodingException e) {
      // The JVM always supports UTF-8, so this branch is not expected to run; it is turned into an
      // unchecked IllegalStateException.
      Logger.getEncryption().errorWithException("encryption-service create-protection-salt", e);
      throw new IllegalStateException(e);
    }
  }

  /**
   * @see com.zenrodor.java.crypto.EncryptionService#createProtectionHash(java.lang.String,
   *      byte[], int)
   */
  @Override
  public String createProtectionHash(String newPassword, byte[] protectionSalt, int iterations) throws ConnectionException {
    try {
      final Pbkdf2 pbkdf2 = new Pbkdf2("HmacSHA512", newPassword, protectionSalt, iterations);

      // Takes 4 * 16 = 64 derived bytes, so the protection hash comes from more bytes than the 48
      // used for the password hash.
      final String hash = Codec.encode(pbkdf2.getBytes(4 * 16), Base64.NO_WRAP);

      Logger.getEncryption().info("encryption-service get-protection-hash | done");

      return hash;
    } catch (InvalidKeyException e) {
      Logger.getEncryption().errorWithException("encryption-service get-protection-hash", e);
      throw new ConnectionException();
    } catch (NoSuchAlgorithmException e) {
      Logger.getEncryption().errorWithException("encryption-service get-protection-hash", e);
      throw new ConnectionException();
    } catch (UnsupportedEncodingException e) {
      Logger.getEncryption().errorWithException("encryption-service get-protection-hash", e);
      throw new ConnectionException();
    }
  }
}
