package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.c.e.keyserver.KeyServerKeyHolder;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.KeyAttribute;
import com.zenrodor.java.crypto.keys.PemPublicKey;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.logging.Logger;

import java.util.Map;

/**
 * The keys of a key holder (user, group, organization) as the key server sends them: public key,
 * private key encrypted under the holder's key, the AES key, the wrapping key and the key map it
 * wraps. Registers itself in the relations shared by one parse, so an object graph is built once.
 * unlock decrypts the private key with the holder's cipher, then the wrapping key and the map's
 * keys, and fills the AES key from the map's master key or by unwrapping it with the private key.
 * A user whose keys expired keeps no key fields.
 */
public abstract class BaseGroup implements Identity {

    protected String id;

    protected PemPublicKey publicKey;

    protected EncryptedPrivateKey encryptedPrivateKey;

    protected EncryptedSymmetricKey symmetricKey;

    protected EncryptedSymmetricKey secondarySymmetricKey;

    protected KeyMap keyMap;

    protected CryptoProvider provider;

    protected BaseGroup(KeyServerKeyHolder ksKeyHolder, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {
        if (ksKeyHolder == null) {
            throw new IllegalArgumentException("ksKeyHolder null");
        }

        this.id = ksKeyHolder.getId();
        this.provider = provider;
        relations.put(ksKeyHolder, this);
        this.keyMap = new KeyMap(ksKeyHolder.getEncryptedKeys());

        if (ksKeyHolder instanceof com.zenrodor.java.c.e.keyserver.User && ((com.zenrodor.java.c.e.keyserver.User) ksKeyHolder).getKeyExpired()) {
            return;
        }

        if (ksKeyHolder.getPublicKey() != null) {
            this.publicKey = new PemPublicKey(ksKeyHolder.getPublicKey());
        }
        if (ksKeyHolder.getEncryptedPrivateKey() != null) {
            this.encryptedPrivateKey = new EncryptedPrivateKey(ksKeyHolder.getEncryptedPrivateKey());
        }
        if (ksKeyHolder.getEncryptedAesKey() != null) {
            this.symmetricKey = provider.createEncryptedSymmetricKey(ksKeyHolder.getEncryptedAesKey());
        }
        if (ksKeyHolder.getEncryptedWrappingKey() != null) {
            this.secondarySymmetricKey = provider.createEncryptedSymmetricKey(ksKeyHolder.getEncryptedWrappingKey());
        }
    }

    /** Unlocks the private key, the wrapped keys and the AES key with the holder's cipher. */
    protected void unlock(Cipher cipher, CancellationToken cancellationToken) throws CryptoException, CancelledException {
        if (this.encryptedPrivateKey == null) {
            Logger.getCore().error("key-holder unlock | no encrypted private key for key holder %s", getId());
            throw new CryptoException();
        }
        this.encryptedPrivateKey.unlock(cipher, cancellationToken);

        EncryptedSymmetricKey masterKey = null;
        if (this.secondarySymmetricKey != null && this.keyMap != null) {
            cancellationToken.throwIfCancelled();
            this.secondarySymmetricKey.unlock(cipher, cancellationToken);

            Cipher wrappingCipher = this.provider.createCipher(this.secondarySymmetricKey);
            for (KeyAttribute attribute : KeyAttribute.values()) {
                EncryptedSymmetricKey key = this.keyMap.get(attribute);
                if (key != null) {
                    key.unlock(wrappingCipher, cancellationToken);
                }
            }
            masterKey = this.keyMap.get(KeyAttribute.MASTER_KEY);
        }

        cancellationToken.throwIfCancelled();
        if (this.symmetricKey != null) {
            if (masterKey != null && masterKey.hasKeyBytes()) {
                this.symmetricKey.setBytes(masterKey.getBytes());
            } else {
                this.symmetricKey.unlock(this.provider.createKeyBytes(this.encryptedPrivateKey), cancellationToken);
            }
        }
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public PemPublicKey getKeyPair() {
        return this.publicKey;
    }

    @Override
    public void setKeyPair(PemPublicKey keyPair) {
        this.publicKey = keyPair;
    }

    @Override
    public EncryptedPrivateKey getEncryptedKey() {
        return this.encryptedPrivateKey;
    }

    @Override
    public void setEncryptedKey(EncryptedPrivateKey encryptedKey) {
        this.encryptedPrivateKey = encryptedKey;
    }

    @Override
    public EncryptedSymmetricKey getEncryptedKeyData() {
        return this.symmetricKey;
    }

    @Override
    public void setEncryptedKeyData(EncryptedSymmetricKey encryptedKeyData) {
        this.symmetricKey = encryptedKeyData;
    }

    @Override
    public EncryptedSymmetricKey getAesEncryptedKeyData() {
        return this.secondarySymmetricKey;
    }

    @Override
    public void setAesEncryptedKeyData(EncryptedSymmetricKey aesEncryptedKeyData) {
        this.secondarySymmetricKey = aesEncryptedKeyData;
    }

    @Override
    public KeyMap getKeySettings() {
        return this.keyMap;
    }

    @Override
    public void setKeySettings(KeyMap keySettings) {
        this.keyMap = keySettings;
    }
}
