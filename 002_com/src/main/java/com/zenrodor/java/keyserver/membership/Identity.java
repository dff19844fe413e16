/*
 * Minimal contract for anything that holds keys: an id plus read and write access to a public key,
 * an encrypted private key, two encrypted symmetric key forms and key settings. Principal and
 * Organization extend it.
 */
package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.crypto.keys.PemPublicKey;

public interface Identity {

    String getId();

    PemPublicKey getKeyPair();

    void setKeyPair(PemPublicKey keyPair);

    EncryptedPrivateKey getEncryptedKey();

    void setEncryptedKey(EncryptedPrivateKey encryptedKey);

    EncryptedSymmetricKey getEncryptedKeyData();

    void setEncryptedKeyData(EncryptedSymmetricKey encryptedKeyData);

    EncryptedSymmetricKey getAesEncryptedKeyData();

    void setAesEncryptedKeyData(EncryptedSymmetricKey aesEncryptedKeyData);

    KeyMap getKeySettings();

    void setKeySettings(KeyMap keySettings);

}
