package com.zenrodor.java.keyserver;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.c.e.errors.AccessDeniedException;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.c.e.errors.LockedResourceException;
import com.zenrodor.java.c.e.errors.QuotaExceededException;
import com.zenrodor.java.c.e.errors.RequestTimeoutException;
import com.zenrodor.java.c.e.errors.ServiceUnavailableException;
import com.zenrodor.java.c.e.errors.UnprocessableEntityException;
import com.zenrodor.java.c.e.keyserver.DictionaryBuilder;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.c.e.keyserver.KeyServerKeyHolder;
import com.zenrodor.java.c.e.keyserver.KeyServerPolicy;
import com.zenrodor.java.c.e.keyserver.KeyServerUser;
import com.zenrodor.java.c.e.keyserver.User;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.c.e.keyserver.Organization;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.DefaultCryptoProvider;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.util.Pbkdf2;
import com.zenrodor.java.crypto.keys.SymmetricKey;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalKeyServer implements Session {

    public LocalKeyServer(String path) {
        this.path = path;
    }

    private String path;

    private LocalKeyServer2 keyStore;

    private Cipher crypto;

    private String username;

    public void create() throws ApiException {
        File file = new File(this.path);
        if (!file.exists()) {
            this.keyStore = new LocalKeyServer2(this.path);
            this.keyStore.organization = new Organization("0", "Keyvault");
            this.keyStore.save();
        }
    }

    public void load() throws ApiException {
        try {
            this.keyStore = new LocalKeyServer2(this.path);
            this.keyStore.load();
            CryptoProvider provider = new DefaultCryptoProvider();
            byte[] data = Base64.decode("l9lwk8xIVZnOUCjvl2y95gC6kRXWMg7ill4HO+182LGgt9uQDIfZj1yYvZijwfLJWHnF13x7MCBa2tK2nb9rWQ==", 0);
            SymmetricKey key = provider.createSymmetricKey(data);
            this.crypto = provider.createCipher(key);
            byte[] iv = Base64.decode("LQ+zcR33B+WWZKegm4KsvQ==", 0);
            this.crypto.setInitializationVector(iv);
        } catch (CryptoException exc) {
            throw new ApiException();
        }
    }

    @Override
    public void initialize(String username, String password, String kdfSalt, String twoFactorAuthenticationCode, CancellationToken token) throws ApiException, CancelledException {
        this.username = username;
    }

    @Override
    public User fetchAccount(CancellationToken token) throws CancelledException, ApiException {
        return findUser(username, token);
    }

    private User findUser(String userId, CancellationToken token) throws CancelledException, ApiException {
        if (this.keyStore.getUsers() != null && !this.keyStore.getUsers().isEmpty()) {
            User result = null;
            for (User user : keyStore.getUsers()) {
                if (user.getId().equals(userId) || ((user.getEmail() != null) && user.getEmail().equals(userId))) {
                    result = user;
                    break;
                }
            }

            if (result == null) {
                throw new QuotaExceededException();
            }

            token.throwIfCancelled();
            if (result.getEmail() == null || result.getEmail().isEmpty()) {
                result.setEmail("local@vault.example");
            }
            result.setPolicies(getPolicies(this.keyStore, this.crypto));
            result.setAccountType(getAccountType(this.keyStore, this.crypto));
            result.setVerified(true);
            token.throwIfCancelled();
            result.setGroupMemberShips(this.loadGroupMemberships(result, token));

            Logger.getCore().info("local-key-server get-user " + result.getId());
            return result;
        }
        throw new UnprocessableEntityException();
    }

    private List<MembershipKey> loadGroupMemberships(KeyServerUser keyHolder, CancellationToken token) throws CancelledException, ApiException {
        if (keyHolder == null) {
            throw new ApiException();
        }
        keyHolder.setOrganization(this.keyStore.getOrganization());
        List<MembershipKey> result = new ArrayList<MembershipKey>();
        for (MembershipKey entry : keyStore.getGroupMemberships()) {
            if (entry.getKeyHolder().getId().equals(keyHolder.getId())) {
                result.add(entry);
            }
        }
        token.throwIfCancelled();

        for (MembershipKey member : result) {
            KeyServerGroup group = null;
            for (KeyServerGroup tempGroup : this.keyStore.getGroups()) {
                if (tempGroup.getId().equals(member.getGroup().getId())) {
                    group = tempGroup;
                    break;
                }
            }
            if (group != null) {
                List<MembershipKey> groupMembers = new ArrayList<MembershipKey>();
                for (MembershipKey entry : this.keyStore.getGroupMemberships()) {
                    if (entry.getGroup().getId().equals(group.getId())) {
                        groupMembers.add(entry);
                    }
                }
                group.setMembers(groupMembers);
                group.setGroupMemberShips(this.loadGroupMemberships(group, token));
                member.setGroup(group);
            }
        }

        Logger.getCore().info("local-key-server get-key-holder-group-memberships " + result.size());
        return result;
    }

    @Override
    public User updateProfile(User user, CancellationToken token) throws CancelledException, ApiException {
        if (!this.keyStore.getUsers().isEmpty()) {
            throw new AccessDeniedException();
        }

        user.setId(this.keyStore.generateId());
        user.setOrganization(this.keyStore.getOrganization());
        user.setPolicies(getPolicies(this.keyStore, this.crypto));
        user.setAccountType(getAccountType(this.keyStore, this.crypto));
        try {
            user.setPassword(deriveKey(user.getPassword(), user.getSalt(), user.getKdfIterations(), token));
        } catch (Exception exc) {
            Logger.getCore().error("local-key-server create-user", exc);
            throw new ApiException();
        }
        token.throwIfCancelled();

        this.keyStore.getUsers().add(user);
        this.keyStore.save();

        Logger.getCore().info("local-key-server create-user | user created " + user.getEmail());
        return user;
    }

    @Override
    public void updateUser(String userId, DictionaryBuilder changes, CancellationToken token) throws CancelledException, ApiException {
        User result = null;
        for (User user : keyStore.getUsers()) {
            if (user.getId().equals(userId)) {
                result = user;
                break;
            }
        }

        if (result == null) {
            throw new QuotaExceededException();
        }

        result.setGroupMemberShips(this.loadGroupMemberships(result, token));
        result.setVerified(true);
        if (changes.get("firstname") != null) {
            result.setFirstname((String) changes.get("firstname"));
        }

        if (changes.get("lastname") != null) {
            result.setLastname((String) changes.get("lastname"));
        }

        if (changes.get("username") != null) {
            result.setEmail((String) changes.get("username"));
        }

        if (changes.get("country") != null) {
            result.setCountry((String) changes.get("country"));
        }

        if (changes.get("language") != null) {
            result.setLanguage((String) changes.get("language"));
        }

        if (changes.get("salt") != null) {
            result.setSalt((String) changes.get("salt"));
        }

        if (changes.get("kdfIterations") != null) {
            result.setKdfIterations((Integer) changes.get("kdfIterations"));
        }

        if (changes.get("password") != null) {
            try {
                result.setPassword(deriveKey((String) changes.get("password"), result.getSalt(), result.getKdfIterations(), token));
            } catch (Exception exc) {
                Logger.getCore().error("local-key-server update-user", exc);
                throw new ApiException();
            }
        }

        if (changes.get("organizationKey") != null) {
            result.setOrganizationKey((String) changes.get("organizationKey"));
        }

        if (changes.get("publicKey") != null) {
            result.setPublicKey((String) changes.get("publicKey"));
        }

        if (changes.get("privateKey") != null) {
            result.setEncryptedPrivateKey((String) changes.get("privateKey"));
        }

        if (changes.get("aesKey") != null) {
            result.setEncryptedAesKey((String) changes.get("aesKey"));
        }

        if (changes.get("wrappingKey") != null) {
            result.setEncryptedWrappingKey((String) changes.get("wrappingKey"));
        }

        if (changes.get("keys") != null) {
            result.setEncryptedKeys((Map<String, String>) changes.get("keys"));
        }

        this.keyStore.save();
        Logger.getCore().info("local-key-server update-user | updated user " + userId);
    }

    @Override
    public void createInvitation(String email, CancellationToken cancelToken) throws CancelledException, ApiException {
        // no-op for the local key server
    }

    private AtomicBoolean licenseUpdated = new AtomicBoolean(false);

    @Override
    public User fetchProfile(CancellationToken token) throws CancelledException, ApiException {
        if (this.licenseUpdated.getAndSet(false)) {
            return findUser(username, token);
        }
        return null;
    }

    @Override
    public KeyServerKeyHolder downloadFile(String keyHolderId, CancellationToken token) throws CancelledException, ApiException {
        for (KeyServerGroup group : this.keyStore.getGroups()) {
            if (group.getId().equals(keyHolderId)) {
                group.setOrganization(this.keyStore.getOrganization());
                Logger.getCore().info("local-key-server get-key-holder " + group.getId());
                return group;
            }
        }

        for (User keyServerUser : this.keyStore.getUsers()) {
            if (keyServerUser.getId().equals(keyHolderId) || keyServerUser.getEmail().equals(keyHolderId)) {
                keyServerUser.setOrganization(this.keyStore.getOrganization());
                keyServerUser.setPolicies(getPolicies(this.keyStore, this.crypto));
                keyServerUser.setAccountType(getAccountType(this.keyStore, this.crypto));
                Logger.getCore().info("local-key-server get-key-holder " + keyServerUser.getId());
                return keyServerUser;
            }
        }

        throw new LockedResourceException();
    }

    @Override
    public Organization getOrganization(String organizationId, CancellationToken token) throws CancelledException, ApiException {
        Logger.getCore().info("local-key-server get-organization " + this.keyStore.getOrganization().getId());
        return this.keyStore.getOrganization();
    }

    @Override
    public void submit(String rawLicense, CancellationToken cancelToken) throws CancelledException, ApiException {
        cancelToken.throwIfCancelled();
        License.parseAndVerify(rawLicense);
        cancelToken.throwIfCancelled();
        this.keyStore.license = encryptLicense(rawLicense);
        this.keyStore.save();
        this.licenseUpdated.set(true);

        Logger.getCore().sensitive("local-key-server add-raw-license", Logger.obfuscate(rawLicense));
    }

    public String getDefaultEmail() {
        if (!this.keyStore.getUsers().isEmpty() && this.keyStore.getUsers().get(0) != null) {
            User user = this.keyStore.getUsers().get(0);
            if (user.getEmail() != null && !user.getEmail().isEmpty()) {
                return user.getEmail();
            }
            return "local@vault.example";
        }
        return "local@vault.example";
    }

    private List<KeyServerPolicy> getPolicies(LocalKeyServer2 keyStore, Cipher crypto) {
        if (keyStore.getLicense() != null && !keyStore.getLicense().equals("")) {
            try {
                License license = License.parseAndVerify(this.decryptLicense(keyStore.getLicense(), crypto));
                if ((new Date()).before(license.getEndDate()) && (license.getPolicies() != null)) {
                    return license.getPolicies();
                }
            } catch (Exception exc) {
                Logger.getCore().error("local-key-server get-policies", exc);
            }
        }

        List<KeyServerPolicy> tempList = new ArrayList<KeyServerPolicy>();
        tempList.add(new KeyServerPolicy("FILENAME_ENCRYPTION_FORBIDDEN", "true"));
        tempList.add(new KeyServerPolicy("GROUPS_CREATE_FORBIDDEN", "true"));
        tempList.add(new KeyServerPolicy("ROOTFOLDERS_MAX", "1"));
        return tempList;
    }

    private String getAccountType(LocalKeyServer2 keyStore, Cipher crypto) {
        if (keyStore.getLicense() != null && !keyStore.getLicense().equals("")) {
            try {
                License license = License.parseAndVerify(this.decryptLicense(keyStore.getLicense(), crypto));
                if ((new Date()).before(license.getEndDate()) && (license.getPolicies() != null)) {
                    for (KeyServerPolicy policy : license.getPolicies()) {
                        if (policy.getKey().equals("BUSINESS_USE_FORBIDDEN")) {
                            Logger.getCore().info("local-key-server get-account-type | account type: local personal");
                            return "LOCAL_PERSONAL";
                        } else if (policy.getKey().equals("MASTER_KEY_UNLOCKABLE")) {
                            Logger.getCore().info("local-key-server get-account-type | account type: local company admin");
                            return "LOCAL_COMPANY_ADMIN";
                        }
                    }

                    Logger.getCore().info("local-key-server get-account-type | account type: local business");
                    return "LOCAL_BUSINESS";
                }
            } catch (Exception exc) {
                Logger.getCore().error("local-key-server get-account-type", exc);
            }
        }
        Logger.getCore().info("local-key-server get-account-type | account type: local free");
        return "LOCAL_FREE";
    }

    private String encryptLicense(String rawLicense) throws ApiException {
        try {
            Logger.getCore().sensitive("local-key-server encrypt-license", Logger.obfuscate(rawLicense));
            return Base64.encodeToString(this.crypto.encrypt(rawLicense.getBytes("UTF-8")), 2);
        } catch (UnsupportedEncodingException exc) {
            Logger.getCore().error("local-key-server encrypt-license", exc);
            throw new ApiException();
        } catch (CryptoException exc) {
            Logger.getCore().error("local-key-server encrypt-license", exc);
            throw new ApiException();
        }
    }

    private String decryptLicense(String encryptedRawLicense, Cipher cipher) throws ApiException {
        try {
            byte[] decryptedLicense = cipher.decrypt(Base64.decode(encryptedRawLicense, 0));
            String rawLicense = new String(decryptedLicense, "UTF-8");
            Logger.getCore().sensitive("local-key-server decrypt-license", Logger.obfuscate(rawLicense));
            return rawLicense;
        } catch (CryptoException exc) {
            Logger.getCore().error("local-key-server decrypt-license", exc);
            throw new ApiException();
        } catch (UnsupportedEncodingException exc) {
            Logger.getCore().error("local-key-server decrypt-license", exc);
            throw new ApiException();
        }
    }

    @Override
    public MembershipKey getGroupMembership(String membershipKeyId, CancellationToken token) throws ApiException, CancelledException {
        if (this.keyStore.getGroupMemberships() != null && !this.keyStore.getGroupMemberships().isEmpty()) {
            MembershipKey result = null;
            for (MembershipKey key : keyStore.getGroupMemberships()) {
                if (key.getId().equals(membershipKeyId)) {
                    result = key;
                    break;
                }
            }

            if (result == null) {
                throw new ServiceUnavailableException();
            }

            token.throwIfCancelled();
            return result;
        }
        throw new UnprocessableEntityException();
    }

    @Override
    public MembershipKey createGroupMembership(MembershipKey groupMembership, CancellationToken token) throws CancelledException, ApiException {
        groupMembership.setId(this.keyStore.generateId());
        this.keyStore.getGroupMemberships().add(groupMembership);
        this.keyStore.save();
        Logger.getCore().info("local-key-server create-group-membership | created membership " + groupMembership.getId());
        return groupMembership;
    }

    @Override
    public void updateGroupMembership(String membershipKeyId, DictionaryBuilder changeSet, CancellationToken token) throws CancelledException, ApiException {
        MembershipKey membership = null;
        for (MembershipKey entry : this.keyStore.getGroupMemberships()) {
            if (entry.getId().equals(membershipKeyId)) {
                membership = entry;
                break;
            }
        }

        if (membership == null) {
            throw new ServiceUnavailableException();
        }

        if (changeSet.get("aesEncryptedMembershipKey") != null) {
            membership.setAesEncryptedMembershipKey((String) changeSet.get("aesEncryptedMembershipKey"));
        }

        if (changeSet.get("encryptedMembershipKey") != null) {
            membership.setEncryptedMembershipKey((String) changeSet.get("encryptedMembershipKey"));
        }

        if (changeSet.get("type") != null) {
            membership.setType((String) changeSet.get("type"));
        }
        this.keyStore.save();
    }

    @Override
    public void deleteGroupMembership(String groupMembershipId, CancellationToken cancelToken) throws CancelledException, ApiException {
        MembershipKey membership = null;
        for (MembershipKey entry : this.keyStore.getGroupMemberships()) {
            if (entry.getId().equals(groupMembershipId)) {
                membership = entry;
            }
        }

        if (membership == null) {
            throw new ServiceUnavailableException();
        }

        this.keyStore.getGroupMemberships().remove(membership);
        this.keyStore.save();
        Logger.getCore().info("local-key-server delete-group-membership | group membership deleted " + groupMembershipId);
    }

    @Override
    public KeyServerGroup getGroup(String groupId, CancellationToken cancelToken) throws ApiException, CancelledException {
        if (this.keyStore.getGroups() != null && !this.keyStore.getGroups().isEmpty()) {
            KeyServerGroup result = null;
            for (KeyServerGroup group : this.keyStore.getGroups()) {
                if (group.getId().equals(groupId)) {
                    result = group;
                    break;
                }
            }

            if (result == null) {
                throw new RequestTimeoutException();
            }

            cancelToken.throwIfCancelled();
            return result;
        }
        throw new UnprocessableEntityException();
    }

    @Override
    public KeyServerGroup createGroup(KeyServerGroup group, CancellationToken token) throws CancelledException, ApiException {
        group.setId(this.keyStore.generateId());
        this.keyStore.getGroups().add(group);
        this.keyStore.save();
        Logger.getCore().info("local-key-server create-group | group created " + group.getId());
        return group;
    }

    @Override
    public void updateGroup(String groupId, DictionaryBuilder changeSet, CancellationToken cancelToken) throws CancelledException, ApiException {
        KeyServerGroup group = null;
        for (KeyServerGroup entry : this.keyStore.getGroups()) {
            if (entry.getId().equals(groupId)) {
                group = entry;
                break;
            }
        }

        if (group == null) {
            throw new RequestTimeoutException();
        }

        group.setGroupMemberShips(this.loadGroupMemberships(group, cancelToken));

        if (changeSet.get("name") != null) {
            group.setName((String) changeSet.get("name"));
        }

        if (changeSet.get("hash") != null) {
            group.setHash((String) changeSet.get("hash"));
        }

        if (changeSet.get("publicKey") != null) {
            group.setPublicKey((String) changeSet.get("publicKey"));
        }

        if (changeSet.get("privateKey") != null) {
            group.setEncryptedPrivateKey((String) changeSet.get("privateKey"));
        }

        if (changeSet.get("aesKey") != null) {
            group.setEncryptedAesKey((String) changeSet.get("aesKey"));
        }

        if (changeSet.get("wrappingKey") != null) {
            group.setEncryptedWrappingKey((String) changeSet.get("wrappingKey"));
        }

        if (changeSet.get("keys") != null) {
            group.setEncryptedKeys((Map<String, String>) changeSet.get("keys"));
        }
        this.keyStore.save();
    }


    @Override
    public void deleteGroup(String groupId, CancellationToken cancelToken) throws CancelledException, ApiException {
        KeyServerGroup group = null;
        for (KeyServerGroup entry : this.keyStore.getGroups()) {
            if (entry.getId().equals(groupId)) {
                group = entry;
            }
        }

        if (group == null) {
            throw new RequestTimeoutException();
        }

        for (MembershipKey member : group.getMembers()) {
            keyStore.getGroupMemberships().remove(member);
        }

        for (MembershipKey member : group.getGroupMemberShips()) {
            keyStore.getGroupMemberships().remove(member);
        }
        this.keyStore.getGroups().remove(group);
        this.keyStore.save();
        Logger.getCore().info("local-key-server delete-group | deleted group " + groupId);
    }

    private String deriveKey(final String password, final String kdfSalt, int kdfIterations, CancellationToken token) throws UnsupportedEncodingException, CancelledException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] passwordBytes = password.getBytes("UTF-8");
        byte[] kdfSaltBytes = kdfSalt.getBytes("UTF-8");
        token.throwIfCancelled();
        byte[] signature = new Pbkdf2("HmacSHA512", passwordBytes, kdfSaltBytes, kdfIterations).getBytes(48);
        token.throwIfCancelled();
        return Base64.encodeToString(signature, Base64.NO_WRAP);
    }

    public static final String KEY_FILE_NAME = "keyfile";
    public static final String KEY_FILE_EXTENSION = ".bckey";
}
