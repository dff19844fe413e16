/*
 * AES cipher over one Account's key material. It encrypts and decrypts byte arrays with an
 * HMAC-SHA256 tag, and also serves as an EncryptedKeySource. encrypt and decrypt pass through
 * processStream with in-memory streams. On the way out, appendMac adds the MAC after encryption;
 * on the way in, verifyMac checks and strips it before decryption. The AES key and the MAC key are
 * read separately, through getAesKey and getMacKey. Both javax Cipher objects are created once in
 * the constructor and initialised again on every call. The IV is kept in a field and reused by
 * every later operation until setIv replaces it.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.error.ReadException;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.key.FileKeyBytes;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.cipher.CipherPadding;
import com.zenrodor.java.crypto.options.MacAlgorithm;
import com.zenrodor.java.crypto.options.StreamDirection;
import com.zenrodor.java.crypto.util.ByteUtil;
import com.zenrodor.java.crypto.util.SecurityProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher extends CipherBase implements SymmetricCipher {

  /**
   * Null is accepted here; processStream and computeMac reject it with InvalidKeyException, which
   * surfaces as EncryptionException.
   */
  private Account keyMaterial;

  /**
   * One Cipher per direction, each looked up once and initialised again before every use.
   */
  private Cipher encryptCipher;

  private Cipher decryptCipher;

  /**
   * Null until it is set or first read. processStream never writes it into the output, so callers
   * must keep it in order to decrypt.
   */
  private byte[] iv;

  /**
   * @see com.zenrodor.java.crypto.SymmetricCipher#getIv()
   */
  @Override
  public byte[] getIv() {
    // Creates a 16-byte random IV, the AES block size, only once and keeps it, so every later call
    // and every later encryption reuse the same IV.
    if (iv == null) {
      // use random iv
      final SecureRandom random = new SecureRandom();
      iv = new byte[16];
      random.nextBytes(iv);
    }

    return iv;
  }

  /**
   * @see com.zenrodor.java.crypto.SymmetricCipher#setIv(byte[])
   */
  @Override
  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  /**
   * Creates a new AES cipher with the given key
   * material and an AES CBC PKCS7 configuration.
   *
   * @param keyMaterial
   * @throws EncryptionException
   */
  public AesCipher(Account keyMaterial) throws EncryptionException {
    // Defaults to CBC mode and PKCS7 padding.
    this(keyMaterial, CipherMode.CBC, CipherPadding.PKCS7);
  }

  /**
   * 002 form of the constructor: key material given as a SymmetricKey; one that is not an Account
   * is read through its bytes.
   */
  public AesCipher(SymmetricKey keyMaterial) throws EncryptionException {
    this(keyMaterial == null || keyMaterial instanceof Account ? (Account) keyMaterial : new FileKeyBytes(keyMaterial.getBytes()));
  }

  public AesCipher(Account keyMaterial, CipherMode keyMode, CipherPadding cipherPadding) throws EncryptionException {
    try {
      this.keyMaterial = keyMaterial;

      // The transformation string is built from the mode's and padding's string forms and looked
      // up at SecurityProvider's provider; if either lookup fails, the constructor throws
      // EncryptionException.
      encryptCipher = Cipher.getInstance(new StringBuilder("AES/").append(keyMode).append("/").append(cipherPadding.toString()).toString(), SecurityProvider.getProvider());
      decryptCipher = Cipher.getInstance(new StringBuilder("AES/").append(keyMode).append("/").append(cipherPadding.toString()).toString(), SecurityProvider.getProvider());
    } catch (NoSuchAlgorithmException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider constructor", e);
      throw new EncryptionException();
    } catch (NoSuchProviderException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider constructor", e);
      throw new EncryptionException();
    } catch (NoSuchPaddingException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider constructor", e);
      throw new EncryptionException();
    }
  }

  @Override
  public byte[] encrypt(byte[] data) throws EncryptionException {

    // Default encryption always adds an HMAC-SHA256 tag.
    return encryptWithMac(data, MacAlgorithm.MAC256);
  }

  @Override
  public byte[] encryptWithMac(byte[] plainText, MacAlgorithm macAlgorithm) throws EncryptionException {
    try {
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // The whole plaintext is processed in a single doFinal, from index 0 to its full length.
      processStream(outputStream, 0L, plainText, 0, plainText.length, StreamDirection.WRITE);

      outputStream.close();

      byte[] cipherText = outputStream.toByteArray();

      // MacAlgorithm.NONE returns the bare AES output; any other value passes the ciphertext
      // through appendMac.
      if (macAlgorithm != MacAlgorithm.NONE) {
        cipherText = appendMac(cipherText, macAlgorithm);
      }

      return cipherText;
    } catch (IOException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider encrypt", e);
      throw new EncryptionException();
    }
  }

  @Override
  public byte[] decrypt(byte[] cipherText) throws EncryptionException {
    return decryptWithMac(cipherText, MacAlgorithm.MAC256);
  }

  @Override
  public byte[] decryptWithMac(byte[] cipherText, MacAlgorithm macAlgorithm) throws EncryptionException {
    try {
      if (macAlgorithm != MacAlgorithm.NONE) {
        // verifyMac runs before any decryption, and only the array it returns is decrypted.
        cipherText = verifyMac(cipherText, macAlgorithm);
      }

      // Under padded block modes the plaintext is never longer than the ciphertext, so a buffer of
      // ciphertext length is enough; the result is trimmed to the count doFinal reports. For
      // example, 32 ciphertext bytes that decrypt to 20 bytes return a 20-byte copy.
      final byte[] decrypted = new byte[cipherText.length];

      final ByteArrayInputStream inputStream = new ByteArrayInputStream(cipherText);

      final int read = processStream(inputStream, 0L, decrypted, 0, decrypted.length, StreamDirection.READ);

      inputStream.close();

      return ByteUtil.copyRange(decrypted, 0, read);
    } catch (IOException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider decrypt", e);
      throw new EncryptionException();
    }
  }

  /**
   * @see com.zenrodor.java.crypto.SymmetricCipher#processStream(java.lang.Object,
   *      long, byte[], int, int, com.zenrodor.java.crypto.options.StreamDirection)
   */
  @Override
  public int processStream(Object baseStream, long offset, byte[] byteArray, int lengthOffset, int totalLength, StreamDirection direction) throws EncryptionException {
    try {
      if (keyMaterial == null) {
        // preventing useless NPE
        throw new InvalidKeyException("key null");
      }

      // The AES key length comes from getAesKey; a length AES does not accept surfaces at init as
      // InvalidKeyException.
      final SecretKeySpec keySpec = new SecretKeySpec(keyMaterial.getAesKey(), "AES");

      // either write or read
      if (direction == StreamDirection.WRITE) {
        // Initialising with the same IV on every call means each encryption under this instance
        // starts from that same IV.
        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(getIv()));

        final OutputStream outputStream = (OutputStream) baseStream;

        // The output buffer is the input length plus 32 bytes, room for up to two blocks of
        // padding. For example, 20 input bytes get a 52-byte buffer, and PKCS7 output is 32 bytes.
        final byte[] bytes = new byte[totalLength + 32];
        final int length = encryptCipher.doFinal(byteArray, lengthOffset, totalLength, bytes, 0);

        // Only the length reported by doFinal is written, not the whole buffer.
        outputStream.write(bytes, 0, length);

        return length;
      } else {
        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(getIv()));

        final InputStream inputStream = (InputStream) baseStream;

        final byte[] bytes = new byte[totalLength];

        // A single read is used; the ByteArrayInputStream from decryptWithMac returns every
        // available byte up to totalLength in one call.
        final int bytesRead = inputStream.read(bytes, 0, totalLength);

        // Returns the plaintext byte count, which decryptWithMac uses to trim its buffer.
        return decryptCipher.doFinal(bytes, 0, bytesRead, byteArray, lengthOffset);
      }
    } catch (IOException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider crypt", e);
      throw new EncryptionException();
    } catch (InvalidKeyException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider crypt", e);
      throw new EncryptionException();
    } catch (InvalidAlgorithmParameterException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider crypt", e);
      throw new EncryptionException();
    } catch (ShortBufferException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider crypt", e);
      throw new EncryptionException();
    } catch (IllegalBlockSizeException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider crypt", e);
      throw new EncryptionException();
    } catch (BadPaddingException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider crypt", e);
      throw new EncryptionException();
    }
  }

  @Override
  public byte[] computeMac(byte[] data) throws EncryptionException {
    try {
      if (keyMaterial == null) {
        // preventing useless NPE
        throw new InvalidKeyException("key null");
      }

      // HMAC-SHA256 keyed by getMacKey, separate from the AES key; a new Mac is obtained and
      // initialised on every call.
      final Mac mac = Mac.getInstance("HmacSHA256", SecurityProvider.getProvider());
      mac.init(new SecretKeySpec(keyMaterial.getMacKey(), "HmacSHA256"));

      return mac.doFinal(data);
    } catch (NoSuchAlgorithmException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider get-mac-256", e);
      throw new EncryptionException();
    } catch (NoSuchProviderException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider get-mac-256", e);
      throw new EncryptionException();
    } catch (InvalidKeyException e) {
      Logger.getEncryption().errorWithException("sec-aes-crypto-service-provider get-mac-256", e);
      throw new EncryptionException();
    }
  }
}
