/*
 * Declares operations to encrypt and decrypt whole files, serialize and parse headers, convert
 * file names and find a file's key for a user. Methods that return a header give back the one
 * actually used, so callers can pass it on again as a template or to the name methods. The three
 * find methods differ only in how the candidate key ids are supplied.
 */
package com.zenrodor.java.fileencryption;

import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.filename.CipherException;
import com.zenrodor.java.container.file.header.Header;
import com.zenrodor.java.container.file.header.HeaderException;
import com.zenrodor.java.keyholder.TypedKeyHolderContract;
import com.zenrodor.java.migration.error.KeyMigrationException;
import com.zenrodor.java.core.user.model.Key;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.c.e.errors.ConnectionException;

import java.util.List;

/**
 * Used to decrypt and encrypt files, header operations and the file name conversions.
 */
public interface FileEncryptionService {

    /**
     * A null header makes the implementation create a new one, and a given header serves as a
     * template. The progress listener may be null.
     */
    Header encryptFile(
        Header header,
        LocalFile inFile,
        LocalFile outFile,
        ProgressListener<Long> progressListener,
        CancelToken cancelToken)
            throws AccessDeniedException,
                   HeaderException,
                   ConnectionException,
                   CancelledException;

    Header decryptFile(
        LocalFile inFile,
        LocalFile outFile,
        ProgressListener<Long> progressListener,
        CancelToken cancelToken)
            throws AccessDeniedException,
                   HeaderException,
                   ConnectionException,
                   CancelledException;

    String writeHeader(Header header) throws HeaderException;

    /**
     * Throws AccessDeniedException when the parsed header does not grant the current user access.
     */
    Header readHeaderString(String headerString) throws AccessDeniedException, HeaderException;

    Header readFolderHeader(LocalFile folderFile) throws AccessDeniedException, HeaderException;

    boolean isValidHeaderString(String headerString);

    String encryptFilename(
        String plainName
        , Header fileHeader
        , boolean removeBcExtension
    )
           throws CipherException;

    String decryptFilename(String encryptedFilename) throws CipherException;

    /**
     * The new name is encrypted with the same key that the old name was encrypted with.
     */
    String reencryptFilename(String encryptedFilename, String newPlainFilename, boolean removeBcExtension) throws CipherException;

    Key findKey(User user, Header header) throws KeyMigrationException;

    Key findKeyForFile(User user, List<TypedKeyHolderContract> keys) throws KeyMigrationException;

    /**
     * FileHeader's name of findKeyForFile.
     */
    default Key findKeyForFiles(User user, List<TypedKeyHolderContract> keys) throws KeyMigrationException {
        return findKeyForFile(user, keys);
    }

    Key findKeyForIds(User user, List<Key> keys) throws KeyMigrationException;
}
