/*
 * Builds a user from its key-server model: profile fields, salt, iteration count, license type,
 * expiry and verification flags, the optional organization key and the recognized policies. The
 * user starts as its own key holder until an OrganizationImpl replaces it. Unlock methods turn a
 * key or passphrase into a SymmetricCipher. The try variants decrypt only the private key, while
 * the others run the full unlockKeys chain. changePassphrase re-encrypts the private key and
 * wrapping key under the new passphrase. Profile setters and changePassphrase call resetLegacy on
 * the listener before an edit and flush after it, and policies feed the limit getters.
 */
package com.zenrodor.java.keyholder2;


import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.ValidationException;
import com.zenrodor.java.c.i.service.ServiceListener;
import com.zenrodor.java.model.user.CloudItem;
import com.zenrodor.java.model.user.IdentifiedObject;
import com.zenrodor.java.model.user.KeyServerPolicy;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.error.ReadException;
import com.zenrodor.java.crypto.keys.EncryptedKey;
import com.zenrodor.java.crypto.key.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * beginChange and endChange expose the same listener calls the setters use, so callers can bracket
 * edits made through other paths.
 */
public class UserImpl extends Member implements User, Changeable {
    
    public static final int DEFAULT_KDF_ITERATIONS = 10000;
    
    /**
     * The firstname
     */
    private String firstname;
    
    /**
     * The lastname
     */
    private String lastname;
    
    /**
     * The email address
     */
    private String email;
    
    /**
     * The country
     */
    private String country;
    
    /**
     * The referral code
     */
    private String referralCode;
    
    /**
     * The salt
     */
    private byte[] salt;
    
    /**
     * The count of iterations used in the key derivation function
     */
    private int kdfIterations;
    
    /**
     * The account type
     */
    private LicenseType accountType;
    
    /**
     * Indicates whether the key is expired or not
     */
    private boolean keyExpired;

    /**
     * Indicates whether the password is expired or not
     */
    private boolean passwordExpired;

    /**
     * Indicates whether the email was verified or not
     */
    private boolean verified;

    /**
     * The AES key encrypted with public key of the organization key
     */
    private EncryptedKey encryptedOrganizationKey;
                
    /**
     * Holds only policies whose key was recognized, in server order. Lookups return the first
     * match.
     */
    private List<PolicyValue> policies;

    /**
     * Null until setChangeListener is called. While it is null, notifications are skipped.
     */
    private ServiceListener changeListener;

    /**
     * Joins the user locally represented by the ks model object
     * 
     * @param ksUser the ks model object to use for joining
     * @param encryptionService the service to use for cryptographic operations
     */
    public UserImpl(com.zenrodor.java.model.user.User ksUser, EncryptionService encryptionService) throws ConnectionException {
        // A fresh cache means this user shares instances only with objects built during this call.
        this(ksUser, new HashMap<IdentifiedObject, Object>(), encryptionService);
    }

    /**
     * Joins the user locally represented by the ks model object
     * 
     * @param ksUser the ks model object to use for joining
     * @param friendKeyCache the friend key cache to use for joining
     * @param encryptionService the service to use for cryptographic operations
     */
    public UserImpl(com.zenrodor.java.model.user.User ksUser, Map<IdentifiedObject, Object> friendKeyCache, EncryptionService encryptionService) throws ConnectionException {
        super(ksUser, friendKeyCache, encryptionService);
        
        firstname = ksUser.getFirstname();
        lastname = ksUser.getLastname();
        email = ksUser.getEmail();
        country = ksUser.getCountry();
        referralCode = ksUser.getReferralCode();
        
        if (ksUser.getSalt() != null) {
            // When the model carries no salt, the field stays null and is passed as null into
            // every passphrase cipher and deriveKey call.
            salt = Codec.decode(ksUser.getSalt(), Base64.DEFAULT);
        }

        kdfIterations = ksUser.getKdfIterations();
        accountType = LicenseType.fromString(ksUser.getAccountType());
        keyExpired = ksUser.getKeyExpired();
        passwordExpired = ksUser.getPasswordExpired();
        verified = ksUser.getVerified();

        if (ksUser.getOrganizationKey() != null) {
            // Absent when the server sends no organization key. OrganizationImpl then skips this
            // user during its unlock loop.
            encryptedOrganizationKey = encryptionService.createEncryptedKeyFromString(ksUser.getOrganizationKey());
        }
        
        policies = new ArrayList<>();
        // getPolicies on the model must be non-null. Unknown policy keys come back null from parse
        // and are left out.
        for (KeyServerPolicy policy : ksUser.getPolicies()) {
            PolicyValue value = PolicyValue.parse(policy);
            if(value != null) {
                policies.add(value);
            }
        }
        // A standalone user is its own key holder, so setOrganizationKey encrypts to this user's
        // own public key unless an organization replaces the holder.
        this.setKeyHolder(this);
    }
    
    /**
     * Sets the listener to notify about changes
     * 
     * @param changeListener the change listener to notify
     */
    @Override
    public void setChangeListener(ServiceListener changeListener) {
        this.changeListener = changeListener;
    }
    
    @Override
    public void beginChange() {
        notifyBeforeChange();
    }

    @Override
    public void endChange() {
        notifyAfterChange();
    }

    @Override
    public boolean tryUnlockWithKey(com.zenrodor.java.crypto.key.Account key, CancelToken cancelToken) throws CancelledException {
        // Only the private key is decrypted here; the AES key and the wrapped keys stay untouched.
        // A ConnectionException becomes false. A null encryptedPrivateKey, as left by an
        // expired-key user, raises NullPointerException rather than returning false.
        try {
            SymmetricCipher cipher = encryptionService.createCipherFromKey(key);
            cancelToken.throwIfCancelled();

            encryptedPrivateKey.decrypt(cipher, cancelToken);

            return true;
        } catch (ConnectionException e) {
            return false;
        }
    }
    
    @Override
    public boolean tryUnlockWithPassphrase(String passphrase, CancelToken cancelToken) throws CancelledException {
        // Behaves like tryUnlockWithKey but uses a cipher derived from the passphrase, salt and
        // iteration count.
        try {
            SymmetricCipher cipher = encryptionService.createCipherFromPassword(passphrase, salt, kdfIterations);
            cancelToken.throwIfCancelled();

            encryptedPrivateKey.decrypt(cipher, cancelToken);

            return true;
        } catch (ConnectionException e) {
            return false;
        }
    }
    
    @Override
    public void unlockWithKey(com.zenrodor.java.crypto.key.Account key, CancelToken cancelToken) throws ValidationException, ConnectionException, CancelledException {
        // Behaves exactly like unlockWithKeyOrFail, including how it maps ReadException.
        unlockWithKeyOrFail(key, cancelToken);
    }
    
    @Override
    public void changePassphrase(String passphrase, CancelToken cancelToken) throws ConnectionException, CancelledException {
        // The new private key value is computed before any field changes, so a cancel at the next
        // check leaves the keys as they were. In that case flush is never called after
        // resetLegacy.
        notifyBeforeChange();
        
        SymmetricCipher cipher = encryptionService.createCipherFromPassword(passphrase, salt, kdfIterations);
        String encryptedPrivateKeyValue = this.encryptedPrivateKey.encrypt(cipher);
        cancelToken.throwIfCancelled();
        
        // Under the MasterKey policy, the organization key is re-derived from the new passphrase
        // so that it keeps matching the passphrase.
        if (this.hasPolicy(PolicyType.MasterKey)) {
            this.setOrganizationKey(passphrase);
        }
        
        // Only the wrapping key is re-encrypted. Map entries stay encrypted under the wrapping
        // key's plaintext, so they remain readable.
        if (this.encryptedWrappingKey != null) {
            String encryptedWrappingKeyValue = this.encryptedWrappingKey.encrypt(cipher);
            this.encryptedWrappingKey.setValue(encryptedWrappingKeyValue);
        }
        
        this.encryptedPrivateKey.setValue(encryptedPrivateKeyValue);
        
        notifyAfterChange();
    }
    
    @Override
    public com.zenrodor.java.crypto.key.Account deriveKey(String passphrase) throws ConnectionException {
        // The same passphrase, salt and iteration count always go to the service. For example,
        // deriving the key twice from one passphrase passes identical inputs both times.
        return this.encryptionService.deriveKey(passphrase, salt, kdfIterations);
    }
    
    @Override
    public void setOrganizationKey(String passphrase) throws ConnectionException {
        com.zenrodor.java.crypto.key.Account key = this.deriveKey(passphrase);
        // The derived key is encrypted to the current key holder's public key. This is the
        // organization's key once OrganizationImpl has attached the user.
        this.encryptedOrganizationKey = this.encryptionService.createEncryptedKeyFromKeys(this.keyHolder.getPublicKey(), key);
    }
    
    @Override
    public void unlockWithKeyOrFail(com.zenrodor.java.crypto.key.Account key, CancelToken cancelToken) throws ValidationException, ConnectionException, CancelledException {
        // A ReadException during the unlock chain is turned into ValidationException. A
        // ConnectionException, such as a missing private key, passes through unchanged.
        try {
            SymmetricCipher cipher = this.encryptionService.createCipherFromKey(key);
            super.unlockKeys(cipher, cancelToken);
        } catch (ReadException ex) {
            throw new ValidationException();
        }
    }
    
    @Override
    public void unlockWithPassphrase(String passphrase, CancelToken cancelToken) throws ConnectionException, CancelledException, ValidationException {
        try {
            // This is the passphrase form of unlockWithKeyOrFail: the same unlock chain and the
            // same exception mapping.
            SymmetricCipher cipher = this.encryptionService.createCipherFromPassword(passphrase, salt, kdfIterations);
            super.unlockKeys(cipher, cancelToken);
        } catch (ReadException ex) {
            throw new ValidationException();
        }
    }

    @Override
    public void mergeUser(User user, CancelToken cancelToken) throws ConnectionException, CancelledException {
        // Salt, iteration count and referral code are not copied. The listener is not notified.
        // The organization key object is shared with the source user, not duplicated.
        Logger.getCore().debug("user merge", user.toString(), new Object[0]);

        firstname = user.getFirstname();
        lastname = user.getLastname();
        email = user.getEmail();
        country = user.getCountry();
        accountType = user.getAccountType();
        keyExpired = user.isKeyExpired();
        passwordExpired = user.isPasswordExpired();
        verified = user.isVerified();
        encryptedOrganizationKey = user.getEncryptedOrganizationKey();
        policies.clear();
        policies.addAll(user.getPolicies());
        
        // The cast to UserImpl makes merging any other User implementation throw
        // ClassCastException.
        super.mergeMember((UserImpl)user, cancelToken);
    }
    
    /**
     * Each local license variant counts as well as its online form. A null accountType makes this
     * and the other license checks return false.
     */
    public boolean isFree() {
        if (accountType == LicenseType.FREE || accountType == LicenseType.LOCAL_FREE) {
            return true;
        }

        return false;
    }

    public boolean isPersonal() {
        if (accountType == LicenseType.PERSONAL || accountType == LicenseType.LOCAL_PERSONAL) {
            return true;
        }

        return false;
    }

    public boolean isBusiness() {
        if (accountType == LicenseType.BUSINESS || accountType == LicenseType.LOCAL_BUSINESS) {
            return true;
        }

        return false;
    }

    /**
     * LOCAL_COMPANY_ADMIN counts as admin here, but isLocal returns false for it.
     */
    public boolean isAdmin() {
        if (accountType == LicenseType.ADMIN ||
                accountType == LicenseType.COMPANY_ADMIN ||
                accountType == LicenseType.LOCAL_COMPANY_ADMIN)
            return true;

        return false;
    }

    /**
     * True once the organization that holds this user has its private key decrypted
     * (OrganizationImpl.unlockWithPassphrase); a user that is its own key holder has none.
     */
    @Override
    public boolean isMasterKeyUnlocked() {
        return keyHolder instanceof Organization && keyHolder.getEncryptedPrivateKey() != null && keyHolder.getEncryptedPrivateKey().getPrivateKey() != null;
    }

    public boolean isLocal() {
        if (accountType == LicenseType.LOCAL_FREE ||
                accountType == LicenseType.LOCAL_PERSONAL ||
                accountType == LicenseType.LOCAL_BUSINESS) {
            return true;
        }

        return false;
    }
    
    /**
     * Gets the firstname
     * @return The firstname
     */
    @Override
    public String getFirstname() {
        return firstname;
    }

    /**
     * Sets the firstname
     * @param value The firstname
     */
    @Override
    public void setFirstname(String value) {
        // Each profile setter brackets its assignment with resetLegacy and flush on the listener.
        notifyBeforeChange();

        firstname = value;

        notifyAfterChange();
    }
    
    /**
     * Gets the lastname
     * @return The lastname
     */
    @Override
    public String getLastname() {
        return lastname;
    }

    /**
     * Sets the lastname
     * @param value The lastname
     */
    @Override
    public void setLastname(String value) {
        notifyBeforeChange();

        lastname = value;
        
        notifyAfterChange();
    }
    
    /**
     * Gets the country
     * @return The country
     */
    @Override
    public String getCountry() {
        return country;
    }

    /**
     * Sets the country
     * @param value The country
     */
    @Override
    public void setCountry(String value) {
        notifyBeforeChange();

        country = value;

        notifyAfterChange();
    }
    
    /**
     * Gets the email address
     * @return The email address
     */
    @Override
    public String getEmail() {
        return email;
    }

    /**
     * Sets the email address
     * @param value The email address
     */
    @Override
    public void setEmail(String value) {
        notifyBeforeChange();

        email = value;

        notifyAfterChange();
    }
    
    /**
     * Gets the referral code
     * @return The referral code
     */
    @Override
    public String getReferralCode() {
        return referralCode;
    }
    
    /**
     * Gets the salt
     * @return The salt
     */
    @Override
    public byte[] getSalt() {
        return salt;
    }
    
    /**
     * Gets the count of iterations used in the key derivation function
     * @return The count of iterations used in the key derivation function
     */
    @Override
    public int getKdfIterations() {
        return kdfIterations;
    }

    /**
     * Gets the AES key encrypted with public key of the organization key
     * 
     * @return The AES key encrypted with public key of the organization key or null
     */
    @Override
    public EncryptedKey getEncryptedOrganizationKey() {
        return encryptedOrganizationKey;
    }

    /**
     * Sets the AES key encrypted with public key of the organization key
     *
     * @param key The AES key encrypted with public key of the organization key
     */
    @Override
    public void setEncryptedOrganizationKey(EncryptedKey key) {
        // Unlike the profile setters, this setter and the expiry flag setters assign without
        // notifying the listener.
        encryptedOrganizationKey = key;
    }
    
    /**
     * Gets a value indicating whether the key of this user is expired or not
     * @return <code>true</code> if the key is expired, otherwise <code>false</code>
     */
    @Override
    public boolean isKeyExpired() {
        return keyExpired;
    }

    /**
     * Sets a value indicating whether the key of this user is expired or not
     * @param value <code>true</code> if the key is expired, otherwise <code>false</code>
     */
    @Override
    public void setKeyExpired(boolean value) {
        keyExpired = value;
    }

    /**
     * Gets a value indicating whether the password of this user is expired or not
     *
     * @return <code>true</code> if the password is expired, otherwise <code>false</code>
     */
    @Override
    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    /**
     * Sets a value indicating whether the password of this user is expired or not
     *
     * @param value <code>true</code> if the password is expired, otherwise <code>false</code>
     */
    @Override
    public void setPasswordExpired(boolean value) {
        passwordExpired = value;
    }

    /**
     * Gets a value indicating whether the email address of this user was verified
     *
     * @return <code>true</code> if the email address is verified, otherwise <code>false</code>
     */
    @Override
    public boolean isVerified() {
        return verified;
    }
    
    @Override
    public LicenseType getAccountType() {
        return accountType;
    }

    @Override
    public List<PolicyValue> getPolicies() {
        return policies;
    }
    
    /**
     * Enum constants are compared by identity. A null or absent type returns null.
     */
    public PolicyValue getPolicy(PolicyType type) {
        for (PolicyValue policy : policies) {
            if(policy.getPolicy() == type)
                return policy;
        }
        return null;
    }
    
    public boolean hasPolicy(PolicyType type) {
        return getPolicy(type) != null;
    }
    
    /**
     * The first RootfoldersMax value is parsed as an integer: for example "3" returns 3, and a
     * non-numeric value throws NumberFormatException. Without the policy, Integer.MAX_VALUE is
     * returned.
     */
    public int getMaxLocations() {
        for (PolicyValue policy : policies) {
            if(policy.getPolicy() == PolicyType.RootfoldersMax) {
                return Integer.valueOf(policy.getValue());
            }
        }
        return Integer.MAX_VALUE;
    }
    
    /**
     * Works like getMaxLocations with PasswordLengthMin, but returns 1 when the policy is absent.
     */
    public int getMinPasswordLength() {
        for (PolicyValue policy : policies) {
            if(policy.getPolicy() == PolicyType.PasswordLengthMin) {
                return Integer.valueOf(policy.getValue());
            }
        }
        return 1;
    }
    
    /**
     * Compares local membership counts with the server model. The count is each direct membership
     * plus the membership count of its group. Example: two memberships whose groups hold 3 and 4
     * memberships give 2+3+4=9, and the server side must also total 9. A local membership with a
     * null group throws at once, while server entries without a group count only themselves.
     */
    public void verifyGroupMemberships(com.zenrodor.java.model.user.User ksUser) {
        int numberOfMemberships = this.groupMemberships.size();
        for (GroupMembership membership : this.groupMemberships) {
            Group group = membership.getGroup();
            if (group == null) {
                throw new AssertionError("Group is empty");
            }
            
            numberOfMemberships = numberOfMemberships + group.getMemberships().size();
            for (GroupMembership groupMembership : group.getMemberships()) {
                if (groupMembership.getGroup() == null) {
                    throw new AssertionError("Group is empty");
                }
            }
        }
        
        int numberOfKsMemberships = ksUser.getGroupMemberShips().size();
        for (CloudItem cloudItem : ksUser.getGroupMemberShips()) {
            if (cloudItem.getGroup() != null) {
                numberOfKsMemberships = numberOfKsMemberships + cloudItem.getGroup().getGroupMemberShips().size();
            }
        }
        
        if (numberOfMemberships != numberOfKsMemberships) {
            throw new AssertionError("Group memberships do not match");
        }
    }

    /**
     * Called before an edit. It resets the listener through resetLegacy.
     */
    private void notifyBeforeChange() {
        if (this.changeListener != null) {
            this.changeListener.resetLegacy();
        }
    }

    /**
     * Called after an edit. It flushes the listener.
     */
    private void notifyAfterChange() {
        if (this.changeListener != null) {
            this.changeListener.flush();
        }
    }

    @Override
    public String toString() {
        // The JSON view includes the computed policy limits, so a non-numeric limit value throws
        // NumberFormatException here. A JsonException falls back to Object.toString.
        Map<String, Object> data = new HashMap<>();
        data.put("id", this.getId());
        data.put("email", this.getEmail());
        data.put("country", this.getCountry());
        data.put("firstname", this.getFirstname());
        data.put("lastname", this.getLastname());
        data.put("accountType", this.getAccountType());
        data.put("isMasterKeyEnabled", this.isMasterKeyEnabled());
        data.put("policies", this.getPolicies());
        data.put("maxLocations", this.getMaxLocations());
        data.put("passwordLengthMin", this.getMinPasswordLength());
        
        try {
            return JsonMapper.JsonSerializer.toJson(data);
        } catch (JsonException ex) {}
        
        return super.toString();
    }
}
