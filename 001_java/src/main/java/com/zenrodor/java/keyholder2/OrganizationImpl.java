/*
 * Builds an organization from its key-server model and gathers its members. Each member is reused
 * from the shared cache or newly built as a UserImpl, and each is attached to the organization as
 * its key holder. unlockWithPassphrase derives a cipher from the organization's salt and iteration
 * count and decrypts the organization's private key. It then uses that key to unwrap every
 * member's organization key and unlock each member with it. mergeOrganization copies only the
 * name; members and keys are left as they are.
 */
package com.zenrodor.java.keyholder2;


import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.ValidationException;
import com.zenrodor.java.model.user.IdentifiedObject;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.KeyWrapper;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.c.e.errors.ConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrganizationImpl extends KeyHolderBase implements Organization {
    
    /**
     * The name
     */
    private String name;
    
    /**
     * The salt
     */
    private byte[] salt;
    
    /**
     * The count of iterations used in the key derivation function
     */
    private int kdfIterations;
    
    /**
     * The list of users
     */
    private List<User> users;
    
    /**
     * Joins the organization locally represented by the ks model object
     * 
     * @param ksOrganization the ks model object to use for joining
     * @param encryptionService the service to use for cryptographic operations
     */
    public OrganizationImpl(com.zenrodor.java.model.user.Organization ksOrganization, EncryptionService encryptionService) throws ConnectionException {
        // A fresh cache means duplicate users are shared only within this single construction.
        this(ksOrganization, new HashMap<IdentifiedObject, Object>(), encryptionService);
    }

    /**
     * Joins the organization locally represented by the ks model object
     * 
     * @param ksOrganization the ks model object to use for joining
     * @param friendKeyCache the friend key cache to use for joining
     * @param encryptionService the service to use for cryptographic operations
     */
    public OrganizationImpl(com.zenrodor.java.model.user.Organization ksOrganization, Map<IdentifiedObject, Object> friendKeyCache, EncryptionService encryptionService) throws ConnectionException {
        // The superclass registers this organization in the cache and parses its keys before the
        // member loop runs.
        super(ksOrganization, friendKeyCache, encryptionService);
        
        name = ksOrganization.getName();
        
        kdfIterations = ksOrganization.getKdfIterations();
        
        if (ksOrganization.getSalt() != null) {
            // When the model carries no salt, the field stays null and is passed that way into
            // createCipherFromPassword.
            salt = Codec.decode(ksOrganization.getSalt(), Base64.DEFAULT);
        }
        
        users = new ArrayList<>();
        // getUsers on the model must return a non-null list. An empty list yields an organization
        // with no members.
        for (com.zenrodor.java.model.user.User element : ksOrganization.getUsers()) {
            // The cached value is cast to UserImpl, so the cache entry for a user element must
            // hold a UserImpl.
            UserImpl user = (UserImpl)friendKeyCache.get(element);
            
            // A user is built only when the server sent the element expanded. Unexpanded users
            // missing from the cache fall through to the log below and are left out of the list.
            if (user == null && element.isExpanded()) {
                user = new UserImpl(element, friendKeyCache, encryptionService);
            
                // verifyGroupMemberships throws AssertionError when the counts disagree, which
                // aborts the whole organization constructor.
                user.verifyGroupMemberships(element);
            }

            if (user != null) {
                // Making the organization the key holder changes which public key
                // UserImpl.setOrganizationKey encrypts to. Cached users that were their own holder
                // are reassigned here as well.
                user.setKeyHolder(this);
                this.users.add(user);
            }
            else {
                Logger.getCore().info("organization constructor | could not add user with id %s", element.getId());
            }
        }
    }
    
    /**
     * Gets the name
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name
     * @param value the name
     */
    private void setName(String value) {
        name = value;
    }
    
    /**
     * Gets the list of users
     * @return the list of users
     */
    @Override
    public List<User> getUsers() {
        return users;
    }
    
    @Override
    public void mergeOrganization(Organization organization, CancelToken cancelToken) {
        // toString is called on the argument, so a null organization throws here before anything
        // is merged.
        Logger.getCore().debug("organization merge", organization.toString(), new Object[0]);
        
        setName(organization.getName());
    }
    
    @Override
    public void unlockWithPassphrase(String passphrase, CancelToken cancelToken) throws ValidationException, ConnectionException, CancelledException  {
        // The salt and iteration count come from the organization model, not from any member.
        SymmetricCipher cipher = encryptionService.createCipherFromPassword(passphrase, salt, kdfIterations);

        if (encryptedPrivateKey != null) {
            // A ConnectionException while decrypting is taken as a wrong passphrase and turned
            // into ValidationException. A missing private key stays a ConnectionException.
            try {
                encryptedPrivateKey.decrypt(cipher, cancelToken);
            } catch (ConnectionException e) {
                Logger.getCore().exception("organization unlock-wrong-passphrase", e);
                throw new ValidationException();
            }
        } else {
            Logger.getCore().error("organization unlock | no master key key for organization %s", getId());
            throw new ConnectionException();
        }

        cancelToken.throwIfCancelled();

        // The wrapper is built from the now-decrypted organization private key. Example: with
        // three members, one of whom has no organization key, two keys are unwrapped and two
        // unlockWithKeyOrFail calls run. A ValidationException from any member stops the loop, and
        // members handled earlier remain unlocked.
        KeyWrapper keyWrapper = encryptionService.createKeyWrapper(encryptedPrivateKey);
        for (User user : users) {
            cancelToken.throwIfCancelled();
            if (user.getEncryptedOrganizationKey() != null) {
                user.getEncryptedOrganizationKey().unwrap(keyWrapper, cancelToken);
                if (user.getEncryptedOrganizationKey().getBytes() != null) {
                    user.unlockWithKeyOrFail(user.getEncryptedOrganizationKey(), cancelToken);
                }
            }
        }
    }
}
