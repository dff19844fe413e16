/*
 * Builds, reads and writes the header of an encrypted file. On disk it is the 48-byte binary part,
 * then this object as JSON, then headerLength zero bytes; the binary part and the plain file key
 * are kept out of the JSON. create and createFrom wrap a file key for a user's key. read parses
 * the JSON, unwraps the file key with a matching user key and checks the MAC over the JSON. write
 * MACs the JSON with the file key. The length helpers choose filler and pad sizes from the
 * plaintext length.
 */
package com.zenrodor.java.container.file.header;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.fileencryption.FileEncryptionService;
import com.zenrodor.java.keyholder.TypedKeyHolder;
import com.zenrodor.java.keyholder.TypedKeyHolderContract;
import com.zenrodor.java.migration.error.KeyMigrationException;
import com.zenrodor.java.core.user.model.Key;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.crypto.FileMac;
import com.zenrodor.java.crypto.KeyCipher;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.error.ReadException;
import com.zenrodor.java.crypto.exceptions.KeyException;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.key.FileKeyBytes;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.cipher.CipherPadding;
import com.zenrodor.java.crypto.options.MacAlgorithm;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileHeader implements Header {
    @JsonIgnore
    public static int minHeaderLength = 4096;

    @JsonIgnore
    public static int maxHeaderLength = 128 * 1024;

    /**
     * Below 512 KiB of plaintext a v1 header stays 4096 bytes, and from 10 MiB on it is capped at
     * 131072. Between those two barriers it scales with headerLengthRatio.
     */
    @JsonIgnore
    public static int lowerHeaderLengthBarrier = 512 * 1024; // 512 kb

    @JsonIgnore
    public static int upperHeaderLengthBarrier = 10 * 1024 * 1024; // 10 mb

    @JsonIgnore
    public static double headerLengthRatio = 0.01; // 1/100

    // Must be > 0, used as a divisor
    @JsonIgnore
    public static int maxCipherPaddingLength = 16;

    @JsonProperty("artifact")
    private String artifact;

    @JsonProperty("version")
    private long version;

    /**
     * JsonIgnore keeps the binary part out of the JSON, so jsonSize does not change when its
     * lengths do.
     */
    @JsonIgnore
    private HeaderPart rawPart;

    @JsonIgnore
    private Account fileKey;

    @JsonProperty("cipher")
    private CipherParameters cipherParameters;

    @JsonProperty("metadata")
    private HeaderMetadata metadataParameters;

    @JsonProperty("encryptedFileKeys")
    private List<TypedKeyHolderContract> encryptedFileKeys;

    public FileHeader() {
        this.artifact = "header";
        this.version = 1;
        this.encryptedFileKeys = new ArrayList<TypedKeyHolderContract>();
    }

    /**
     * Generates a file key and wraps it for the user as the single "data" entry.
     * getHeaderBytesLength runs while rawPart is still null, so fixed part plus JSON is rounded up
     * to 4096: with 500 JSON bytes the filler is 4096 - 548 = 3548.
     */
    public static FileHeader create(User user) throws JsonException, CryptoException, EncryptionException, KeyException {
        FileHeader header = new FileHeader();
        header.cipherParameters = new CipherParameters("AES", 256, 4096, CipherMode.CBC, CipherPadding.PKCS7, new MacParameters(false));
        header.fileKey = FileKeyBytes.generate(header.cipherParameters.keySize);
        header.encryptedFileKeys.add(new TypedKeyHolder(user, "data", header.fileKey));

        header.rawPart = new BinaryHeaderPart(defaultId(), HeaderJsonCodec.jsonSize(header), header.getHeaderBytesLength(), 0);

        return header;
    }

    public static FileHeader createFrom(Header header, boolean createNewFileKey, User user, FileEncryptionService encryptionService) throws CryptoException, EncryptionException, JsonException, HeaderException, KeyMigrationException, KeyException {
        FileHeader result = new FileHeader();

        result.cipherParameters = new CipherParameters("AES", 256, 4096, CipherMode.CBC, CipherPadding.PKCS7, new MacParameters(false));
        // The new file key is wrapped only for the key that the encryption service finds among the
        // source entries. If no key is found, or any source entry is not typed "data",
        // HeaderException is raised.
        if (createNewFileKey) {
            result.fileKey = FileKeyBytes.generate(result.cipherParameters.keySize);

            Key key = encryptionService.findKeyForFiles(user, header.getEncryptedFileKeys());
            if (key == null) {
                throw new HeaderException();
            }

            for (TypedKeyHolderContract encryptedFileKey : header.getEncryptedFileKeys()) {
                if (!encryptedFileKey.getType().equals("data")) {
                    Logger.getCore().error("header create", "no-data-type");
                    throw new HeaderException();
                }
            }

            result.encryptedFileKeys.add(new TypedKeyHolder(key, "data", result.fileKey));
        } else {
            result.fileKey = header.getFileKey();
            result.cipherParameters.setIvBytes(header.getIvBytes());

            for (TypedKeyHolderContract encryptedFileKey : header.getEncryptedFileKeys()) {
                result.encryptedFileKeys.add(new TypedKeyHolder(encryptedFileKey.getKeyHolderId(), encryptedFileKey.getType(), encryptedFileKey.getValue()));
            }
        }

        // rawPart is still null here too, so the copy is aligned to 4096. It keeps the source's
        // id, and with it the v1 or v2 format.
        result.rawPart = new BinaryHeaderPart(getRawPartId(header), HeaderJsonCodec.jsonSize(result), result.getHeaderBytesLength(), 0);

        return result;
    }

    public static FileHeader read(User user, InputStream inputStream, long maxEncryptedHeaderLength) throws IOException, HeaderException, JsonException, ReadException, EncryptionException, CryptoException {
        BinaryHeaderPart rawPart = new BinaryHeaderPart(inputStream);

        // These lengths come from the file, so negatives are rejected. The sum is taken as a long
        // so that large values cannot wrap around the maxEncryptedHeaderLength check.
        if (rawPart.jsonLength < 0 || rawPart.headerLength < 0
                || (long) BinaryHeaderPart.getFixedSize() + rawPart.jsonLength + rawPart.headerLength > maxEncryptedHeaderLength) {
            throw new HeaderException();
        }

        byte[] headerBytes = new byte[rawPart.jsonLength];

        int offset = 0;
        // Loops over short reads until exactly jsonLength bytes are in; an early end of stream
        // raises HeaderException. The filler after the JSON is not consumed and is still in the
        // stream when this returns.
        while (offset < headerBytes.length) {
            int count = inputStream.read(headerBytes, offset, headerBytes.length - offset);
            if (count < 0) {
                throw new HeaderException();
            }
            offset += count;
        }

        FileHeader header = HeaderJsonCodec.parse(headerBytes);
        header.rawPart = rawPart;

        // fileKey is JsonIgnore, so a freshly parsed header has none. For each entry, the first
        // user key with the same id unwraps it. break leaves only the inner loop, so a later
        // matching entry unwraps again and replaces the key. If no key matches, fileKey stays null
        // and no MAC is checked.
        if (header.fileKey == null) {
            for (TypedKeyHolderContract encryptedKey : header.encryptedFileKeys) {
                for (Key key : new ArrayList<Key>(user.getKeyHolders())) {
                    if (key.getId().equals(encryptedKey.getKeyHolderId())) {
                        byte[] encryptedFileKeyBytes = Codec.decode(encryptedKey.getValue(), Base64.DEFAULT);
                        byte[] unencryptedKeyBytes = new KeyCipher(key.getKeyBytes()).decrypt(encryptedFileKeyBytes);
                        header.fileKey = new FileKeyBytes(unencryptedKeyBytes);

                        FileMac fileMac = new FileMac(header.fileKey);
                        // The stored MAC is checked over the raw JSON bytes with the unwrapped
                        // key, and a mismatch raises HeaderException.
                        if (!fileMac.verifyMac(rawPart.mac, headerBytes, MacAlgorithm.MAC256)) {
                            Logger.getCore().error("header read | wrong header mac");
                            throw new HeaderException();
                        }

                        break;
                    }
                }
            }
        }

        return header;
    }

    @JsonIgnore
    public static int calculateLength(HeaderPart rawPart)  {
        return BinaryHeaderPart.getFixedSize() + rawPart.getJsonLength() + rawPart.getHeaderLength();
    }

    @JsonIgnore
    public static int calculateTotalLength(HeaderPart rawPart) {
        int totalLength = rawPart.getPaddingLength() + calculateLength(rawPart);
        if (rawPart.getId().equals(BinaryHeaderPart.idV2)) {
            totalLength += normalizePadding(rawPart.getPaddingLength());
        }
        return totalLength;
    }

    @JsonIgnore
    private static int calculatePadding(long plaintextLength) {
        return maxCipherPaddingLength - (int) (plaintextLength % maxCipherPaddingLength);
    }

    @JsonIgnore
    public static int normalizePadding(int padding) {
        if (padding == maxCipherPaddingLength) {
            return 0;
        } else {
            return padding;
        }
    }

    @JsonIgnore
    public static int getPadding(long plaintextLength) {
        return normalizePadding(calculatePadding(plaintextLength));
    }

    @JsonIgnore
    public static Integer getOptionalHeaderLength(long plaintextLength) {
        int remainder = (int) (plaintextLength % maxCipherPaddingLength);
        if (remainder > 0) {
            return minHeaderLength + (2 * remainder);
        } else {
            return null;
        }
    }

    @JsonIgnore
    public static int getHeaderLengthFor(long plaintextLength) {
        Integer optionalHeaderLength = getOptionalHeaderLength(plaintextLength);
        if (optionalHeaderLength != null) {
            return optionalHeaderLength;
        }
        return minHeaderLength;
    }

    public Account getFileKey() {
        return fileKey;
    }

    public List<TypedKeyHolderContract> getEncryptedFileKeys() {
        return encryptedFileKeys;
    }

    @Override
    public void setEncryptedFileKeys(List<TypedKeyHolderContract> encryptedFileKeys) {
        this.encryptedFileKeys = encryptedFileKeys;
    }

    @JsonIgnore
    public byte[] getIvBytes() {
        return cipherParameters.ivBytes;
    }

    public HeaderPart getRawPart() {
        return rawPart;
    }

    @Override
    public void write(OutputStream outputStream) throws JsonException, EncryptionException, IOException {
        // The JSON is serialized once, and these same bytes are both MACed and written, matching
        // the bytes read verifies. The MAC covers only the JSON, not the binary part.
        byte[] jsonHeader = HeaderJsonCodec.toJsonBytes(this);
        byte[] mac = new FileMac(fileKey).computeMac(jsonHeader);

        refreshRawPart();

        rawPart.writeTo(outputStream, mac, false);

        outputStream.write(jsonHeader, 0, jsonHeader.length);

        byte[] fillingBytes = new byte[rawPart.getHeaderLength()];
        outputStream.write(fillingBytes);
    }

    @Override
    public void updatePadding(long plaintextLength) throws JsonException {
        if (cipherParameters.padding != CipherPadding.NONE) {
            rawPart.setPaddingLength(calculatePadding(plaintextLength));
            rawPart.setHeaderLength(calculatePaddingTo(getRequiredHeaderSize(plaintextLength)));
        }
    }

    @JsonIgnore
    @Override
    public boolean isNameEncrypted() {
        return this.metadataParameters != null
                && this.metadataParameters.name != null
                && this.metadataParameters.name.encrypted;
    }

    @Override
    public void setName(boolean encrypted, String name) throws JsonException {
        // Replaces the whole metadata object, then refreshes the lengths for the new JSON size.
        this.metadataParameters = new HeaderMetadata();
        this.metadataParameters.name = new EncryptedName(encrypted, name);
        refreshRawPart();
    }

    /**
     * Order matters here. getHeaderBytesLength reads the old JSON and filler lengths as its target
     * total, so the total holds as long as the JSON fits. With a total of 4096 and JSON growing
     * from 500 to 600, the filler becomes 4096 - 648 = 3448. Setting jsonLength first would target
     * 48 + 600 + 3548 = 4196 instead.
     */
    private void refreshRawPart() throws JsonException {
        rawPart.setHeaderLength(getHeaderBytesLength());
        rawPart.setJsonLength(HeaderJsonCodec.jsonSize(this));
    }

    @Override
    public LocalFile writeToFile(String targetPath) throws IOException {
        OutputStream outputStream = null;
        LocalFile tempFile = null;
        try {
            tempFile = LocalFile.fromPath(FileUtils.tempFilePath(targetPath));
            if (FileUtils.createEmptyFile(tempFile)) {
                outputStream = tempFile.openOutputStream();
                write(outputStream);
                outputStream.flush();
            } else {
                throw new IOException("Could not create headerFile");
            }
        } catch (SecurityException e) {
            throw new IOException("Could not access filesystem", e);
        } catch (JsonException e) {
            throw new IOException("Could not create header", e);
        } catch (EncryptionException e) {
            throw new IOException("Could not create header", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return tempFile;
    }

    @JsonIgnore
    public int getLength() {
        return calculateLength(rawPart);
    }

    @JsonIgnore
    @Override
    public int getTotalLength() {
        return calculateTotalLength(rawPart);
    }

    @Override
    @JsonIgnore
    public boolean isPaddedFormat() {
        return rawPart.getId().equals(BinaryHeaderPart.idV2);
    }

    @JsonIgnore
    public Key getKeyEntry() {
        throw new RuntimeException("Not implemented");
    }

    @JsonIgnore
    public int getBlockSize() {
        return cipherParameters.blockSize;
    }

    @JsonIgnore
    public int getKeySize() {
        return cipherParameters.keySize;
    }

    @JsonIgnore
    public CipherMode getCipherMode() {
        return this.cipherParameters.mode;
    }

    @JsonIgnore
    public CipherPadding getCipherPadding() {
        return this.cipherParameters.padding;
    }

    @JsonIgnore
    public int calculateHeaderLength() throws JsonException {
        return BinaryHeaderPart.getFixedSize() + HeaderJsonCodec.jsonSize(this);
    }

    /**
     * v2 ids use 4096. For v1 between the barriers, 1% of the plaintext is rounded up to a
     * multiple of 4096: 1,000,000 bytes gives ceil(10000 / 4096) = 3 blocks, or 12288, and 524288
     * bytes gives 8192.
     */
    public double getRequiredHeaderSize(long plainLength) {
        if (rawPart.getId().equals(BinaryHeaderPart.idV2)) {
            return minHeaderLength;
        } else {
            if (plainLength >= lowerHeaderLengthBarrier) {
                if (plainLength >= upperHeaderLengthBarrier) {
                    return maxHeaderLength;
                } else {
                    double impliedBlockCount = Math.ceil(plainLength * headerLengthRatio / minHeaderLength);
                    return impliedBlockCount * minHeaderLength;
                }
            }

            return minHeaderLength;
        }
    }

    @JsonIgnore
    public int getHeaderBytesLength() throws JsonException {
        if (rawPart == null) {
            return calculatePaddingTo(FileHeader.minHeaderLength);
        }

        return calculatePaddingTo(calculateLength(rawPart));
    }

    @JsonIgnore
    public int calculatePaddingTo(double to) throws JsonException {
        return alignedPadding(calculateHeaderLength(), to);
    }

    @JsonIgnore
    public int alignedPadding(int objectLength, double to) {
        int blockCount = (int) Math.ceil(objectLength / to);
        return (int) (to * blockCount - objectLength);
    }

    /**
     * A header that already holds its file key is accessible to every user. Otherwise some user
     * key id must match an entry; ids are only compared and nothing is decrypted.
     */
    public boolean isAccessibleBy(User user) {
        if (fileKey != null) {
            return true;
        }

        for (TypedKeyHolderContract encryptedFileKey : encryptedFileKeys) {
            for (Key key : user.getKeyHolders()) {
                if (key.getId().equals(encryptedFileKey.getKeyHolderId())) {
                    return true;
                }
            }
        }

        return false;
    }

    @JsonIgnore
    private static String defaultId() {
        return BinaryHeaderPart.idV1;
    }

    @JsonIgnore
    private static String getRawPartId(Header header) {
        return header.getRawPart().getId();
    }
}
