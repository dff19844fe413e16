/*
 * Sets out how whole files are encrypted and decrypted, how headers become Base64 text and back,
 * how file names are encrypted, and how a header's key holders lead to one identity of a user.
 * NoAccessException signals a header the current user cannot decrypt, as a type separate from
 * HeaderException.
 */
package com.zenrodor.java.encryption;

import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.core.encryption.filename.CipherException;
import com.zenrodor.java.header.FileHeaderView;
import com.zenrodor.java.header.HeaderException;
import com.zenrodor.java.keyholder.TypedKeyHolderApi;
import com.zenrodor.java.core.usermanagement.exception.GroupHashException;
import com.zenrodor.java.keyserver.membership.Identity;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.crypto.errors.CryptoException2;

import java.io.File;
import java.util.List;

public interface EncryptionService {

  /**
   * Returns the header that goes with the encrypted data. The callback receives progress as a
   * Long, and the token lets the caller stop the work with CancelledException.
   */
  FileHeaderView encryptFile(FileHeaderView originalHeader, File inFile, File outFile, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws NoAccessException, HeaderException, CryptoException2, CancelledException;

  FileHeaderView decryptFile(File inFile, File outFile, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws NoAccessException, HeaderException, CryptoException2, CancelledException;

  String writeHeader(FileHeaderView header) throws HeaderException;

  /**
   * The string is expected in the form that writeHeader produces.
   */
  FileHeaderView readHeaderString(String headerBase64) throws NoAccessException, HeaderException;

  FileHeaderView readFolderHeader(File inFile) throws NoAccessException, HeaderException;

  String encryptFilename(String decryptedFileName, FileHeaderView header, boolean isDirectory) throws CipherException;

  String decryptFilename(String encryptedFilename) throws CipherException;

  /**
   * The three resolve methods reach an identity starting from a header, from key holders or from
   * identities.
   */
  Identity resolveNode(User user, FileHeaderView header) throws GroupHashException;

  Identity resolveNodeFromItems(User user, List<TypedKeyHolderApi> keyHolders) throws GroupHashException;

  Identity resolveNodeFromIds(User user, List<Identity> identities) throws GroupHashException;

}
