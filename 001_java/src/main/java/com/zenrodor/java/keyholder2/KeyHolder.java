/*
 * The key material of one key holder (a user, a group or an organization) as KeyHolderBase keeps
 * it: the public key, the encrypted private key, the encrypted AES (account) key, the wrapping key
 * and the map of wrapped keys. A user's organization key is encrypted to its key holder's public
 * key.
 */
package com.zenrodor.java.keyholder2;

import com.zenrodor.java.crypto.keys.EncryptedKey;
import com.zenrodor.java.crypto.keys.EncryptedKeyMap;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.PublicKey;

public interface KeyHolder {

    String getId();

    PublicKey getPublicKey();

    void setPublicKey(PublicKey value);

    EncryptedPrivateKey getEncryptedPrivateKey();

    void setEncryptedPrivateKey(EncryptedPrivateKey value);

    EncryptedKey getEncryptedAesKey();

    void setEncryptedAesKey(EncryptedKey value);

    EncryptedKey getEncryptedWrappingKey();

    void setEncryptedWrappingKey(EncryptedKey value);

    EncryptedKeyMap getEncryptedKeys();

    void setEncryptedKeys(EncryptedKeyMap value);
}
