/*
 * Encrypts and decrypts files block by block, reads and writes encrypted headers, converts file
 * names and looks up file keys for the current user. Each operation gets that user from
 * SyncService.getProgress and checks header access before it touches any data. encryptFile and
 * decryptFile stream the header and then every block through cryptBlock, which builds a cipher for
 * each block from the EncryptionService. Checked failures are logged and rethrown as
 * HeaderException or ConnectionException. AccessDeniedException and CancelledException pass
 * through unchanged. Name conversion uses one FilenameCipher, and every key lookup variant funnels
 * into findKeyForIdList.
 */
package com.zenrodor.java.fileencryption;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.filename.Base4K;
import com.zenrodor.java.filename.CipherException;
import com.zenrodor.java.filename.CipherName;
import com.zenrodor.java.filename.FilenameCipher;
import com.zenrodor.java.container.file.header.FileHeader;
import com.zenrodor.java.container.file.header.Header;
import com.zenrodor.java.container.file.header.HeaderException;
import com.zenrodor.java.keyholder.TypedKeyHolderContract;
import com.zenrodor.java.core.user.IdListUtil;
import com.zenrodor.java.c.i.service.SyncService;
import com.zenrodor.java.migration.error.KeyMigrationException;
import com.zenrodor.java.core.user.model.Key;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.cipher.CipherPadding;
import com.zenrodor.java.crypto.cipher.CryptDirection;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.error.CryptoProviderException;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.error.ReadException;
import com.zenrodor.java.crypto.exceptions.KeyException;
import com.zenrodor.java.crypto.util.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

    public class FileEncryptionServiceImpl implements FileEncryptionService {

        /**
         * Builds a fresh cipher for every block in cryptBlock. The filename cipher is built on the
         * same provider.
         */
        private EncryptionService cryptoProvider;
        /**
         * Source of the current User through getProgress. Every access check and key lookup calls
         * it again, so each one uses whatever user it returns at that moment.
         */
        private SyncService userService;

        /**
         * Created once in the constructor and shared by all file name operations.
         */
        private FilenameCipher fileCrypter;

        public FileEncryptionServiceImpl(EncryptionService cryptoProvider, SyncService userService) {
            this.cryptoProvider = cryptoProvider;
            this.userService = userService;

            this.fileCrypter = new FilenameCipher(cryptoProvider);
        }

        /**
         * Writes the header to outFile, then writes inFile's bytes as encrypted blocks, and
         * returns the header that was used. After each block the listener gets the running count
         * of bytes read. A non-null pHeader is used as a template; otherwise a new header is
         * created for the current user. Cancellation is checked before encryption starts and
         * before every block.
         */
        @Override
        public Header encryptFile(Header pHeader, LocalFile inFile, LocalFile outFile,
                                  ProgressListener<Long> progressListener, CancelToken cancelToken) throws AccessDeniedException, HeaderException, ConnectionException, CancelledException {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // init
                Header header;
                // A missing inFile or an output file that cannot be created becomes an
                // IOException, which the catch below reports as ConnectionException.
                if (!inFile.exists())
                    throw new IOException("Could not find inFile");
                if (!FileUtils.createEmptyFile(outFile))
                    throw new IOException("Could not create outFile");

                // create new or use template header
                if (pHeader != null)
                {
                    Logger.getCore().info("file-encryption-service encrypt-file | header-template");
                    // Builds the header from the template for the current user and passes this
                    // service along with the true flag.
                    header = FileHeader.createFrom(pHeader, true, userService.getProgress(), this);
                }
                else
                    { // create a new header
                    Logger.getCore().info("file-encryption-service encrypt-file | header-new");
                    header = FileHeader.create(userService.getProgress());
                }

                // check if file encryption for the current user is ok
                if (!header.isAccessibleBy(userService.getProgress())) {
                    // Both branches must yield a header that grants the current user access.
                    // Otherwise nothing is encrypted, though outFile has already been created
                    // empty.
                    Logger.getCore().info("file-encryption-service encrypt-file | no-access");
                    throw new AccessDeniedException();
                }

                // The out name is flagged when it already parses as a header string. Name and
                // padding must be set before header.write below, because the header is written
                // only once, ahead of every block.
                header.setName(isValidHeaderString(outFile.getName()), outFile.getName());
                header.updatePadding(inFile.length());

                // start encryption
                cancelToken.throwIfCancelled();

                final int blockSize = header.getBlockSize();
                final long fileLength = inFile.length();

                final byte[] buffer = new byte[blockSize];
                // The count is the number of full blocks plus one. For 10000 bytes and blockSize
                // 4096 that gives 3 blocks, and the last starts at offset 8192 with 1808 bytes.
                // For an exact multiple such as 8192 bytes, the third block has length 0.
                final int blocks = (int) (fileLength / blockSize) + 1;

                long processedBytes = 0;
                int j;
                long offset;
                int length;

                inputStream = inFile.openInputStream();
                outputStream = outFile.openOutputStream();

                // The header precedes the data. cryptBlock computes each block's position as
                // header.getLength() plus blockIndex times blockSize.
                header.write(outputStream);

                for (int i = 0; i < blocks; i++) {
                    cancelToken.throwIfCancelled();

                    offset = (long) i * blockSize;
                    length = blockSize;
                    CipherPadding cipherPadding = CipherPadding.NONE;
                    // The last block's length is fileLength modulo blockSize, which is always
                    // below blockSize. So the header's padding always applies to the last block,
                    // and every earlier block uses NONE.
                    if (i + 1 == blocks) {
                        length = (int)(fileLength - offset);
                        if (length != blockSize) // check if padding is needed
                            cipherPadding = header.getCipherPadding();
                    }

                    // cryptBlock is given the planned length of the block, and the read count j
                    // only decides whether it runs and feeds the progress total. For a zero-length
                    // last block the read returns 0 and no cipher runs.
                    j = 0;
                    int n;
                    while (j < length && (n = inputStream.read(buffer, j, length - j)) > 0)
                        j += n;
                    if (j < length)
                        throw new IOException("Unexpected end of inFile");
                    if (j > 0)
                            cryptBlock(
                                    header, outputStream, buffer, 0, length, i, cipherPadding, CryptDirection.WRITE);

                    processedBytes += j;
                    // process special padding if necessary
                    if (header.isPaddedFormat() && cipherPadding != CipherPadding.NONE) {
                        // In the padded format, getPadding(length) bytes are appended after the
                        // last block, and each byte holds that count. A count of 5, for example,
                        // writes five bytes of value 5. This step also runs when the last block
                        // was empty.
                        if ((j = FileHeader.getPadding(length)) > 0) { // overwrites var j
                            byte[] padding = new byte[j];
                            Arrays.fill(padding, (byte) j);
                            outputStream.write(padding);
                        }
                    }

                    // The listener receives cumulative bytes read from inFile, so the appended
                    // padding is never counted.
                    if (progressListener != null)
                        progressListener.update(processedBytes);
                }

                // Flushed before returning. The finally block then closes both streams, and a
                // failure to close is logged as a warning, not rethrown.
                outputStream.flush();
                return header;

            } catch (EncryptionException exception) {
                // Crypto provider, encryption, header and JSON failures all become a new
                // HeaderException. The original exception is only logged and is not attached as
                // the cause.
                Logger.getCore().errorWithException("file-encryption-service encrypt-file", exception);
                throw new HeaderException();
            } catch (CryptoProviderException exception) {
                Logger.getCore().errorWithException("file-encryption-service encrypt-file", exception);
                throw new HeaderException();
            } catch (HeaderException exception) {
                Logger.getCore().errorWithException("file-encryption-service encrypt-file", exception);
                throw new HeaderException();
            } catch (JsonException exception) {
                Logger.getCore().errorWithException("file-encryption-service encrypt-file", exception);
                throw new HeaderException();
            } catch (KeyException exception) {
                // the new file key could not be wrapped for the key holder
                Logger.getCore().errorWithException("file-encryption-service encrypt-file", exception);
                throw new HeaderException();
            } catch (ConnectionException exception) {
                // Connection, I/O and key migration failures all surface as ConnectionException,
                // so a missing inFile is reported the same way as a cryptBlock failure.
                Logger.getCore().errorWithException("file-encryption-service encrypt-file", exception);
                throw new ConnectionException();
            } catch (IOException exception) {
                Logger.getCore().errorWithException("file-encryption-service encrypt-file", exception);
                throw new ConnectionException();
            } catch (KeyMigrationException exception) {
                Logger.getCore().errorWithException("file-encryption-service encrypt-file", exception);
                throw new ConnectionException();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException exception) {
                        Logger.getCore().warnWithException("file-encryption-service encrypt-file", exception, new Object[0]);
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException exception) {
                        Logger.getCore().warnWithException("file-encryption-service encrypt-file", exception, new Object[0]);
                    }
                }
            }
        }

        /**
         * Reads and checks the header at the start of inFile, then decrypts the data after it
         * block by block into outFile, and returns the header. Both streams are opened before the
         * access check, and cancellation is checked only once per block. Key migration failures
         * are not caught here.
         */
        @Override
        public Header decryptFile(LocalFile inFile, LocalFile outFile,
                                  ProgressListener<Long> progressListener, CancelToken cancelToken) throws AccessDeniedException, HeaderException, ConnectionException, CancelledException {
            InputStream inStream = null;
            OutputStream outStream = null;

            try {

                // As in encryptFile, a missing input or an output file that cannot be created is
                // reported as ConnectionException through the IOException catch.
                if (!inFile.exists())
                    throw new IOException("Could not find inFile");

                if (!FileUtils.createEmptyFile(outFile))
                    throw new IOException("Could not create outFile");

                // Taken before any reading. The header parser and the data length computed below
                // both use the full file size.
                long inFileSize = inFile.length();

                inStream = inFile.openInputStream();
                outStream = outFile.openOutputStream();

                // read the header and check if the current user has access
                Header header = FileHeader.read(userService.getProgress(), inStream, inFileSize);
                if (!header.isAccessibleBy(userService.getProgress())) {
                    Logger.getCore().warn("file-encryption-service decrypt-file | no-access");
                    throw new AccessDeniedException();
                }

                final int blockSize = header.getBlockSize();
                inStream.skip(header.getRawPart().getOffset());

                // The data length excludes the header overhead, which counts the padding of a
                // padded last block. A padding of 16 with data of whole blocks reads two ways:
                // whole blocks without padding (the writer pads no empty last block), or a last
                // block of 4080 bytes padded to 4096. Such data is decrypted as whole blocks, and a
                // last block that ends in a full block of padding loses it below.
                long dataLength = inFileSize - header.getOverheadLength();
                final boolean wholeBlocks = header.getRawPart().getIvLength() == 16 && (dataLength + 16L) % blockSize == 0L;
                if (wholeBlocks)
                    dataLength += 16L;

                // Index of the last block holding data, -1 for no data. For 10000 bytes that is
                // 9999 / 4096 = 2, so block 2 has length 1808, and cryptBlock reads 1808 + 16 bytes.
                final int lastBlock = (int) Math.floorDiv(dataLength - 1L, (long) blockSize);
                final byte[] buffer = new byte[blockSize];
                long processedBytes = 0L;

                for (int i = 0; i <= lastBlock; i++) {
                    cancelToken.throwIfCancelled();

                    long offset = (long) i * blockSize;
                    int length = blockSize;
                    CipherPadding cipherPadding = CipherPadding.NONE;
                    // Only a last block shorter than blockSize uses the header's padding. Full
                    // blocks are decrypted with NONE.
                    if (i == lastBlock) {
                        length = (int) (dataLength - offset);
                        if (length != blockSize) // check if padding is needed
                            cipherPadding = header.getCipherPadding();
                    }

                    // cryptBlock reads from inStream and returns how many bytes it put into
                    // buffer. Only that count is written and added to progress, so the output
                    // length follows what the cipher reports, not length.
                    int decrypted = cryptBlock(header, inStream, buffer, 0, length, i, cipherPadding, CryptDirection.READ);
                    if (wholeBlocks && i == lastBlock && endsWithFullPadding(buffer, decrypted))
                        decrypted -= 16;
                    if (decrypted > 0) {
                        outStream.write(buffer, 0, decrypted);
                        processedBytes += decrypted;
                        if (progressListener != null)
                            progressListener.update(processedBytes);
                    }
                }

                outStream.flush();
                return header;

            } catch (EncryptionException exception) {
                Logger.getCore().errorWithException("file-encryption-service decrypt-file", exception);
                throw new HeaderException();
            } catch (CryptoProviderException exception) {
                Logger.getCore().errorWithException("file-encryption-service decrypt-file", exception);
                throw new HeaderException();
            } catch (HeaderException exception) {
                Logger.getCore().errorWithException("file-encryption-service decrypt-file", exception);
                throw new HeaderException();
            } catch (JsonException exception) {
                Logger.getCore().errorWithException("file-encryption-service decrypt-file", exception);
                throw new HeaderException();
            } catch (ConnectionException exception) {
                Logger.getCore().errorWithException("file-encryption-service decrypt-file", exception);
                throw new ConnectionException();
            } catch (IOException exception) {
                Logger.getCore().errorWithException("file-encryption-service decrypt-file", exception);
                throw new ConnectionException();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException exception) {
                        Logger.getCore().warnWithException("file-encryption-service decrypt-file", exception, new Object[0]);
                    }
                }

                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException exception) {
                        Logger.getCore().warnWithException("file-encryption-service decrypt-file", exception, new Object[0]);
                    }
                }
            }
        }

        /**
         * Serializes the header into memory and returns it encoded with Codec flag 2.
         * readHeaderString takes the opposite path and decodes with flag 0. Any JSON, encryption
         * or I/O failure is logged and becomes HeaderException.
         */
        @Override
        public String writeHeader(Header pHeader) throws HeaderException {
            ByteArrayOutputStream outputStream = null;
            try {
                outputStream = new ByteArrayOutputStream();
                pHeader.write(outputStream);
                return Codec.encode(outputStream.toByteArray(), Base64.NO_WRAP);

            } catch (JsonException exception) {
                Logger.getCore().errorWithException("file-encryption-service write-header", exception);
                throw new HeaderException();
            } catch (EncryptionException exception) {
                Logger.getCore().errorWithException("file-encryption-service write-header", exception);
                throw new HeaderException();
            } catch (IOException exception) {
                Logger.getCore().errorWithException("file-encryption-service write-header", exception);
                throw new HeaderException();
            } finally {
                // Closing a ByteArrayOutputStream has no effect, so this catch only logs at info
                // level.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException exception) {
                        Logger.getCore().info("file-encryption-service write-header");
                    }
                }
            }
        }

        /**
         * Decodes the string with Codec flag 0 and parses the bytes as a header for the current
         * user, using the byte count as the length. The header is returned only if that user has
         * access; otherwise AccessDeniedException propagates. Every listed parsing or crypto
         * failure is logged and becomes HeaderException.
         */
        @Override
        public Header readHeaderString(String headerString)
                throws AccessDeniedException, HeaderException {
            InputStream inputStream = null;
            try {
                final byte[] encryptedBytes = Codec.decode(headerString, Base64.DEFAULT);
                inputStream = new ByteArrayInputStream(encryptedBytes);
                Header header = FileHeader.read(
                    userService.getProgress(), inputStream, encryptedBytes.length);

                if (!header.isAccessibleBy(userService.getProgress())) {
                    Logger.getCore().info("file-encryption-service read-header-string | no-access");
                    throw new AccessDeniedException();
                }

                return header;

            } catch (IOException exception) {
                Logger.getCore().errorWithException("file-encryption-service read-header-string", exception);
                throw new HeaderException();
            } catch (JsonException exception) {
                Logger.getCore().errorWithException("file-encryption-service read-header-string", exception);
                throw new HeaderException();
            } catch (HeaderException exception) {
                Logger.getCore().errorWithException("file-encryption-service read-header-string", exception);
                throw new HeaderException();
            } catch (ReadException exception) {
                Logger.getCore().errorWithException("file-encryption-service read-header-string", exception);
                throw new HeaderException();
            } catch (EncryptionException exception) {
                Logger.getCore().errorWithException("file-encryption-service read-header-string", exception);
                throw new HeaderException();
            } catch (CryptoProviderException exception) {
                Logger.getCore().errorWithException("file-encryption-service read-header-string", exception);
                throw new HeaderException();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException exception) {
                        Logger.getCore().info("file-encryption-service read-header-string");
                    }
                }
            }
        }

        /**
         * Parses the whole content of folderFile as a header, with the file length as its size.
         * The access check and error mapping are the same as in readHeaderString, and the stream
         * is closed in finally with close failures only logged.
         */
        @Override
        public Header readFolderHeader(LocalFile folderFile) throws AccessDeniedException, HeaderException {
            InputStream inputStream = null;
            try {
                inputStream = folderFile.openInputStream();
                Header header = FileHeader.read(userService.getProgress(), inputStream, folderFile.length());

                if (!header.isAccessibleBy(userService.getProgress())) {
                    Logger.getCore().warn("file-encryption-service read-folder-header | no-access");
                    throw new AccessDeniedException();
                }

                return header;

            } catch (IOException e) {
                Logger.getCore().errorWithException("file-encryption-service read-folder-header", e);
                throw new HeaderException();
            } catch (JsonException e) {
                Logger.getCore().errorWithException("file-encryption-service read-folder-header", e);
                throw new HeaderException();
            } catch (HeaderException e) {
                Logger.getCore().errorWithException("file-encryption-service read-folder-header", e);
                throw new HeaderException();
            } catch (ReadException e) {
                Logger.getCore().errorWithException("file-encryption-service read-folder-header", e);
                throw new HeaderException();
            } catch (EncryptionException e) {
                Logger.getCore().errorWithException("file-encryption-service read-folder-header", e);
                throw new HeaderException();
            } catch (CryptoProviderException e) {
                Logger.getCore().errorWithException("file-encryption-service read-folder-header", e);
                throw new HeaderException();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException exception) {
                        Logger.getCore().warnWithException("file-encryption-service read-folder-header", exception, new Object[0]);
                    }
                }
            }
        }

        /**
         * Strips the extension, then accepts the name only when it is Base4K text that decodes to
         * more than 7 bytes. Names that are not Base4K return false without decoding. encryptFile
         * uses this check on the output file name.
         */
        @Override
        public boolean isValidHeaderString(String headerString) {
            final String cleanHeaderString = MimeTypes.removeBcExtension(headerString);
            if (Base4K.isBase4K(cleanHeaderString)) {
                final byte[] headerBytes = Base4K.decode(cleanHeaderString);
                // the first byte has to be 1, either as a number or as a character
                return headerBytes.length > 7 && (headerBytes[0] == 1 || (char) headerBytes[0] == '1');
            }
            return false;
        }

        /**
         * Encrypts plainName with the key found in fileHeader for the current user, or with the
         * user itself as the key when fileHeader is null. The extension is added unless
         * removeBcExtension is true. Every exception, including key lookup failures and runtime
         * errors, is logged and rethrown as a CipherException that carries only the message.
         */
        @Override
        public String encryptFilename(String plainName,
                                      Header fileHeader, boolean removeBcExtension) throws CipherException {
            try {
                User user = userService.getProgress();
                Key fileKey = fileHeader == null ? user : findKey(user, fileHeader);
                String withoutExtension = fileCrypter.encryptName(fileKey, plainName).getEncryptedName();

                return
                    removeBcExtension
                        ? withoutExtension
                : MimeTypes.addBcExtension(withoutExtension);
            }
            catch (Exception exception)
            {
                Logger.getCore().errorWithException(
                    "file-encryption-service encrypt-filename", exception);
                throw new CipherException(exception.getMessage());
            }
        }

        /**
         * Strips the extension and decrypts the name with the current user. Unlike
         * encryptFilename, cipher failures propagate as thrown and nothing is logged.
         */
        @Override
        public String decryptFilename(String encryptedFilename) throws CipherException {
            String withoutExtension =
                MimeTypes.removeBcExtension(encryptedFilename);
            return fileCrypter.decryptName(withoutExtension, userService.getProgress()).getPlainName();
        }

        /**
         * Decrypts the old name only to learn which key holder it was encrypted for, then encrypts
         * newPlainFilename with that same key. The old plain name is discarded. Extension handling
         * matches encryptFilename.
         */
        @Override
        public String reencryptFilename(String encryptedFilename, String newPlainFilename, boolean removeBcExtension) throws CipherException {
            String withoutExtension =
                MimeTypes.removeBcExtension(encryptedFilename);
            User user = userService.getProgress();
            CipherName decryptionResult = fileCrypter.decryptName(withoutExtension, user);
            Key fileKey = decryptionResult.getKeyHolder();
            String encryptionResult =
                fileCrypter.encryptName(fileKey, newPlainFilename).getEncryptedName();
            return
                removeBcExtension ? encryptionResult : MimeTypes.addBcExtension(encryptionResult);
        }

        /**
         * Resolves the header's encrypted file key list through findKeyForFile. findKeyForHeader
         * below does exactly the same and is not part of the interface.
         */
        @Override
        public Key findKey(User user, Header header) throws KeyMigrationException {
            return findKeyForFile(user, header.getEncryptedFileKeys());
        }

        public Key findKeyForHeader(User user, Header header) throws KeyMigrationException {
            return this.findKeyForFile(user, header.getEncryptedFileKeys());
        }

        /**
         * Collects each key holder id in list order and delegates. An empty list produces an empty
         * id list.
         */
        @Override
        public Key findKeyForFile(User user, List<TypedKeyHolderContract> keys) throws KeyMigrationException {
            List<String> keyIds = new ArrayList<>();
            for(TypedKeyHolderContract key : keys){
                keyIds.add(key.getKeyHolderId());
            }
            return this.findKeyForIdList(user, keyIds);
        }

        /**
         * Works like findKeyForFile but takes the ids from Key objects.
         */
        @Override
        public Key findKeyForIds(User user, List<Key> keys) throws KeyMigrationException {
            List<String> ids = new ArrayList<>();
            for (Key k : keys)
                ids.add(k.getId());
            return findKeyForIdList(user, ids);
        }

        /**
         * A single id is looked up directly with getKeyById. Any other count, including zero, is
         * joined by IdListUtil into one string and passed to getKeyByIds. The result comes
         * straight from the User.
         */
        public Key findKeyForIdList(User user, List<String> keyIds)
            throws KeyMigrationException
        {
            Key fileKey;

            // get key from store
            if (keyIds.size() == 1)
                fileKey = user.getKeyById(keyIds.get(0));
            else
                fileKey = user.getKeyByIds(IdListUtil.join(keyIds));

            return fileKey;
        }

        /**
         * Whether a block decrypted without padding ends in a whole block of PKCS7 padding, 16
         * bytes of value 16: the last block of a file whose size leaves 4080 bytes in it.
         */
        private static boolean endsWithFullPadding(byte[] buffer, int length) {
            if (length < 16)
                return false;
            for (int k = length - 16; k < length; k++) {
                if (buffer[k] != 16)
                    return false;
            }
            return true;
        }

        /**
         * Encrypts or decrypts one block, depending on the direction.
         * The stream is an {@link OutputStream} when writing and an {@link InputStream} when reading.
         */
        private int cryptBlock(Header header, Object stream, byte[] buffer, int offset, int length, long blockIndex,
                               CipherPadding cipherPadding, CryptDirection direction) throws ConnectionException {
            try {
                // When reading a padded last block, the stored block is longer than its data
                // length by the IV length, so that many extra bytes are requested. Writing never
                // adjusts the length.
                if (direction == CryptDirection.READ && cipherPadding != CipherPadding.NONE)
                    length += header.getRawPart().getIvLength();

                // With a 1000-byte header and blockSize 4096, block 2 starts at 1000 + 2 × 4096 =
                // 9192.
                long position = header.getLength() + (blockIndex * header.getBlockSize());
                // Each block gets its own IV, built from the header IV, the block index and the
                // file key's id. A fresh cipher is created per block with the header's mode and
                // the chosen padding, and it returns the byte count it processed.
                byte[] ivBytes = ByteUtil.createBlockIv(header.getIvBytes(), blockIndex, header.getFileKey().getKeyId());
                return
                    cryptoProvider.createCipher(
                        header.getFileKey(), ivBytes, header.getCipherMode(), cipherPadding
                    ).process(
                        stream, position, buffer, offset, length, direction
                    );

            } catch (EncryptionException exception) {
                // Provider, algorithm, key and encryption errors all reach callers as
                // ConnectionException, the same type that encryptFile and decryptFile use for I/O
                // failures.
                Logger.getCore().errorWithException("file-encryption-service crypt-block", exception);
                throw new ConnectionException();
            } catch (NoSuchProviderException exception) {
                Logger.getCore().errorWithException("file-encryption-service crypt-block", exception);
                throw new ConnectionException();
            } catch (NoSuchAlgorithmException exception) {
                Logger.getCore().errorWithException("file-encryption-service crypt-block", exception);
                throw new ConnectionException();
            } catch (InvalidKeyException exception) {
                Logger.getCore().errorWithException("file-encryption-service crypt-block", exception);
                throw new ConnectionException();
            }
        }
    }
