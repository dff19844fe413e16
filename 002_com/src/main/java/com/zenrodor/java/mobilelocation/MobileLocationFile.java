package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.core.crypto.header.KeyHeader;

public class MobileLocationFile {

    final MobileLocationCrypto owner;

    private String encryptedPath; //path to the file holding the result of encryption/decryption
    private String displayName; //name used in UI
    private String fileName; //name stored on cloud
    private long sourceSize; //size of the unencrypted file
    private long targetSize; //size of the encrypted file
    private String keyId;//identifier for key secret
    private KeyHeader key;//secret holding reference

    public MobileLocationFile(MobileLocationCrypto crypto, String encryptedPath, String displayName, String fileName, long sourceSize, long targetSize, String keyId, KeyHeader key) {
        this.owner = crypto;
        this.encryptedPath = encryptedPath;
        this.displayName = displayName;
        this.fileName = fileName;
        this.sourceSize = sourceSize;
        this.targetSize = targetSize;
        this.keyId = keyId;
        this.key = key;
    }

    /** The name the upload task reads the encrypted file by (= getEncryptedPath). */
    public String getFilePath() {
        return this.getEncryptedPath();
    }

    public String getEncryptedPath() {
        return encryptedPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSourceSize() {
        return sourceSize;
    }

    public long getTargetSize() {
        return targetSize;
    }

    public String getKeyId() {
        return keyId;
    }

    public KeyHeader getKey() {
        return key;
    }

}
