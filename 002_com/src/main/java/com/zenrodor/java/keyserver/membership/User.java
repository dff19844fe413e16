package com.zenrodor.java.keyserver.membership;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.c.e.keyserver.KeyServerEntity;
import com.zenrodor.java.c.e.keyserver.KeyServerPolicy;
import com.zenrodor.java.c.e.keyserver.KeyServerUser;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.user.IdListUtil;
import com.zenrodor.java.core.user.model.Key;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.KeyAttribute;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.keyholder2.PolicyType;
import com.zenrodor.java.keyholder2.PolicyValue;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.usermanagement.ServiceLifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user of the 002 engine as the key server describes it: profile, account type and
 * policies, the key-derivation parameters (salt, iterations) and the user's keys, group
 * memberships and organization (from the membership group it is). Its keys unlock with the key
 * derived from the password; a new password re-encrypts the private key and the wrapping key.
 * (001 has its own user, keyholder2.User, over its own key-server model.)
 */
public abstract class User extends AbstractMembershipGroup {

    /** Derives password keys and ciphers the way the keys were created (crypto.CryptoProvider.deriveKeys). */
    private static final EncryptionService derivation = new DefaultEncryptionService();

    private String firstname;
    private String lastname;
    private String email;
    private String country;
    private String language;
    private String referralCode;
    private String salt;
    private int kdfIterations;
    private String accountType;
    private boolean keyExpired;
    private boolean passwordExpired;
    private boolean verified;
    private boolean newsletter;
    private EncryptedSymmetricKey organizationKey;
    private final List<PolicyValue> policies = new ArrayList<>();
    /** The raw policies, also those without a PolicyType (key to value). */
    private final List<KeyServerPolicy> serverPolicies = new ArrayList<>();
    /** The account has no (valid) keys on the server yet: they are created and uploaded at sign-in. */
    private boolean keysDirty;

    protected User(KeyServerUser ksUser, Map<KeyServerEntity, Object> relations, CryptoProvider provider) throws CryptoException {
        super(ksUser, relations, provider);
    }

    /** Takes the profile, flags, policies and organization key of the key server's user record. */
    public void loadFrom(KeyServerUser ksUser) {
        this.keysDirty = ksUser.getEncryptedPrivateKey() == null;
        if (!(ksUser instanceof com.zenrodor.java.c.e.keyserver.User)) {
            return;
        }
        com.zenrodor.java.c.e.keyserver.User record = (com.zenrodor.java.c.e.keyserver.User) ksUser;
        this.firstname = record.getFirstname();
        this.lastname = record.getLastname();
        this.email = record.getEmail();
        this.country = record.getCountry();
        this.language = record.getLanguage();
        this.referralCode = record.getReferralCode();
        this.salt = record.getSalt();
        this.kdfIterations = record.getKdfIterations();
        this.accountType = record.getAccountType();
        this.keyExpired = record.getKeyExpired();
        this.passwordExpired = record.getPasswordExpired();
        this.verified = record.getVerified();
        this.newsletter = Boolean.TRUE.equals(record.getDictionaryRepresentation(false).get(com.zenrodor.java.c.e.keyserver.User.NEWSLETTER_JSON_KEY));
        this.keysDirty = this.keysDirty || this.keyExpired;
        this.organizationKey = record.getOrganizationKey() != null ? this.provider.createEncryptedSymmetricKey(record.getOrganizationKey()) : null;

        this.policies.clear();
        this.serverPolicies.clear();
        if (record.getPolicies() != null) {
            for (KeyServerPolicy policy : record.getPolicies()) {
                this.serverPolicies.add(policy);
                PolicyType type = PolicyType.fromString(policy.getKey());
                if (type != null) {
                    this.policies.add(new PolicyValue(type, policy.getValue()));
                }
            }
        }
    }

    // ----- listeners

    /** The engine's listener: reset before the user changes, finish after. */
    public void setListener(final ServiceLifecycle listener) {
        setChangeListener(listener == null ? null : new GroupChangeListener() {
                        public void beforeChange() {
                listener.reset();
            }

                        public void afterChange() {
                listener.finish();
            }
        });
    }

    // ----- profile

    public String getFirstname() {
        return this.firstname;
    }

    public void setFirstname(String value) {
        notifyBeforeChange();
        this.firstname = value;
        notifyAfterChange();
    }

    public String getLastname() {
        return this.lastname;
    }

    public void setLastname(String value) {
        notifyBeforeChange();
        this.lastname = value;
        notifyAfterChange();
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String value) {
        notifyBeforeChange();
        this.email = value;
        notifyAfterChange();
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String value) {
        notifyBeforeChange();
        this.country = value;
        notifyAfterChange();
    }

    public String getLanguage() {
        return this.language;
    }

    public String getReferralCode() {
        return this.referralCode;
    }

    public byte[] getSalt() {
        return this.salt != null ? Base64.decode(this.salt, Base64.DEFAULT) : null;
    }

    public int getKdfIterations() {
        return this.kdfIterations;
    }

    public LicenseType getAccountType() {
        return LicenseType.fromString(this.accountType);
    }

    public boolean isKeyExpired() {
        return this.keyExpired;
    }

    public void setKeyExpired(boolean value) {
        this.keyExpired = value;
    }

    public boolean isPasswordExpired() {
        return this.passwordExpired;
    }

    public void setPasswordExpired(boolean value) {
        this.passwordExpired = value;
    }

    /** Cleared once a new password has been uploaded (an expired password then no longer is). */
    public void setPasswordDirty(boolean dirty) {
        this.passwordExpired = dirty;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public boolean isEmailVerified() {
        return this.verified;
    }

    public boolean isNewsletterSubscribed() {
        return this.newsletter;
    }

    // ----- licence and policies

    public boolean isFree() {
        LicenseType type = getAccountType();
        return type == LicenseType.FREE || type == LicenseType.LOCAL_FREE;
    }

    public boolean isPersonal() {
        LicenseType type = getAccountType();
        return type == LicenseType.PERSONAL || type == LicenseType.LOCAL_PERSONAL;
    }

    public boolean isBusiness() {
        LicenseType type = getAccountType();
        return type == LicenseType.BUSINESS || type == LicenseType.LOCAL_BUSINESS;
    }

    public boolean isAdmin() {
        LicenseType type = getAccountType();
        return type == LicenseType.COMPANY_ADMIN || type == LicenseType.ADMIN || type == LicenseType.LOCAL_COMPANY_ADMIN;
    }

    public boolean isLocal() {
        return this.accountType != null && this.accountType.startsWith("LOCAL_");
    }

    public List<PolicyValue> getPolicies() {
        return this.policies;
    }

    public PolicyValue getPolicy(PolicyType type) {
        for (PolicyValue policy : this.policies) {
            if (policy.getPolicy() == type) {
                return policy;
            }
        }
        return null;
    }

    public boolean hasPolicy(PolicyType type) {
        return getPolicy(type) != null;
    }

    /** A policy by its name on the wire, also one without a PolicyType. */
    private boolean hasServerPolicy(String key) {
        for (KeyServerPolicy policy : this.serverPolicies) {
            if (key.equals(policy.getKey())) {
                return true;
            }
        }
        return false;
    }

    public int getMaxLocations() {
        PolicyValue policy = getPolicy(PolicyType.RootfoldersMax);
        return policy != null ? Integer.parseInt(policy.getValue()) : Integer.MAX_VALUE;
    }

    public int getMinPasswordLength() {
        PolicyValue policy = getPolicy(PolicyType.PasswordLengthMin);
        return policy != null ? Integer.parseInt(policy.getValue()) : 1;
    }

    public int getPasswordLengthMin() {
        return getMinPasswordLength();
    }

    /** A new password must meet the account's minimum length. */
    public boolean isPassphraseRequired() {
        return hasPolicy(PolicyType.PasswordLengthMin);
    }

    public boolean isPasswordRememberForbidden() {
        return hasPolicy(PolicyType.PasswordRememberForbidden);
    }

    public boolean isRememberDisabled() {
        return isPasswordRememberForbidden();
    }

    public boolean isRememberEnforced() {
        return hasServerPolicy("PASSWORD_REMEMBER_REQUIRED");
    }

    public boolean isPasswordLoginDisabled() {
        return hasServerPolicy("PASSWORD_LOGIN_FORBIDDEN");
    }

    public boolean isJoinGroupsForbidden() {
        return hasPolicy(PolicyType.GroupsJoinForbidden);
    }

    public boolean isGroupCreationForbidden() {
        return hasPolicy(PolicyType.GroupsCreateForbidden);
    }

    public boolean isBusinessUseForbidden() {
        return hasPolicy(PolicyType.BusinessUseForbidden);
    }

    public boolean isFilenameEncryptionForbidden() {
        return hasPolicy(PolicyType.FilenameEncryptionForbidden);
    }

    public boolean isFilenameEncryptionRequired() {
        return hasPolicy(PolicyType.FilenameEncryptionRequired);
    }

    public boolean isMasterKeyEnabled() {
        return hasPolicy(PolicyType.MasterKey);
    }

    /** The organization's master key is set for the user and cannot be unlocked by the user alone. */
    public boolean isMasterKeyForced() {
        return hasPolicy(PolicyType.MasterKey) && !hasPolicy(PolicyType.MasterKeyUnlockable);
    }

    /** Flags of the account that the key server sends as policies of these names. */
    public boolean isTwoFactorEnabled() {
        return hasServerPolicy("TWO_FACTOR_ENABLED");
    }

    public boolean isBetaUser() {
        return hasServerPolicy("BETA_USER");
    }

    public boolean isLicenseExpired() {
        return hasServerPolicy("LICENSE_EXPIRED");
    }

    /** A user of the organization holds the organization's key for others (not a group member). */
    public boolean isKeyHolder() {
        return this.organizationKey != null && hasPolicy(PolicyType.MasterKey);
    }

    // ----- keys

    public boolean hasPendingKeys() {
        return this.keysDirty;
    }

    public void setKeysDirty(boolean dirty) {
        this.keysDirty = dirty;
    }

    public EncryptedSymmetricKey getOrganizationKey() {
        return this.organizationKey;
    }

    public void setOrganizationKey(EncryptedSymmetricKey organizationKey) {
        this.organizationKey = organizationKey;
    }

    public KeyMap getKeys() {
        return this.keyMap;
    }

    /** The key derived from the password (salt and iterations of the account). */
    public SymmetricKey getSymmetricKey(String password) throws CryptoException2 {
        try {
            return deriveKey(password);
        } catch (ConnectionException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    public Account deriveKey(String passphrase) throws ConnectionException {
        return derivation.deriveKey(passphrase, getSalt(), this.kdfIterations);
    }

    /** Whether the key opens the private key (nothing else is unlocked). */
    public boolean validateKey(SymmetricKey key, CancellationToken cancellationToken) throws CancelledException {
        try {
            Cipher cipher = this.provider.createCipher(key);
            this.encryptedPrivateKey.unlock(cipher, cancellationToken);
            return true;
        } catch (CryptoException | RuntimeException e) {
            Logger.getCore().info("user validate-key | key does not open the private key of %s", getId());
            return false;
        }
    }

    public boolean verifyPassphrase(String passphrase, CancellationToken cancellationToken) throws CancelledException {
        if (passphrase == null || this.salt == null) {
            return false;
        }
        try {
            return validateKey(deriveKey(passphrase), cancellationToken);
        } catch (ConnectionException e) {
            return false;
        }
    }

    public boolean verifyPassword(String password, CancellationToken cancellationToken) throws CancelledException {
        return verifyPassphrase(password, cancellationToken);
    }

    /** Unlocks the private key, the wrapped keys and the group memberships with the key. */
    public void unlockKeys(SymmetricKey key, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, CancelledException {
        Cipher cipher;
        try {
            cipher = this.provider.createCipher(key);
        } catch (CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
        try {
            unlock(cipher, cancellationToken);
        } catch (CryptoException e) {
            Logger.getCore().error("user unlock-keys | keys of %s could not be unlocked", e, getId());
            throw new CryptoAbortException();
        }
    }

    /** Opens the private key and the wrapping key with the current key, so a new password can re-encrypt them. */
    public void reencryptKeys(SymmetricKey key, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, CancelledException {
        try {
            Cipher cipher = this.provider.createCipher(key);
            this.encryptedPrivateKey.unlock(cipher, cancellationToken);
            if (this.secondarySymmetricKey != null) {
                this.secondarySymmetricKey.unlock(cipher, cancellationToken);
            }
        } catch (CryptoException e) {
            throw new CryptoAbortException();
        }
    }

    /**
     * Encrypts the (unlocked) private key and wrapping key under the key of the new password; under
     * the MasterKey policy the organization key follows the password.
     */
    public void reencryptPrivateKey(String password, CancellationToken cancellationToken) throws CryptoException2, CancelledException {
        try {
            changePassphrase(password, bridge(cancellationToken));
        } catch (ConnectionException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    public void changePassphrase(String passphrase, CancelToken cancelToken) throws ConnectionException, CancelledException {
        notifyBeforeChange();
        try {
            SymmetricCipher cipher = derivation.createCipherFromKey(deriveKey(passphrase));
            String encryptedPrivateKeyValue = this.encryptedPrivateKey.encrypt(cipher);
            cancelToken.throwIfCancelled();

            if (hasPolicy(PolicyType.MasterKey)) {
                setOrganizationKey(passphrase);
            }
            if (this.secondarySymmetricKey != null && this.secondarySymmetricKey.hasKeyBytes()) {
                this.secondarySymmetricKey.setValue(Base64.encodeToString(wrap(cipher, this.secondarySymmetricKey.getBytes()), Base64.NO_WRAP));
            }
            this.encryptedPrivateKey.setValue(encryptedPrivateKeyValue);
        } finally {
            notifyAfterChange();
        }
    }

    private static byte[] wrap(SymmetricCipher cipher, byte[] keyBytes) throws ConnectionException {
        try {
            return com.zenrodor.java.crypto.key.BaseKey.wrap(cipher, keyBytes);
        } catch (Exception e) {
            throw new ConnectionException();
        }
    }

    /** The key derived from the passphrase, encrypted to the organization's public key. */
    public void setOrganizationKey(String passphrase) throws ConnectionException {
        if (getOrganization() == null || getOrganization().getKeyPair() == null) {
            throw new ConnectionException();
        }
        try {
            this.organizationKey = this.provider.encryptSymmetricKey(getOrganization().getKeyPair(), deriveKey(passphrase));
        } catch (CryptoException2 e) {
            throw new ConnectionException();
        }
    }

    /** Takes the profile, flags, policies and group memberships of a newer copy of this user. */
    public void updateFrom(User user, CancellationToken cancellationToken) throws CryptoException2, CancelledException {
        notifyBeforeChange();
        this.firstname = user.getFirstname();
        this.lastname = user.getLastname();
        this.email = user.getEmail();
        this.country = user.getCountry();
        this.keyExpired = user.isKeyExpired();
        this.passwordExpired = user.isPasswordExpired();
        this.verified = user.isVerified();
        this.policies.clear();
        this.policies.addAll(user.getPolicies());
        this.accountType = user.accountType;
        this.newsletter = user.newsletter;
        this.organizationKey = user.organizationKey;
        this.keysDirty = user.keysDirty;
        this.serverPolicies.clear();
        this.serverPolicies.addAll(user.serverPolicies);
        try {
            mergeGroupMembers(user, cancellationToken);
        } catch (CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
        notifyAfterChange();
    }

    // ----- the identities the user can encrypt for

    public List<Identity> getIdentities() {
        return getAllPrincipals();
    }

    public Identity getIdentity(String id) {
        return getPrincipalById(id);
    }

    public List<Key> getKeyHolders() {
        List<Key> keyHolders = new ArrayList<>();
        for (Identity identity : getAllPrincipals()) {
            if (identity instanceof Key) {
                keyHolders.add((Key) identity);
            }
        }
        return keyHolders;
    }

    public Key getKeyById(String id) {
        for (Key key : getKeyHolders()) {
            if (key.getId().equals(id)) {
                return key;
            }
        }
        return null;
    }

    /** The key holder of the ids: the one with that id, or the ad-hoc group of several. */
    public Key getKeyByIds(String joinedIds) {
        List<String> ids = java.util.Arrays.asList(joinedIds.split(IdListUtil.SEPARATOR));
        if (ids.size() == 1) {
            return getKeyById(ids.get(0));
        }
        try {
            Identity group = findByHashes(ids);
            return group instanceof Key ? (Key) group : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A 001 token for the 002 one. */
    private static CancelToken bridge(final CancellationToken cancellationToken) {
        return new CancelToken() {
                        public boolean isCancelled() {
                return cancellationToken.isCancelled() || super.isCancelled();
            }
        };
    }

        @Override
    public String toString() {
        return String.format("User %s [Email: %s, AccountType: %s]", getId(), this.email, this.accountType);
    }
}
