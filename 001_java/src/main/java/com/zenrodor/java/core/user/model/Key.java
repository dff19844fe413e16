/*
 * 001 name of a key holder identity (the user, a group, an organization) as file keys and file
 * names use it: getKeyBytes is its RSA private key, getAccount its account key.
 */
package com.zenrodor.java.core.user.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.keyserver.membership.Identity;

public interface Key extends Identity {

    /** @return the private key that unwraps file keys wrapped for this identity */
    @JsonIgnore
    default EncryptedPrivateKey getKeyBytes() {
        return getEncryptedKey();
    }

    /** @return the account key that encrypts file names */
    @JsonIgnore
    default com.zenrodor.java.crypto.key.Account getAccount() {
        return getEncryptedKeyData();
    }
}
