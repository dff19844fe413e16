package com.zenrodor.java.keyholder;

import com.zenrodor.java.keyserver.membership.Identity;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.exceptions.KeyException;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The typed key holder instance.
 */
public class TypedKeyHolder extends KeyHolder implements TypedKeyHolderApi, TypedKeyHolderContract {
    @JsonProperty("type")
    private String type;

    /**
     * Creates a new instance with properties not yet set.
     */
    public TypedKeyHolder() {
    }

    /**
     * Creates a new instance with properties set.
     *
     * @param keyHolderId  id of the key holder
     * @param type         type of the key holder
     * @param encryptedKey encrypted key
     */
    public TypedKeyHolder(String keyHolderId, String type, String encryptedKey) {
        super(keyHolderId, encryptedKey);
        this.type = type;
    }

    /**
     * Creates a new key holder.
     *
     * @param keyHolderId id of the key holder
     * @param type        type of the key holder
     * @param keyBytes    key to wrap
     * @param wrapKey     key to wrap with
     * @throws KeyException key could not be locked
     */
    public TypedKeyHolder(String keyHolderId, String type, byte[] keyBytes, String wrapKey) throws KeyException {
        super(keyHolderId, keyBytes, wrapKey);
        this.type = type;
    }

    /**
     * Creates a new {@link Identity} key holder.
     *
     * @param identity identity as {@link Identity}
     * @param type     type of the key holder
     * @param keyBytes key to wrap
     * @param wrapKey  key to wrap with
     * @throws KeyException key could not be locked
     */
    public TypedKeyHolder(Identity identity, String type, byte[] keyBytes, String wrapKey) throws KeyException {
        this(identity.getId(), type, keyBytes, wrapKey);
    }

    /**
     * Creates a new {@link Identity} key holder.
     *
     * @param identity     identity as {@link Identity}
     * @param type         type of the key holder
     * @param symmetricKey key to wrap
     * @throws KeyException key could not be locked
     */
    public TypedKeyHolder(Identity identity, String type, SymmetricKey symmetricKey) throws KeyException, CryptoException {
        super(identity, symmetricKey);
        this.type = type;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public void setType(String value) {
        this.type = value;
    }
}
