package com.zenrodor.java.keyholder;

import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An encrypted symmetric key (aka key holder) used to pass keys to the key server.
 */
@JsonDeserialize(as = KeyHolder.class)
public interface KeyHolderApi extends EncryptedSymmetricKey {
    /**
     * Returns the id of the key holder.
     *
     * @return identifier of the key holder
     */
    String getKeyHolderId();

    /**
     * Sets the id of the key holder.
     *
     * @param value identifier of the key holder
     */
    void setKeyHolderId(String value);
}
