/*
 * Defines what callers need from an encrypted file header, as FileHeader provides it. That covers
 * the file key, its wrapped copies and the IV, the binary length part, the length calculations,
 * and writing to a stream or temporary file.
 */
package com.zenrodor.java.container.file.header;

import com.zenrodor.java.file.LocalFile;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.keyholder.TypedKeyHolderContract;
import com.zenrodor.java.core.user.model.Key;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.cipher.CipherPadding;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Interface for {@link FileHeader}
 */
public interface Header {
    public Account getFileKey();

    public List<TypedKeyHolderContract> getEncryptedFileKeys();

    public void setEncryptedFileKeys(List<TypedKeyHolderContract> encryptedFileKeys);

    public byte[] getIvBytes();

    public HeaderPart getRawPart();

    public void write(OutputStream stream) throws JsonException, EncryptionException, IOException;

    /**
     * In FileHeader this sets the pad count and the zero filler for the given plaintext length, so
     * it must run before write for those values to be emitted.
     */
    public void updatePadding(long plainLength) throws JsonException;

    /**
     * In FileHeader this is fixed part plus JSON plus filler, without cipher padding.
     */
    public int getLength();

    /**
     * In FileHeader this adds the pad count to getLength, and v2 headers count it a second time
     * unless it is 16.
     */
    public int getTotalLength();

    /** FileEncryptionServiceImpl's name of getTotalLength. */
    @JsonIgnore
    default int getOverheadLength() {
        return getTotalLength();
    }

    public boolean isPaddedFormat();

    public Key getKeyEntry();

    public int getBlockSize();

    public int getKeySize();

    public boolean isAccessibleBy(User user);

    public CipherMode getCipherMode();

    public CipherPadding getCipherPadding();

    boolean isNameEncrypted();

    void setName(boolean encrypted, String name) throws JsonException;

    LocalFile writeToFile(String targetPath) throws IOException;
}
