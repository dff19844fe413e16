/*
 * Encrypts and decrypts whole files block by block for the user that the user-management service
 * reports as current, and reads and writes the file headers that hold the keys. Each file
 * operation first builds or reads a FileHeader and checks that the current user can decrypt it. It
 * then streams fixed-size blocks through cryptBlock, which creates a fresh IV and cipher for each
 * block. File names go through a FilenameCipher that shares the same crypto provider, with the key
 * holder found by the resolve methods. Library exceptions are logged and replaced by
 * HeaderException or CryptoException2 with no cause attached.
 */
package com.zenrodor.java.encryption;

import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.core.encryption.filename.CipherException;
import com.zenrodor.java.core.encryption.filename.FilenameCipher;
import com.zenrodor.java.header.FileHeader;
import com.zenrodor.java.header.FileHeaderView;
import com.zenrodor.java.header.HeaderException;
import com.zenrodor.java.keyholder.TypedKeyHolderApi;
import com.zenrodor.java.usermanagement.UserManagementService;
import com.zenrodor.java.usermanagement.UserManagementServiceImpl;
import com.zenrodor.java.core.usermanagement.exception.GroupHashException;
import com.zenrodor.java.keyserver.membership.Identity;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.cipher.CryptoMode;
import com.zenrodor.java.crypto.algorithms.PaddingMode;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.crypto.exceptions.DecryptionException;
import com.zenrodor.java.crypto.exceptions.KeyException;
import com.zenrodor.java.crypto.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

public class FileEncryptionService implements EncryptionService {
  /**
   * cryptBlock asks this provider for a new cipher on every block, and nameCipher uses the same
   * instance.
   */
  private CryptoProvider cipher;
  /**
   * The current user is fetched from this service at each use, so every access check sees whoever
   * is current at that moment.
   */
  private UserManagementService accountSource;
  private FilenameCipher nameCipher;

  public FileEncryptionService(CryptoProvider cryptoProvider, UserManagementService userManagement) {
    this.cipher = cryptoProvider;
    this.accountSource = userManagement;
    this.nameCipher = new FilenameCipher(cipher);
  }

  /**
   * @param template optional, for header reuse
   */
  @Override
  public FileHeaderView encryptFile(FileHeaderView template, File inFile, File outFile, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws NoAccessException, HeaderException, CryptoException2, CancelledException {
    // Writes the header to outFile, then each plaintext block encrypted in order, and returns the
    // header it used. NoAccessException and CancelledException are not caught here, so they reach
    // the caller unchanged. Every caught failure is logged and rethrown as a new HeaderException
    // or CryptoException2, and both streams are closed in the finally block whatever happens.
    InputStream inputStream = null;
    OutputStream outputStream = null;
    FileHeaderView header;
    try {
      if (!inFile.exists()) throw new IOException("Could not find inFile");
      if (!FileHelper.createFile(outFile)) throw new IOException("Could not create outFile");
      if (template != null) {
        Logger.getCore().info("file-encryption-service encrypt-file | header-template");
        // if given a previous header, build using the same keys
        header = FileHeader.build(template, true, accountSource.getCurrentUser(), this);
      } else {
        Logger.getCore().info("file-encryption-service encrypt-file | header-new");
        header = FileHeader.create(accountSource.getCurrentUser());
      }

      // The check runs on the header just built, so a template whose keys the current user cannot
      // use stops here, before any header or block is written to outFile.
      if (!header.canDecrypt(accountSource.getCurrentUser())) {
        Logger.getCore().info("file-encryption-service encrypt-file | no-access");
        throw new NoAccessException();
      }

      // The name flag records whether outFile's own name already counts as cipher text to
      // FilenameCipher. Padding is set from the plaintext length before the header is serialized.
      header.setName(FilenameCipher.isCiphertext(outFile.getName()), outFile.getName());
      header.addPadding(inFile.length());

      // begin crypt
      cancellationToken.throwIfCancelled();

      byte[] buf;
      int block, blockSize, blockNum;
      long fileLen;
      long progress = 0;

      block = 0;
      blockSize = header.getBlockSize();
      fileLen = inFile.length();
      buf = new byte[blockSize];
      // The count is one more than the number of whole blocks. With blockSize 4096 and fileLen
      // 10000, blockNum is 2 + 1 = 3, and the last block reads 10000 - 8192 = 1808 bytes. If
      // fileLen is an exact multiple such as 8192, the third block reads 0 bytes and the readBytes
      // check skips it. An empty file likewise skips its only block and leaves just the header.
      blockNum = (int) (fileLen / blockSize) + 1;
      inputStream = new FileInputStream(inFile);
      outputStream = new FileOutputStream(outFile);
      // The header is written before any block, and cryptBlock places block n at
      // header.getLength() + n * blockSize.
      header.write(outputStream);
      while (block < blockNum) {
        cancellationToken.throwIfCancelled();
        int readLength = block + 1 == blockNum ? (int) (fileLen - (long) block * blockSize) : blockSize; // do not read over file boundary
        int readBytes = 0, n;
        while (readBytes < readLength && (n = inputStream.read(buf, readBytes, readLength - readBytes)) > 0) readBytes += n;
        if (readBytes < readLength) throw new IOException("Unexpected end of inFile");
        // Only the last block can be shorter than blockSize, and cryptBlock gives only that block
        // the header's padding mode.
        if (readBytes > 0) cryptBlock(header, outputStream, buf, 0, readLength, block, CryptoMode.WRITE);
        // Progress counts plaintext bytes read, not ciphertext bytes written.
        progress += readBytes;
        if (progressCallback != null) progressCallback.onCompleted(progress);
        block++;
      }
    } catch (KeyException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service encrypt-file", e);
      throw new HeaderException();
    } catch (CryptoException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service encrypt-file", e);
      throw new HeaderException();
    } catch (HeaderException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service encrypt-file", e);
      throw new HeaderException();
    } catch (ParserException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service encrypt-file", e);
      throw new HeaderException();
    } catch (CryptoException2 e) {
      Logger.getCore().errorWithThrowable("file-encryption-service encrypt-file", e);
      throw new CryptoException2();
    } catch (IOException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service encrypt-file", e);
      throw new CryptoException2();
    } catch (GroupHashException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service encrypt-file", e);
      throw new CryptoException2();
    } finally {
      if (inputStream != null) try {
        inputStream.close();
      } catch (IOException e) {
        Logger.getCore().warnWithThrowable("file-encryption-service encrypt-file", e);
      }
      if (outputStream != null) try {
        outputStream.close();
      } catch (IOException e) {
        Logger.getCore().warnWithThrowable("file-encryption-service encrypt-file", e);
      }
    }

    return header;
  }

  /**
   * Reads the header from the start of inFile, checks access, then decrypts the remaining bytes
   * block by block into outFile and returns the header. As in encryptFile, NoAccessException and
   * CancelledException pass through, other failures become HeaderException or CryptoException2,
   * and both streams are closed at the end.
   */
  @Override
  public FileHeaderView decryptFile(File inFile, File outFile, Callback2<Long> progressCallback, CancellationToken cancellationToken) throws NoAccessException, HeaderException, CryptoException2, CancelledException {
    InputStream inputStream = null;
    OutputStream outputStream = null;
    FileHeaderView header;
    try {
      if (!inFile.exists()) throw new IOException("Could not find inFile");
      if (!FileHelper.createFile(outFile)) throw new IOException("Could not create outFile");
      inputStream = new FileInputStream(inFile);
      outputStream = new FileOutputStream(outFile);

      // read given in file as a header
      header = FileHeader.read(accountSource.getCurrentUser(), inputStream, inFile.length());
      if (!header.canDecrypt(accountSource.getCurrentUser())) {
        Logger.getCore().warn("file-encryption-service decrypt-file | no-access");
        throw new NoAccessException();
      }

      byte[] buf;
      long cipherLen;
      int blockOverflow, blockSize, blockNum, block;
      blockSize = header.getBlockSize();
      // After parsing, the stream is skipped forward by the padded header length from the raw
      // part. The ciphertext length is every byte after header.getLength().
      inputStream.skip(header.getRawPart().getPaddedHeaderLength());
      cipherLen = inFile.length() - header.getLength();

      // With a padding size of 16, ciphertext that is exactly 16 bytes over a whole number of
      // blocks loses those 16 bytes. For example, blockSize 4096 and cipherLen 8208 give (8208 -
      // 16) % 4096 == 0, so cipherLen becomes 8192 and the trailing 16 bytes are never decrypted.
      if (header.getRawPart().getPaddingSize() == 16) {
        if ((cipherLen - 16) % blockSize == 0) {
          cipherLen -= 16;
        }
      }

      // blockNum is the index of the last block, not a count of blocks. floorDiv keeps empty
      // ciphertext empty: cipherLen 0 gives floorDiv(-1, 4096) = -1 and the loop never runs, while
      // plain division would give 0 and one empty block. cipherLen 8192 gives 1 (blocks 0 and 1),
      // and cipherLen 10000 gives 2.
      blockNum = (int) Math.floorDiv(cipherLen - 1, (long) blockSize);
      buf = new byte[blockSize];
      block = 0;
      long progress = 0;

      while (block <= blockNum) {
        cancellationToken.throwIfCancelled();
        int total;
        // This is the length of the current cipher block: blockSize for every block except the
        // last, which holds the remainder, for example 10000 - 2 * 4096 = 1808.
        blockOverflow = block == blockNum ? (int) (cipherLen - (long) block * blockSize) : blockSize;
        // block is incremented inside the call, so afterwards block > blockNum means the block
        // just decrypted was the last one. A total of zero writes nothing and reports no progress.
        if ((total = cryptBlock(header, inputStream, buf, 0, blockOverflow, block++, CryptoMode.READ)) > 0) {
          // a last block of a whole blockSize is decrypted without padding, but may hold some
          if (block > blockNum && blockOverflow == blockSize) total -= fullBlockPadding(header, buf, total);
          outputStream.write(buf, 0, total);
          progress += total;
          if (progressCallback != null) progressCallback.onCompleted(progress);
        }
      }
    } catch (KeyException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service decrypt-file", e);
      throw new HeaderException();
    } catch (CryptoException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service decrypt-file", e);
      throw new HeaderException();
    } catch (HeaderException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service decrypt-file", e);
      throw new HeaderException();
    } catch (ParserException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service decrypt-file", e);
      throw new HeaderException();
    } catch (CryptoException2 e) {
      Logger.getCore().errorWithThrowable("file-encryption-service decrypt-file", e);
      throw new CryptoException2();
    } catch (IOException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service decrypt-file", e);
      throw new CryptoException2();
    } finally {
      if (inputStream != null) try {
        inputStream.close();
      } catch (IOException e) {
        Logger.getCore().warnWithThrowable("file-encryption-service decrypt-file", e);
      }
      if (outputStream != null) try {
        outputStream.close();
      } catch (IOException e) {
        Logger.getCore().warnWithThrowable("file-encryption-service decrypt-file", e);
      }
    }

    return header;
  }

  /**
   * Serializes the header into memory and returns it as a single Base64 string encoded with the
   * NO_WRAP flag, which is the form readHeaderString decodes. Every failure is logged and becomes
   * a HeaderException, while a failure to close the in-memory stream is only logged at info level.
   */
  @Override
  public String writeHeader(FileHeaderView header) throws HeaderException {
    ByteArrayOutputStream stream = null;

    try {
      stream = new ByteArrayOutputStream();
      header.write(stream);
      return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    } catch (ParserException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service write-header", e);
      throw new HeaderException();
    } catch (CryptoException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service write-header", e);
      throw new HeaderException();
    } catch (IOException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service write-header", e);
      throw new HeaderException();
    } finally {
      try {
        if (stream != null) stream.close();
      } catch (IOException e) {
        Logger.getCore().info("file-encryption-service write-header");
      }
    }
  }

  /**
   * Decodes the Base64 text and reads a header from those bytes, passing the decoded length as the
   * total size. The NoAccessException from the access check is not caught here, while parse, key
   * and crypto failures are logged and rethrown as HeaderException.
   */
  @Override
  public FileHeaderView readHeaderString(String headerBase64) throws NoAccessException, HeaderException {
    InputStream inputStream = null;
    FileHeader header;
    try {
      byte[] decode = Base64.decode(headerBase64, Base64.DEFAULT);
      inputStream = new ByteArrayInputStream(decode);
      header = FileHeader.read(this.accountSource.getCurrentUser(), inputStream, decode.length);

      if (!header.canDecrypt(this.accountSource.getCurrentUser())) {
        Logger.getCore().info("file-encryption-service read-header-string | no-access");
        throw new NoAccessException();
      }

      return header;
    } catch (IOException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-header-string", e);
      throw new HeaderException();
    } catch (ParserException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-header-string", e);
      throw new HeaderException();
    } catch (HeaderException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-header-string", e);
      throw new HeaderException();
    } catch (DecryptionException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-header-string", e);
      throw new HeaderException();
    } catch (CryptoException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-header-string", e);
      throw new HeaderException();
    } catch (KeyException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-header-string", e);
      throw new HeaderException();
    } finally {
      try {
        if (inputStream != null) inputStream.close();
      } catch (IOException e) {
        Logger.getCore().info("file-encryption-service read-header-string");
      }
    }
  }

  /**
   * Reads only the header at the start of inFile and checks that the current user can decrypt it.
   * There is no existence check: for a missing file FileInputStream throws FileNotFoundException,
   * which is an IOException, so the caller gets a HeaderException.
   */
  @Override
  public FileHeaderView readFolderHeader(File inFile) throws NoAccessException, HeaderException {
    InputStream inputStream = null;
    FileHeader header;
    try {
      // read folder file envelope
      inputStream = new FileInputStream(inFile);
      header = FileHeader.read(this.accountSource.getCurrentUser(), inputStream, inFile.length());
      if (!header.canDecrypt(this.accountSource.getCurrentUser())) {
        Logger.getCore().warn("file-encryption-service read-folder-header | no-access");
        throw new NoAccessException();
      }

      return header;
    } catch (IOException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-folder-header", e);
      throw new HeaderException();
    } catch (ParserException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-folder-header", e);
      throw new HeaderException();
    } catch (HeaderException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-folder-header", e);
      throw new HeaderException();
    } catch (DecryptionException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-folder-header", e);
      throw new HeaderException();
    } catch (CryptoException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-folder-header", e);
      throw new HeaderException();
    } catch (KeyException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service read-folder-header", e);
      throw new HeaderException();
    } finally {
      // close file
      try {
        if (inputStream != null) inputStream.close();
      } catch (IOException e) {
        Logger.getCore().warnWithThrowable("file-encryption-service read-folder-header", e);
      }
    }
  }

  /**
   * With no header, the name is encrypted for the current user's own identity; with one, for the
   * identity resolved from the header's key holders. Files get the suffix .bc and directories get
   * none. Every exception, including a CipherException from the name cipher, is rethrown as a new
   * CipherException that keeps only the original message.
   */
  @Override
  public String encryptFilename(String plain, FileHeaderView header, boolean directory) throws CipherException {
    try {
      User me = accountSource.getCurrentUser();
      Identity node = header == null ? me : resolveNode(me, header);
      return nameCipher.encryptName(node, plain) + (directory ? "" : ".bc");
    } catch (Exception e) {
      Logger.getCore().errorWithThrowable("file-encryption-service encrypt-filename", e);
      throw new CipherException(e.getMessage());
    }
  }

  /**
   * Decrypts for the current user. Failures from the name cipher reach the caller unwrapped and
   * are not logged here.
   */
  @Override
  public String decryptFilename(String filename) throws CipherException {
    return nameCipher.decryptName(filename, this.accountSource.getCurrentUser());
  }

  /**
   * Resolves through the key holder ids of the header's encrypted file keys.
   */
  @Override
  public Identity resolveNode(User currentUser, FileHeaderView header) throws GroupHashException {
    return this.resolveNodeFromItems(currentUser, header.getEncryptedFileKeys());
  }

  /**
   * Has the same body as resolveNode.
   */
  public Identity resolveNodeFromHeader(User currentUser, FileHeaderView header) throws GroupHashException {
    return this.resolveNodeFromItems(currentUser, header.getEncryptedFileKeys());
  }

  /**
   * Collects each key holder's id in list order and passes the list to resolveNodeFromIdList.
   */
  @Override
  public Identity resolveNodeFromItems(User currentUser, List<TypedKeyHolderApi> keyHolders) throws GroupHashException {
    List<String> keyHolderIds = new ArrayList<>();
    for (TypedKeyHolderApi h : keyHolders) keyHolderIds.add(h.getKeyHolderId());
    return resolveNodeFromIdList(currentUser, keyHolderIds);
  }

  /**
   * Works like resolveNodeFromItems, but collects each identity's own id.
   */
  @Override
  public Identity resolveNodeFromIds(User currentUser, List<Identity> keyHolders) throws GroupHashException {
    List<String> keyHolderIds = new ArrayList<>();
    for (Identity h : keyHolders) keyHolderIds.add(h.getId());
    return resolveNodeFromIdList(currentUser, keyHolderIds);
  }

  /**
   * A single id is looked up with getIdentity. Any other count, including an empty list, goes to
   * getGroupByHash with the ad hoc group hash computed over all the ids.
   */
  public Identity resolveNodeFromIdList(User currentUser, List<String> ids) throws GroupHashException {
    final Identity node;
    if (ids.size() == 1) node = currentUser.getIdentity(ids.get(0));
    else node = currentUser.getGroupByHash(UserManagementServiceImpl.calculateAdhocGroupHash(ids));
    return node;
  }

  /**
   * Padding at the end of a last block that fills a whole blockSize once encrypted: a file whose
   * last block held 4080 to 4095 bytes. A padding length of 16 also stands for no padding (whole
   * blocks), so 16 counts only when the block ends in 16 bytes of value 16.
   */
  private static int fullBlockPadding(FileHeaderView header, byte[] buf, int total) {
    // The header's padding size is the candidate length. It is stripped only if it lies between 1
    // and 16, fits inside the decrypted data, and each of the last padding bytes equals it. For
    // example, padding 5 with a block ending in five bytes of value 5 returns 5, so 4091 of 4096
    // bytes are written. Any other final byte returns 0 and the block is kept whole.
    int padding = header.getRawPart().getPaddingSize();
    if (padding < 1 || padding > 16 || total < padding) return 0;
    for (int i = total - padding; i < total; i++) {
      if (buf[i] != padding) return 0;
    }
    return padding;
  }

  /**
   * Encrypts or decrypts one block through a newly created cipher and returns the byte count from
   * crypt, which decryptFile writes out. The block's position is header.getLength() + blockNum *
   * blockSize in long arithmetic; a 512-byte header and block 2 give 512 + 2 * 4096 = 8704. The IV
   * comes from the header IV, the block index and the file key bytes, so each block gets its own
   * IV. A length of exactly blockSize uses no padding, and any shorter length uses the header's
   * padding mode. Provider, algorithm and key failures become CryptoException2.
   */
  private int cryptBlock(FileHeaderView header, Object stream, byte[] buf, int off, int len, long blockNum, CryptoMode mode) throws CryptoException2 {
    try {
      int blockSize = header.getBlockSize();
      long blockSeek = header.getLength() + blockNum * blockSize;
      byte[] blockIv = ByteUtils.computeBlockIv(header.getIvBytes(), blockNum, header.getFileKey().getEncryptionBytes());
      PaddingMode paddingMode = len == blockSize ? PaddingMode.NONE : header.getPaddingMode();
      return cipher.createCipher(header.getFileKey(), blockIv, header.getCipherMode(), paddingMode).crypt(stream, blockSeek, buf, off, len, mode);
    } catch (CryptoException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service crypt-block", e);
      throw new CryptoException2();
    } catch (NoSuchProviderException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service crypt-block", e);
      throw new CryptoException2();
    } catch (NoSuchAlgorithmException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service crypt-block", e);
      throw new CryptoException2();
    } catch (InvalidKeyException e) {
      Logger.getCore().errorWithThrowable("file-encryption-service crypt-block", e);
      throw new CryptoException2();
    }
  }
}
