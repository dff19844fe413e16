package com.zenrodor.java.keyholder;

import com.zenrodor.java.keyserver.membership.Identity;
import com.zenrodor.java.crypto.KeyBytes;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.exceptions.KeyException;
import com.zenrodor.java.crypto.keys.EncryptedAesKey;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The key holder used to pass keys data to the key server, identified by its JSON key "id".
 */
@JsonIgnoreProperties({"bytes", "forEncryption", "forHashing", "keyLength", "keySize"})
public class KeyHolder extends EncryptedAesKey implements KeyHolderApi {
    public static final String ID_JSON_KEY = "id";
    @JsonProperty(ID_JSON_KEY)
    private String keyHolderId;

    /**
     * Creates a new instance with properties not yet set.
     */
    public KeyHolder() {
    }

    /**
     * Creates a new instance with properties set.
     *
     * @param keyHolderId  id of the key holder
     * @param encryptedKey encrypted key
     */
    public KeyHolder(String keyHolderId, String encryptedKey) {
        super(encryptedKey);
        this.keyHolderId = keyHolderId;
    }

    /**
     * Creates a new key holder.
     *
     * @param keyHolderId id of the key holder
     * @param keyBytes    key to wrap
     * @param wrapKey     key to wrap with
     * @throws KeyException key could not be locked
     */
    public KeyHolder(String keyHolderId, byte[] keyBytes, String wrapKey) throws KeyException {
        super(keyBytes, wrapKey);
        this.keyHolderId = keyHolderId;
    }

    /**
     * Creates a new {@link Identity} key holder.
     *
     * @param identity identity as {@link Identity}
     * @param keyBytes key to wrap
     * @param wrapKey  key to wrap with
     * @throws KeyException key could not be locked
     */
    public KeyHolder(Identity identity, byte[] keyBytes, String wrapKey) throws KeyException {
        this(identity.getId(), keyBytes, wrapKey);
    }

    /**
     * Creates a new {@link Identity} key holder for the given key.
     *
     * @param identity     identity as {@link Identity}
     * @param symmetricKey key to wrap
     * @throws KeyException key could not be locked
     */
    public KeyHolder(Identity identity, SymmetricKey symmetricKey) throws KeyException, CryptoException {
        super(new KeyBytes(identity.getKeyPair()), symmetricKey);
        this.keyHolderId = identity.getId();
    }

    /**
     * Creates a new {@link Identity} key holder.
     *
     * @param identity the {@link Identity} instance
     * @return the {@link Identity} key holder instance
     * @throws CryptoException when the operation failed
     * @throws KeyException    when the operation failed
     */
    public static KeyHolder create(Identity identity) throws CryptoException, KeyException {
        KeyHolder keyHolder = new KeyHolder();
        keyHolder.initFrom(identity);
        return keyHolder;
    }

    @Override
    public String getKeyHolderId() {
        return this.keyHolderId;
    }

    @Override
    public void setKeyHolderId(String value) {
        this.keyHolderId = value;
    }

    public void initFrom(Identity identity) throws CryptoException, KeyException {
        super.generateAndLock(new KeyBytes(identity.getKeyPair()));
        this.keyHolderId = identity.getId();
    }
}
