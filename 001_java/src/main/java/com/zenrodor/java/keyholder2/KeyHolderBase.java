/*
 * Builds a local key holder from a key-server model object. It parses the public key, the
 * encrypted private key, the encrypted AES key, the wrapping key and the key map through the
 * EncryptionService, and registers itself in a cache shared by every constructor walking the same
 * object graph. unlockKeys then takes a symmetric cipher from a subclass and decrypts the private
 * key in place. It next decrypts the wrapped key map, if present, and fills the AES key either
 * from the map's master key or by unwrapping it with the private key. All key fields are protected
 * and are read and replaced directly by subclasses such as UserImpl.
 */
package com.zenrodor.java.keyholder2;
import com.zenrodor.java.core.user.model.Key;


import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.model.user.BaseObject;
import com.zenrodor.java.model.user.IdentifiedObject;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.KeyWrapper;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.keys.EncryptedKey;
import com.zenrodor.java.crypto.keys.EncryptedKeyMap;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.KeyType;
import com.zenrodor.java.crypto.keys.PublicKey;

import java.util.Map;

/**
 * Key fields stay null whenever the model omits them or the key is expired. Getters return the
 * stored objects themselves and setters replace them without any notification.
 */
public abstract class KeyHolderBase implements KeyHolder {

    /**
     * The id
     */
    protected String id;

    /**
     * The public key
     */
    protected PublicKey publicKey;

    /**
     * The encrypted private key
     */
    protected EncryptedPrivateKey encryptedPrivateKey;

    /**
     * The encrypted AES key
     */
    protected EncryptedKey encryptedAesKey;

    /**
     * The encrypted wrapping key
     */
    protected EncryptedKey encryptedWrappingKey;

    /**
     * The encrypted keys
     */
    protected EncryptedKeyMap encryptedKeys;

    /**
     * The encryption service
     */
    protected EncryptionService encryptionService;

    /**
     * Joins the key locally represented by keyHolder with the ks model object
     *
     * @param ksKeyHolder the ks model object to use for joining
     * @param friendKeyCache the friend key cache to use for joining
     * @param encryptionService the service to use for cryptographic operations
     * @throws ConnectionException
     */
    protected KeyHolderBase(BaseObject ksKeyHolder, Map<IdentifiedObject, Object> friendKeyCache, EncryptionService encryptionService) throws ConnectionException {
        // friendKeyCache is not checked here, but put is called on it below, so callers must pass
        // a non-null map.
        if (ksKeyHolder == null) {
            throw new IllegalArgumentException("ksKeyHolder null");
        }
        if (encryptionService == null) {
            throw new IllegalArgumentException("encryptionService null");
        }

        id = ksKeyHolder.getId();

        this.encryptionService = encryptionService;
        // Registration happens before any key is parsed and before the expired-key return. This
        // lets OrganizationImpl find an already-built holder with friendKeyCache.get instead of
        // constructing a second one.
        friendKeyCache.put(ksKeyHolder, this);

        // A user whose key is expired returns here with only id and encryptionService set. All key
        // fields stay null, including encryptedKeys, so a later unlockKeys fails at the
        // private-key check with ConnectionException.
        if (ksKeyHolder instanceof com.zenrodor.java.model.user.User && ((com.zenrodor.java.model.user.User)ksKeyHolder).getKeyExpired()) {
            return;
        }

        // Each key string is optional. A missing one leaves its field null, and the unlock paths
        // test for that.
        if (ksKeyHolder.getPublicKey() != null) {
            this.publicKey = encryptionService.parseKey(ksKeyHolder.getPublicKey());
        }

        if (ksKeyHolder.getEncryptedPrivateKey() != null) {
            this.encryptedPrivateKey = encryptionService.parseKeyFromString(ksKeyHolder.getEncryptedPrivateKey());
        }

        if (ksKeyHolder.getEncryptedAesKey() != null) {
            this.encryptedAesKey = encryptionService.createEncryptedKeyFromString(ksKeyHolder.getEncryptedAesKey());
        }
        
        if (ksKeyHolder.getEncryptedWrappingKey() != null) {
            this.encryptedWrappingKey = encryptionService.createEncryptedKeyFromString(ksKeyHolder.getEncryptedWrappingKey());
        }

        // For any non-expired holder, encryptedKeys is never null: an absent server map becomes an
        // empty EncryptedKeyMap.
        this.encryptedKeys = ksKeyHolder.getEncryptedKeys() != null ? new EncryptedKeyMap(ksKeyHolder.getEncryptedKeys()) : new EncryptedKeyMap();
    }
    
    /**
     * Unlocks the encrypted private key and the AES key with the provided cipher
     * 
     * @param cipher the cipher to use for decryption
     * @param cancelToken the token which indicates whether this operation was cancelled 
     * @throws ConnectionException 
     * @throws CancelledException 
     */
    protected void unlockKeys(SymmetricCipher cipher, CancelToken cancelToken) throws ConnectionException, CancelledException {
        // The private key must be decrypted first because the fallback branch below builds a
        // KeyWrapper from it. A missing private key is logged and raised as ConnectionException
        // before any other key is touched.
        if (encryptedPrivateKey != null) {
            encryptedPrivateKey.decrypt(cipher, cancelToken);
        } else {
            Logger.getCore().error("keyholder unlock | no encrypted private key for keyHolder %s", getId());
            throw new ConnectionException();
        }

        EncryptedKey masterKey = null;
        // The wrapping path runs only when both the wrapping key and the map exist. The wrapping
        // key is decrypted with the caller's cipher, and its plaintext then becomes the cipher for
        // every entry in the map. Cancellation is checked between stages so that no stage starts
        // after a cancel.
        if (encryptedWrappingKey != null && encryptedKeys != null) {
            cancelToken.throwIfCancelled();

            encryptedWrappingKey.decrypt(cipher, cancelToken);
            cancelToken.throwIfCancelled();
            
            SymmetricCipher wrappingCipher = this.encryptionService.createCipherFromKey(this.encryptedWrappingKey);
            for (Map.Entry<KeyType, EncryptedKey> key : this.encryptedKeys.entrySet()) {
                key.getValue().decrypt(wrappingCipher, cancelToken);
            }

            // The result stays null when the map has no MASTER_KEY entry, which sends control to
            // the unwrap branch below.
            masterKey = encryptedKeys.get(KeyType.MASTER_KEY);
        }

        cancelToken.throwIfCancelled();
        // The AES key is obtained in one of two ways. Example: a holder with a wrapping key and a
        // decrypted MASTER_KEY copies those bytes into encryptedAesKey, while a holder without a
        // wrapping key unwraps encryptedAesKey with the private key. Either way encryptedAesKey
        // must be non-null, since it is written to without a check.
        if (masterKey != null && masterKey.getBytes() != null) {
            encryptedAesKey.setBytes(masterKey.getBytes());
        } else {
            KeyWrapper keyWrapper = encryptionService.createKeyWrapper(encryptedPrivateKey);
            encryptedAesKey.unwrap(keyWrapper, cancelToken);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public void setPublicKey(PublicKey value) {
        publicKey = value;
    }

    @Override
    public EncryptedPrivateKey getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    @Override
    public void setEncryptedPrivateKey(EncryptedPrivateKey value) {
        encryptedPrivateKey = value;
    }

    @Override
    public EncryptedKey getEncryptedAesKey() {
        return encryptedAesKey;
    }

    @Override
    public void setEncryptedAesKey(EncryptedKey value) {
        encryptedAesKey = value;
    }

    @Override
    public EncryptedKey getEncryptedWrappingKey() {
        return encryptedWrappingKey;
    }

    @Override
    public void setEncryptedWrappingKey(EncryptedKey value) {
        encryptedWrappingKey = value;
    }

    @Override
    public EncryptedKeyMap getEncryptedKeys() {
        return encryptedKeys;
    }

    @Override
    public void setEncryptedKeys(EncryptedKeyMap value) {
        encryptedKeys = value;
    }
}
