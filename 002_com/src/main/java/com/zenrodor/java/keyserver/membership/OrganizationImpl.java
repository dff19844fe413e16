package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.exception.CryptoAbortException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The organization of a user as the key server sends it: its keys, its name and its users (each
 * loaded once through the relations of the parse). Its private key is the master key, which its
 * passphrase unlocks.
 */
public class OrganizationImpl extends BaseGroup implements Organization {

    private String name;

    private List<User> users = new ArrayList<>();

    /** Derives the master key's password key the way the keys were created. */
    private static final EncryptionService derivation = new DefaultEncryptionService();

    /** The key-derivation parameters of the organization's passphrase (salt as stored, iterations). */
    private String salt;

    private int kdfIterations;

    public OrganizationImpl(com.zenrodor.java.c.e.keyserver.Organization ksOrganization, CryptoProvider provider) throws CryptoException {
        this(ksOrganization, new HashMap<KeyServerEntity, Object>(), provider);
    }

    public OrganizationImpl(com.zenrodor.java.c.e.keyserver.Organization ksOrganization, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {
        super(ksOrganization, relations, provider);
        this.name = ksOrganization.getName();
        this.salt = ksOrganization.getSalt();
        this.kdfIterations = ksOrganization.getKdfIterations();

        if (ksOrganization.getUsers() != null) {
            for (com.zenrodor.java.c.e.keyserver.User ksUser : ksOrganization.getUsers()) {
                User user = (User) relations.get(ksUser);
                if (user == null) {
                    user = new RemoteUser(ksUser, relations, provider);
                }
                this.users.add(user);
            }
        }
    }

    /** Sets the organization up under its subdomain, which becomes its name. */
    public void initialize(String subdomain, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, CancelledException {
        try {
            setName(subdomain, cancellationToken);
        } catch (CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /**
     * Unlocks the organization's master key (its private key) with the organization's passphrase;
     * with it, the organization key of each of its users opens that user's keys. A wrong
     * passphrase ends in CryptoAbortException and leaves the key locked.
     */
    public void unlockWithPassphrase(String passphrase, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, CancelledException {
        if (this.encryptedPrivateKey == null) {
            Logger.getCore().error("organization unlock | no master key for organization %s", getId());
            throw new CryptoException2("no master key");
        }
        try {
            Cipher cipher = this.provider.createCipher(derivation.deriveKey(passphrase, this.salt != null ? Base64.decode(this.salt, Base64.DEFAULT) : null, this.kdfIterations));
            this.encryptedPrivateKey.unlock(cipher, cancellationToken);
        } catch (CryptoException | ConnectionException e) {
            Logger.getCore().info("organization unlock | wrong passphrase for organization %s", getId());
            throw new CryptoAbortException();
        }

        for (User user : this.users) {
            cancellationToken.throwIfCancelled();
            EncryptedSymmetricKey organizationKey = user.getOrganizationKey();
            if (organizationKey != null) {
                try {
                    organizationKey.unlock(this.provider.createKeyBytes(this.encryptedPrivateKey), cancellationToken);
                } catch (CryptoException e) {
                    throw new CryptoException2(e.getMessage());
                }
                user.unlockKeys(organizationKey, cancellationToken);
            }
        }
    }

    /** Whether the master key is unlocked (its private key decrypted). */
    public boolean isUnlocked() {
        return this.encryptedPrivateKey != null && this.encryptedPrivateKey.getPrivateKey() != null;
    }

    /** Drops the decrypted master key: the private key is read again from its stored, encrypted value. */
    public void lock() {
        if (this.encryptedPrivateKey != null) {
            this.encryptedPrivateKey = new EncryptedPrivateKey(this.encryptedPrivateKey.getValue());
        }
    }

    @Override
    public void mergeFrom(Organization newOrganization, CancellationToken cancellationToken) {
        if (newOrganization == null) {
            return;
        }
        this.name = newOrganization.getName();
        this.users = new ArrayList<>(newOrganization.getUsers());
    }

    @Override
    public void setName(String name, CancellationToken cancellationToken) throws CryptoException, CancelledException, CryptoAbortException {
        cancellationToken.throwIfCancelled();
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List<User> getUsers() {
        return this.users;
    }
}
