/*
 * Extends EncryptedKeySource with an IV and one stream method that either encrypts or decrypts a
 * byte range. Because getIv creates a random IV when none is set, the IV must be read after
 * encrypting, or set before decrypting, for both directions to match.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.options.StreamDirection;

public interface SymmetricCipher extends EncryptedKeySource, Cipher {

  /**
   * Returns the configured initial vector if any otherwise it creates a random
   * initial vector and returns it.
   */
  byte[] getIv();

  /**
   * Sets the initial vector to the given data.
   *
   * @param iv
   */
  void setIv(byte[] iv);

  /**
   * Processes the given input stream with the given stream direction.
   *
   * @param baseStream
   * @param offset
   * @param byteArray
   * @param lengthOffset
   * @param totalLength
   * @param direction
   *
   * @return number of read bytes or written bytes depending on the stream
   *         direction
   *
   * @throws EncryptionException
   */
  int processStream(Object baseStream, long offset, byte[] byteArray, int lengthOffset, int totalLength, StreamDirection direction) throws EncryptionException;

}
