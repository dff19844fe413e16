/*
 * The CloudApi of a local key file (no server): the 001 face of 002's keyserver.LocalKeyServer,
 * which keeps the account, its groups, memberships and organization in that file. Calls are
 * handed to it; the key-server models cross over through their dictionary form, as the key file
 * itself stores them, and its ApiException failures reach the caller as ServerException.
 */
package com.zenrodor.java.protection.api;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.e.errors.AccessDeniedException;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.c.e.errors.BadRequestException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.c.e.keyserver.DictionaryBuilder;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.c.e.keyserver.KeyServerKeyHolder;
import com.zenrodor.java.c.e.keyserver.KeyServerPolicy;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.keyserver.LocalKeyServer;
import com.zenrodor.java.keyserver.LocalKeyServer2;
import com.zenrodor.java.model.user.BaseObject;
import com.zenrodor.java.model.user.CloudData;
import com.zenrodor.java.model.user.CloudFile;
import com.zenrodor.java.model.user.CloudItem;
import com.zenrodor.java.model.user.Organization;
import com.zenrodor.java.model.user.User;
import com.zenrodor.java.protection.keyserver.error.AccountExistsException;
import com.zenrodor.java.protection.server.exceptions.LicenseVerificationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalCloudApi implements CloudApi {

    /**
     * The key file's own reading of its stored form (organization and membership key by id).
     */
    private static final LocalKeyServer2 KEY_FILE_FORMAT = new LocalKeyServer2(null);

    private final LocalKeyServer keyServer;

    /**
     * The 001 screens give the key file as a file URI (LocalFile.getUri: "file://" and the path);
     * the key file store opens plain paths.
     */
    private static final String FILE_PROTOCOL = "file://";

    public LocalCloudApi(String path) {
        this.keyServer = new LocalKeyServer(path != null && path.startsWith(FILE_PROTOCOL) ? path.substring(FILE_PROTOCOL.length()) : path);
    }

    /**
     * Reads the key file at the path.
     */
    public void load() throws ServerException {
        try {
            this.keyServer.load();
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    /**
     * Writes a new, empty key file at the path and reads it; an existing file is left as it is.
     */
    public void create() throws ServerException {
        try {
            this.keyServer.create();
            this.keyServer.load();
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public User getUser(CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            // a key file holds one account: sign in as it
            this.keyServer.initialize(this.keyServer.getDefaultEmail(), "", null, null, token(cancelToken));
            return toUser(this.keyServer.fetchAccount(token(cancelToken)));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public User getUserIfChanged(CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return toUser(this.keyServer.fetchProfile(token(cancelToken)));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    /**
     * Stores the account in the key file; a key file holds one account, so a second one ends in
     * AccountExistsException.
     */
    @Override
    public User createUser(User user, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            com.zenrodor.java.c.e.keyserver.User created = this.keyServer.updateProfile(new com.zenrodor.java.c.e.keyserver.User(user.getDictionaryRepresentation(true)), token(cancelToken));
            return toUser(created);
        } catch (AccessDeniedException e) {
            throw new AccountExistsException();
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public void updateUser(String userId, CloudData data, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            this.keyServer.updateUser(userId, toBuilder(data), token(cancelToken));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public BaseObject getKeyHolder(String keyHolderId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            KeyServerKeyHolder keyHolder = this.keyServer.downloadFile(keyHolderId, token(cancelToken));
            if (keyHolder instanceof KeyServerGroup) {
                return new CloudFile(stored(((KeyServerGroup) keyHolder).getDictionaryRepresentation(true)));
            }
            return toUser((com.zenrodor.java.c.e.keyserver.User) keyHolder);
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public CloudFile getGroup(String groupId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return new CloudFile(stored(this.keyServer.getGroup(groupId, token(cancelToken)).getDictionaryRepresentation(true)));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public CloudFile createGroup(CloudFile cloudFile, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            KeyServerGroup group = new KeyServerGroup(cloudFile.getDictionaryRepresentation(true));
            return new CloudFile(stored(this.keyServer.createGroup(group, token(cancelToken)).getDictionaryRepresentation(true)));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public void updateGroup(String groupId, CloudData group, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            this.keyServer.updateGroup(groupId, toBuilder(group), token(cancelToken));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public void deleteGroup(String groupId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            this.keyServer.deleteGroup(groupId, token(cancelToken));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public CloudItem getGroupMembership(String groupMembershipId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return new CloudItem(KEY_FILE_FORMAT.normalizeMembershipKey(stored(this.keyServer.getGroupMembership(groupMembershipId, token(cancelToken)).getDictionaryRepresentation(true))));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public CloudItem createGroupMembership(CloudItem groupMembership, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            MembershipKey membership = new MembershipKey(groupMembership.getDictionaryRepresentation(true));
            return new CloudItem(KEY_FILE_FORMAT.normalizeMembershipKey(stored(this.keyServer.createGroupMembership(membership, token(cancelToken)).getDictionaryRepresentation(true))));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public void updateGroupMembership(String groupMembershipId, CloudData data, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            this.keyServer.updateGroupMembership(groupMembershipId, toBuilder(data), token(cancelToken));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public void deleteGroupMembership(String groupMembershipId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            this.keyServer.deleteGroupMembership(groupMembershipId, token(cancelToken));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public Organization getOrganization(String organizationId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return new Organization(stored(this.keyServer.getOrganization(organizationId, token(cancelToken)).getDictionaryRepresentation(true)));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    @Override
    public void createInvitation(String email, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            this.keyServer.createInvitation(email, token(cancelToken));
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    /**
     * Hands the raw licence to the key file, which verifies it before storing it.
     */
    @Override
    public void unlockNode(String id, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            this.keyServer.submit(id, token(cancelToken));
        } catch (BadRequestException e) {
            throw new LicenseVerificationException("the licence does not verify", e);
        } catch (ApiException e) {
            throw toServerException(e);
        }
    }

    private static CancellationToken token(CancelToken cancelToken) throws CancelledException {
        cancelToken.throwIfCancelled();
        return new CancellationToken();
    }

    private static Map<String, Object> stored(Map<String, Object> dictionary) {
        return KEY_FILE_FORMAT.normalizeOrganization(dictionary);
    }

    /**
     * The 001 user of a key file's user (null stays null: fetchProfile has no newer user): its
     * dictionary form, with what the key file store sets on the user it hands out and that form
     * leaves out (the licence's account type and policies, the verification and expiry flags, the
     * referral code).
     */
    private static User toUser(com.zenrodor.java.c.e.keyserver.User user) {
        if (user == null) {
            return null;
        }
        Map<String, Object> dictionary = new HashMap<>(user.getDictionaryRepresentation(true));
        if (user.getAccountType() != null) {
            dictionary.put(User.ACCOUNT_TYPE_JSON_KEY, user.getAccountType());
        }
        List<Map<String, Object>> policies = new ArrayList<>();
        if (user.getPolicies() != null) {
            for (KeyServerPolicy policy : user.getPolicies()) {
                Map<String, Object> entry = new HashMap<>();
                entry.put(com.zenrodor.java.model.user.KeyServerPolicy.KEY_JSON_KEY, policy.getKey());
                entry.put(com.zenrodor.java.model.user.KeyServerPolicy.VALUE_JSON_KEY, policy.getValue());
                policies.add(entry);
            }
        }
        dictionary.put(User.POLICIES_JSON_KEY, policies);
        dictionary.put(User.VERIFIED_JSON_KEY, user.getVerified());
        dictionary.put(User.KEY_EXPIRED_JSON_KEY, user.getKeyExpired());
        dictionary.put(User.PASSWORD_EXPIRED_JSON_KEY, user.getPasswordExpired());
        if (user.getReferralCode() != null) {
            dictionary.put(User.REFERRAL_CODE_JSON_KEY, user.getReferralCode());
        }
        return new User(stored(dictionary));
    }

    private static DictionaryBuilder toBuilder(CloudData data) {
        DictionaryBuilder builder = DictionaryBuilder.create();
        builder.putAll(data);
        return builder;
    }

    private static ServerException toServerException(ApiException e) {
        if (e instanceof ServerException) {
            return (ServerException) e;
        }
        ServerException result = new ServerException(null, e.getClass().getSimpleName(), e.getMessage());
        result.initCause(e);
        return result;
    }
}
