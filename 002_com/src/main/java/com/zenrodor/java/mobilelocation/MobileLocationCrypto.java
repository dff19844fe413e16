/*
 * Wraps the AccountLinker's crypto calls for files at a mobile location and keeps the key headers
 * it handles in a map keyed by key id. encryptFile and decryptFile write their result to a temp
 * path and return a MobileLocationFile that records both names, both sizes and the key id.
 * storeKey puts keys into the map, and getKeyById loads a key through the linker when the map has
 * none. decorateItem works out an item's encrypted flag, display name and display size from its
 * stored file name. The members at the end forward to these under other names.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.common.async.LocationCanceledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.serialization.SerializationException;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.core.crypto.KeyValidationException;
import com.zenrodor.java.core.crypto.filename.FileNameCryptoException;
import com.zenrodor.java.header.FileHeader;
import com.zenrodor.java.header.FileHeaderView;
import com.zenrodor.java.core.crypto.header.KeyHeader;
import com.zenrodor.java.core.crypto.header.KeyHeaderException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.error.EncryptionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MobileLocationCrypto {

    /**
     * The extension of the folder key header file.
     */
    public static final String headerExtension = ".bch";
    /**
     * Base name of the header file that createHeaderFile writes; joined with headerExtension it
     * names the temp file.
     */
    public static final String folderKeyName = "FolderKey";

    private AccountLinker sdk;
    /**
     * Filled by storeKey, getKeyById and getKeyForFile; nothing in this class removes entries.
     */
    private Map<String, KeyHeader> keysById;

    protected MobileLocationCrypto(AccountLinker sdk) {
        this.sdk = sdk;
        this.keysById = new HashMap<>();
    }

    public MobileLocationFile encryptFile(String path,
                                          String fileName,
                                          KeyHeader header,
                                          ProgressListener<Long> progressReporter,
                                          CancellationToken cancellationToken) throws KeyValidationException, KeyHeaderException, EncryptionException, FileNameCryptoException, LocationCanceledException {
        File source = new File(path);
        // With name encryption on, the target name is the encrypted name; otherwise the plain name
        // gets the .bc suffix, e.g. report.pdf becomes report.pdf.bc.
        String targetName = fileName;
        if(sdk.isFileNameEncryptionEnabled()) targetName = sdk.encryptName(fileName, header, false);
        else targetName += ".bc";
        String targetPath = FileHelper.getTempPath(targetName);
        File target = new File(targetPath);
        KeyHeader keyAndHeader = sdk.encryptToFile(header, source, target, progressReporter, cancellationToken);

        //store key internally and put info to converted mobile file:
        String retrievedKeyId = storeKey(keyAndHeader);
        // Lengths are read after encryption: the source length is the plain size and the target
        // length is the encrypted size, which fill sourceSize and targetSize.
        return new MobileLocationFile(this, targetPath, fileName, targetName, source.length(), target.length(), retrievedKeyId, keyAndHeader);
    }

    public MobileLocationFile decryptFile(String path,
                                          String fileName,
                                          ProgressListener<Long> progressReporter,
                                          CancellationToken cancellationToken) throws KeyValidationException, KeyHeaderException, EncryptionException, FileNameCryptoException, LocationCanceledException {
        File source = new File(path);
        String targetName = fileName;
        // The plain name comes from decrypting an encrypted name or from dropping a trailing .bc
        // (3 characters), e.g. notes.txt.bc becomes notes.txt; any other name is kept as it is.
        if(isEncrypted(fileName)) targetName = sdk.decryptName(fileName);
        else if(fileName.endsWith(".bc")) targetName = fileName.substring(0, fileName.length()-3);
        String targetPath = FileHelper.getTempPath(targetName);
        File target = new File(targetPath);
        KeyHeader keyAndHeader = sdk.decryptToFile(source, target, progressReporter, cancellationToken);

        //store key internally and put info to converted mobile file:
        String retrievedKeyId = storeKey(keyAndHeader);
        // The arguments are swapped compared with encryptFile: targetName becomes the display
        // name, the stored fileName is kept, and the decrypted target's length goes in as
        // sourceSize.
        return new MobileLocationFile(this, targetPath, targetName, fileName, target.length(), source.length(), retrievedKeyId, keyAndHeader);
    }

    public String renameFile(String path,
                             String targetName,
                             KeyHeader key,
                             boolean isDirectory) throws KeyValidationException, KeyHeaderException, FileNameCryptoException, IOException {
        // A null key skips validation; only a non-null key that fails validation is rejected, and
        // that check runs before the path and name checks.
        if((key != null) && !sdk.isKeyValid(key)) throw new KeyValidationException();
        else if((path == null) || path.length() == 0) throw new IOException("No fileName or newName found"); //please provide fileName to be renamed in order to rename a file on mobile location
        else if((targetName == null) || targetName.length() == 0) throw new IOException("No fileName or newName found"); //please provide newFileName to rename a file on mobile location
        return sdk.renameItem(path, targetName, key, isDirectory);
    }

    public String encryptFileName(String fileName, KeyHeader key) throws KeyValidationException, FileNameCryptoException {
        if((key != null) && !sdk.isKeyValid(key)) throw new KeyValidationException();
        // When name encryption is off, the name is returned unchanged.
        if(sdk.isFileNameEncryptionEnabled()) fileName = sdk.encryptName(fileName, key, true);
        return fileName;
    }

    public boolean isEncrypted(String filename) {
        return sdk.isEncryptedName(filename);
    }

    public File createHeaderFile(String folderName, KeyHeader folderKey) throws KeyValidationException, SecurityException, KeyHeaderException, SerializationException, CryptoException, IOException {
        if((folderKey != null) && !sdk.isKeyValid(folderKey)) throw new KeyValidationException();
        OutputStream os = null;
        File created;
        try {
            // The new folder key is created through the linker from folderKey, which may be null,
            // and is named with folderName before it is written out.
            KeyHeader newKey = sdk.createFolderKey(folderKey);
            newKey.setName(sdk.isFileNameEncryptionEnabled(), folderName);
            String createdPath = FileHelper.getTempPath(folderKeyName + headerExtension);
            created = new File(createdPath);
            if(!FileHelper.createFile(created)) throw new IOException("Could not create headerFile");
            os = new FileOutputStream(created);
            newKey.write(os);
        } finally {
            if(os != null) {
                try { os.close(); } catch (IOException e) { }
            }
        }
        return created;
    }

    /**
     * Returns null for a null key. Otherwise it computes the id, caches the key under it
     * (replacing any earlier key with that id) and returns the id.
     */
    public String storeKey(KeyHeader key) throws KeyHeaderException {
        String keyId = null;
        if(key != null) {
            keyId = sdk.computeKeyId(key);
            keysById.put(keyId, key);
            return keyId;
        }
        return keyId;
    }

    /**
     * A null id gives null. When the map has no key for the id, the key is loaded through the
     * linker and cached, so later calls for that id skip the load.
     */
    public KeyHeader getKeyById(String keyId) throws KeyValidationException, KeyHeaderException {
        if(keyId != null) {
            KeyHeader key = keysById.get(keyId);
            if (key == null) {
                key = sdk.loadKey(keyId);
                keysById.put(keyId, key);
                return key;
            } else return key;
        } else return null;
    }

    public KeyHeader getKeyForFile(File fileKeyAdapter) throws KeyValidationException, KeyHeaderException {
        KeyHeader key = null;
        if(fileKeyAdapter != null) {
            // The key read from the file is cached under its computed id, and the key itself is
            // returned.
            key = sdk.readKey(fileKeyAdapter);
            String keyId = sdk.computeKeyId(key);
            keysById.put(keyId, key);
            return key;
        } else return key;
    }

    public void decorateItem(MobileLocationItem item) {
        // An item counts as encrypted when its name ends in .bc or, for directories only, when the
        // name is an encrypted name; this method only sets the flag and never clears it.
        if(hasEncryptedSuffix(item.getFileName())) item.setEncrypted(true); //it is an encrypted file
        else if( item.isDirectory() && isEncrypted(item.getFileName())) item.setEncrypted(true); //it is an encrypted directory

        if(item.isEncrypted()) {
            item.setDisplayFileSize(toPlainSize(item.getFileSize()));

            String displayName;
            String fileName = item.getFileName();
            // Names are handled in this order: an encrypted name is decrypted, a .bc suffix is
            // stripped, and any other name stays raw and is logged.
            if (isEncrypted(fileName)) {
                try {
                    displayName = sdk.decryptName(fileName);
                } catch (FileNameCryptoException e) {
                    displayName = fileName;
                    item.setAccess(false);
                } //the file name cannot be decrypted, so the item is not accessible
            } else if (fileName.endsWith(".bc")) {
                displayName = fileName.substring(0, fileName.length() - 3);
            }
            else {
                Logger.getMobileLocation().infoWithData("mobile-location-crypto read-mobile-location-item | File encrypted but filename broken", item.toString(), new Object[0]);
                displayName = fileName;
            }

            item.setDisplayName(displayName);
        } else {
            // Unencrypted items show their stored name and size unchanged.
            item.setDisplayName(item.getFileName());
            item.setDisplayFileSize(item.getFileSize());
        }
    }

    /**
     * Sizes below the minimal header length are returned unchanged, so the result never goes
     * negative.
     */
    private long toPlainSize(long rawSize) {
        /*
        calculate the plain size by subtracting the minimal header length from the encrypted size.
         */
        return (rawSize >= FileHeader.minHeaderLength) ? rawSize - FileHeader.minHeaderLength : rawSize;
    }

    /*
    ENCRYPTION RELATED STUFF
    */
    private boolean hasEncryptedSuffix(String fileName) {
        // Null and empty names never count as having the suffix.
        return fileName != null && !fileName.isEmpty() && fileName.endsWith(".bc");
    }

    /*
     * Names the tasks use for the members above.
     */

    /** Sets the display name, size and encryption flag of an item read from the storage. */
    public void addToIndex(MobileLocationItem item) {
        this.decorateItem(item);
    }

    public KeyHeader getKey(String keyId) throws KeyValidationException, KeyHeaderException {
        return this.getKeyById(keyId);
    }

    public MobileLocationFile encrypt(String path, String fileName, KeyHeader header, ProgressListener<Long> progressReporter, CancellationToken cancellationToken) throws KeyValidationException, KeyHeaderException, EncryptionException, FileNameCryptoException, LocationCanceledException {
        return this.encryptFile(path, fileName, header, progressReporter, cancellationToken);
    }

    /** True if the name is an encrypted file name. */
    public boolean fileNameExists(String fileName) {
        return this.isEncrypted(fileName);
    }

    /** Reads the key header of a folder from its header file (FolderKey.bch). */
    public FileHeaderView parseHeader(File headerFile) throws KeyValidationException, KeyHeaderException {
        // Reads and caches the key through getKeyForFile; a null file yields null, which fails the
        // instanceof check and raises KeyHeaderException.
        KeyHeader key = this.getKeyForFile(headerFile);
        if (!(key instanceof FileHeaderView)) {
            throw new KeyHeaderException();
        }
        return (FileHeaderView) key;
    }

    /** The string an item stores its key header by (its key id). */
    public String readHeaderString(KeyHeader header) throws KeyHeaderException {
        // Also caches the header under its id; a null header returns null.
        return this.storeKey(header);
    }
}
