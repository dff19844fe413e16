/*
 * Defines an account that carries profile fields, key-derivation parameters (salt and iteration
 * count), a license type, key-server policies and an optional organization key, together with the
 * operations that decrypt the account's private key. Unlocking comes in two styles. The try
 * methods report failure as false, while the unlock methods throw ValidationException or
 * ConnectionException. Passphrase-based operations in UserImpl all feed the passphrase, salt and
 * iteration count into the same EncryptionService calls, so a passphrase always maps to the same
 * key for a given account. Policy lookups return null or a fallback number when a policy is
 * absent, rather than failing.
 */
package com.zenrodor.java.keyholder2;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.ValidationException;
import com.zenrodor.java.c.i.service.ServiceListener;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.keys.EncryptedKey;
import com.zenrodor.java.crypto.key.Key;

import java.util.List;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.core.keyholder.model.GroupMember;

/**
 * Setters declared here do not all notify listeners in UserImpl: only the profile setters and
 * changePassphrase go through the change listener, while the expiry flags and the organization key
 * are plain assignments. mergeUser overwrites this account's profile, flags, organization key and
 * policies with those of the given user. In UserImpl it casts that user to UserImpl, so other
 * implementations cannot be merged. getPolicy returns null when a policy is absent.
 */
public interface User extends Account, GroupMember {


    /**
     * Sets the listener to notify about changes
     *
     * @param changeListener the change listener to notify
     */
    void setChangeListener(ServiceListener changeListener);

    /**
     * Gets the firstname
     *
     * @return The firstname
     */
    String getFirstname();

    /**
     * Sets the firstname
     *
     * @param value The firstname
     */
    void setFirstname(String value);

    /**
     * Gets the lastname
     *
     * @return The lastname
     */
    String getLastname();

    /**
     * Sets the lastname
     *
     * @param value The lastname
     */
    void setLastname(String value);

    /**
     * Gets the email address
     *
     * @return The email address
     */
    String getEmail();

    /**
     * Sets the email address
     *
     * @param value The email address
     */
    void setEmail(String value);

    /**
     * Gets the country
     *
     * @return The country
     */
    String getCountry();

    /**
     * Sets the country
     *
     * @param value The country
     */
    void setCountry(String value);

    /**
     * Gets the referral code
     *
     * @return The referral code
     */
    String getReferralCode();

    /**
     * Gets the salt
     *
     * @return The salt
     */
    byte[] getSalt();

    /**
     * Gets the count of iterations used in the key derivation function
     *
     * @return The count of iterations used in the key derivation function
     */
    int getKdfIterations();

    /**
     * Gets the account type
     *
     * @return The account type
     */
    LicenseType getAccountType();

    /**
     * Gets a value indicating whether the key of this user is expired or not
     *
     * @return <code>true</code> if the key is expired, otherwise <code>false</code>
     */
    boolean isKeyExpired();

    /**
     * Sets a value indicating whether the key of this user is expired or not
     *
     * @param value <code>true</code> if the key is expired, otherwise <code>false</code>
     */
    void setKeyExpired(boolean value);

    /**
     * Gets a value indicating whether the password of this user is expired or not
     *
     * @return <code>true</code> if the password is expired, otherwise <code>false</code>
     */
    boolean isPasswordExpired();

    /**
     * Sets a value indicating whether the password of this user is expired or not
     *
     * @param value <code>true</code> if the password is expired, otherwise <code>false</code>
     */
    void setPasswordExpired(boolean value);

    /**
     * Gets a value indicating whether the email address of this user was verified
     *
     * @return <code>true</code> if the email address is verified, otherwise <code>false</code>
     */
    boolean isVerified();

    /**
     * Gets the AES key encrypted with public key of the organization key
     *
     * @return The AES key encrypted with public key of the organization key or null
     */
    EncryptedKey getEncryptedOrganizationKey();

    /**
     * Sets the AES key encrypted with public key of the organization key
     *
     * @param value The AES key encrypted with public key of the organization key or null
     */
    void setEncryptedOrganizationKey(EncryptedKey value);
    
    /**
     * Tries to unlock the local (encrypted) private key with the provided key
     * 
     * @param key the key to use to decrypt the private key
     * @param cancelToken the token which indicates whether this operation was cancelled
     * @return a value indicating success
     */
    boolean tryUnlockWithKey(com.zenrodor.java.crypto.key.Account key, CancelToken cancelToken) throws CancelledException;

    /**
     * Tries to unlock the local (encrypted) private key with the provided passphrase
     * 
     * @param passphrase the passphrase to use to decrypt the key
     * @param cancelToken the token which indicates whether this operation was cancelled
     * @return a value indicating success
     */
    boolean tryUnlockWithPassphrase(String passphrase, CancelToken cancelToken) throws CancelledException;

    /**
     * Unlocks the local (encrypted) private key with the provided key
     * 
     * @param key the key to use to decrypt the private key
     * @param cancelToken the token which indicates whether this operation was cancelled
     * @throws ConnectionException
     */
    void unlockWithKey(com.zenrodor.java.crypto.key.Account key, CancelToken cancelToken) throws ValidationException, ConnectionException, CancelledException;

    /**
     * Changes the users passphrase by re-encryption
     * 
     * @param passphrase the new passphrase to use
     * @param cancelToken the token which indicates whether this operation was cancelled 
     * @throws ConnectionException 
     */
    void changePassphrase(String passphrase, CancelToken cancelToken) throws ConnectionException, CancelledException;
    
    /**
     * Derives the key from the given passphrase
     *
     * @param passphrase the passphrase to use to derive the key
     * @return the derived key
     * @throws ConnectionException
     */
    com.zenrodor.java.crypto.key.Account deriveKey(String passphrase) throws ConnectionException;

    /**
     * Sets the organization key derived from the given passphrase
     * 
     * @param passphrase the passphrase to use to derive the key
     */
    void setOrganizationKey(String passphrase) throws ConnectionException;

    /**
     * Unlocks the local (encrypted) private key with the provided key and fails if it does not match
     * 
     * @param key the key to use to decrypt the private key
     * @param cancelToken the token which indicates whether this operation was cancelled 
     * @throws ConnectionException
     */
    void unlockWithKeyOrFail(com.zenrodor.java.crypto.key.Account key, CancelToken cancelToken) throws ValidationException, ConnectionException, CancelledException;
    
    /**
     * Unlocks the local (encrypted) private key with the provided passphrase
     * 
     * @param passphrase the passphrase to use to decrypt the key
     * @param cancelToken the token which indicates whether this operation was cancelled 
     * @throws ConnectionException
     */
    void unlockWithPassphrase(String passphrase, CancelToken cancelToken) throws ValidationException, ConnectionException, CancelledException;
    
    /**
     * Updates the user with provided user
     * 
     * @param user the user to merge with this instance
     * @param cancelToken the token which indicates whether this operation was cancelled
     * @throws ConnectionException 
     */
    void mergeUser(User user, CancelToken cancelToken) throws ConnectionException, CancelledException;
    
    /**
     * Checks if the current user is free
     * @return whether the current user is free
     */
    boolean isFree();

    /**
     * Checks if the current user is a personal account 
     * @return whether the current user is a personal account
     */
    boolean isPersonal();

    /**
     * Checks if the current user is a business account
     * @return whether the current user is a business account
     */
    boolean isBusiness();

    /**
     * Checks if the current user is a admin account
     * @return whether the current user is a admin account
     */
    boolean isAdmin();

    /**
     * Checks if the current user is only using local storage
     * @return whether the current user is only using local storage
     */
    boolean isLocal();

    /**
     * Get user policies 
     * @return user policies
     */
    List<PolicyValue> getPolicies();

    /**
     * Get specific policy
     * @return specific policy
     */
    PolicyValue getPolicy(PolicyType policy);

    /**
     * Check if specific policy is set
     * @return whether specific policy is set
     */
    boolean hasPolicy(PolicyType policy);

    /**
     * Get max number of locations
     * @return max number of locations
     */
    int getMaxLocations();
    
    /**
     * Get minimal password length
     * @return minimal password length
     */
    int getMinPasswordLength();

    /**
     * Replaces the key map (the wrapped keys stored under "keys"), as the key migrations do.
     */
    void setKeys(KeyMap keys);

    /**
     * Gets the key that wraps the key map, or null while the user has none
     */
    com.zenrodor.java.crypto.key.Key getWrappingKey();

    void setWrappingKey(com.zenrodor.java.crypto.key.Key wrappingKey);

    /**
     * Gets the account key of the user, the key its key map wraps
     */
    com.zenrodor.java.crypto.key.Account getAccountKey();

    /**
     * Whether the organization holds a master key for this account (the MasterKey policy).
     */
    default boolean isMasterKeyEnabled() {
        return hasPolicy(PolicyType.MasterKey);
    }

    /**
     * Whether the master key (the private key of the organization that holds this user) is
     * unlocked
     * @return whether the master key is unlocked
     */
    boolean isMasterKeyUnlocked();

    /**
     * The settings' name of isMasterKeyEnabled.
     */
    default boolean hasMasterKey() {
        return isMasterKeyEnabled();
    }

    /**
     * The settings' name of getAccountType.
     */
    default LicenseType getLicense() {
        return getAccountType();
    }
    
}
