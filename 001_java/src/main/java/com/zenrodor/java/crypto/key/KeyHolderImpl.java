/*
 * KeyHolder as DefaultEncryptionService.buildEncryptedKey fills it, with the member names it
 * uses: the "organization key" is the RSA private key, the "encrypted key" and "cipher" the
 * public key, the "key value" the account key and getAccountKey its plain bytes.
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.PemPublicKey;

public class KeyHolderImpl implements KeyHolder {

    private KeyFormat privateKey;

    private PemPublicKey publicKey;

    private BaseKey accountKey;

    private BaseKey wrappingKey;

    private KeyMap keys;

    public void setEncryptedOrganizationKey(KeyFormat privateKey) {
        this.privateKey = privateKey;
    }

    public KeyFormat getEncryptedOrganizationKey() {
        return privateKey;
    }

    public void setEncryptedKey(PemPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /** @return the public key, for wrapping the account key */
    public KeyValue getCipher() {
        return publicKey;
    }

    public void setKeyValue(BaseKey accountKey) {
        this.accountKey = accountKey;
    }

    public BaseKey getAccountKey() {
        return accountKey;
    }

    public void setWrappingKey(BaseKey wrappingKey) {
        this.wrappingKey = wrappingKey;
    }

    public BaseKey getWrappingKey() {
        return wrappingKey;
    }

    public void setKeys(KeyMap keys) {
        this.keys = keys;
    }

    @Override
    public PemPublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public EncryptedPrivateKey getEncryptedPrivateKey() {
        return privateKey;
    }

    @Override
    public EncryptedSymmetricKey getSymmetricKey() {
        return accountKey;
    }

    @Override
    public EncryptedSymmetricKey getSecondarySymmetricKey() {
        return wrappingKey;
    }

    @Override
    public KeyMap getKeyMap() {
        return keys;
    }
}
