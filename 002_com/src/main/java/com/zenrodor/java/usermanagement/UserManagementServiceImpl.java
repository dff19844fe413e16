/*
 * Implements the user-management contract on top of a key-server Session and a CryptoProvider,
 * keeping one cached current User that most methods read or mutate. Instances come only from the
 * static create factory, which loads the account and stores it before returning, so methods that
 * dereference currentUser rely on create having finished. Profile edits send a DictionaryBuilder
 * of changed fields through api.updateUser and update the cached user only after that call
 * returns; changePassword instead re-encrypts keys locally first and restores them if anything
 * fails. Group creation makes a fresh symmetric group key, wraps it for each member into
 * MembershipKey records, uploads the group, then links the returned memberships back to the local
 * identities.
 */
package com.zenrodor.java.usermanagement;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.keyserver.RemoteKeyServer;
import com.zenrodor.java.keyserver.Session;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.c.e.errors.BadGatewayException;
import com.zenrodor.java.c.e.errors.PayloadTooLargeException;
import com.zenrodor.java.c.e.keyserver.DictionaryBuilder;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.c.e.keyserver.KeyServerKeyHolder;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.c.e.keyserver.KeyServerUser;
import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.core.usermanagement.exception.GroupAccessException;
import com.zenrodor.java.core.usermanagement.exception.GroupHashException;
import com.zenrodor.java.core.usermanagement.exception.GroupSizeException;
import com.zenrodor.java.keyserver.membership.AbstractMembershipGroup;
import com.zenrodor.java.keyserver.membership.GroupMembership;
import com.zenrodor.java.keyserver.membership.HashGroup;
import com.zenrodor.java.keyserver.membership.Identity;
import com.zenrodor.java.keyserver.membership.MemberGroup;
import com.zenrodor.java.keyserver.membership.MemberType;
import com.zenrodor.java.keyserver.membership.OrganizationImpl;
import com.zenrodor.java.c.e.keyserver.Organization;
import com.zenrodor.java.keyserver.membership.Principal;
import com.zenrodor.java.keyserver.membership.RegularGroup;
import com.zenrodor.java.keyserver.membership.RemoteUser;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.core.usermanagement.migration.MigrationStep;
import com.zenrodor.java.core.usermanagement.migration.AnalyticsKeyMigration;
import com.zenrodor.java.core.usermanagement.migration.WrappingKeyMigration;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.KeyAttribute;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.util.ByteUtils;
import com.zenrodor.java.crypto.util.CryptoFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManagementServiceImpl implements UserManagementService {

    /**
     * Set once by create and never reassigned afterwards; updateKeys, changePassword and the
     * profile setters mutate this same object in place.
     */
    private User currentUser;
    /**
     * Session used for every remote call; migrate also hands it to each migration step.
     */
    private Session api;
    private CryptoProvider cryptoProvider;

    /**
     * Private, so callers cannot get an instance whose currentUser is still null; they must go
     * through create.
     */
    private UserManagementServiceImpl(Session api, CryptoProvider cryptoProvider) {
        this.api = api;
        this.cryptoProvider = cryptoProvider;
    }

    /**
     * Builds the service, loads the account, and stores it as the current user before returning
     * the service.
     */
    public static UserManagementService create(Session api, CryptoProvider cryptoProvider, String email, String password, String deviceIdentifier, String deviceName, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        UserManagementServiceImpl userManagementService = new UserManagementServiceImpl(api, cryptoProvider);

        User currentUser;
        try {
            // If this load throws BadGatewayException, the retry path below runs only when a
            // password was given and the session is a RemoteKeyServer. It initializes the session
            // with the password hashed against the email, then loads once more. In every other
            // case the exception is rethrown.
            currentUser = userManagementService.loadCurrentUser(cancellationToken);
        } catch (BadGatewayException e) {
            if (password != null && api instanceof RemoteKeyServer) {
                api.initialize(email, cryptoProvider.hashPassword(password, email), deviceIdentifier, deviceName, cancellationToken);
                currentUser = userManagementService.loadCurrentUser(cancellationToken);
            } else {
                throw e;
            }
        }

        // Checked after loading, so a token cancelled during a successful load still yields
        // CancelledException and no service.
        cancellationToken.throwIfCancelled();

        // The user is stored only after the cancellation check passes.
        userManagementService.setCurrentUser(currentUser);

        return userManagementService;
    }

    @Override
    public User getCurrentUser() {
        return currentUser;
    }

    private void setCurrentUser(User user) {
        currentUser = user;
    }

    @Override
    public Session getApi() {
        return api;
    }

    @Override
    public User loadCurrentUser(CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        // Fetches the account and checks cancellation before building the model. The returned
        // RemoteUser is not stored here; only create caches it.
        KeyServerUser user = api.fetchAccount(cancellationToken);
        cancellationToken.throwIfCancelled();
        RemoteUser remoteUser = newRemoteUser(user);
        remoteUser.loadFrom(user);
        return remoteUser;
    }

    @Override
    public boolean loadPendingUser() throws PayloadTooLargeException {
        // A fresh token that nothing else holds, so this load cannot be cancelled from outside.
        CancellationToken cancellationToken = new CancellationToken();

        try {
            KeyServerUser pending = api.fetchProfile(cancellationToken);
            // A null profile means nothing is pending, so the method returns false and currentUser
            // is left untouched.
            if (pending == null) {
                return false;
            }

            RemoteUser user = newRemoteUser(pending);
            user.loadFrom(pending);

            // The pending data is merged into the existing cached object. currentUser is not
            // reassigned, so references other code holds stay valid.
            currentUser.updateFrom(user, cancellationToken);
            return true;
        } catch (PayloadTooLargeException e) {
            throw e;
        } catch (ApiException | CryptoException2 | CancelledException e) {
            return false;
        }
    }

    @Override
    public void updateKeys(KeyHolder keyHolder, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        // The cached user takes the new keys before the upload. setKeysDirty(false) runs only once
        // updateUser returns without throwing.
        currentUser.setKeyPair(keyHolder.getPublicKey());
        currentUser.setEncryptedKeyData(keyHolder.getSymmetricKey());
        currentUser.setEncryptedKey(keyHolder.getEncryptedPrivateKey());
        currentUser.setAesEncryptedKeyData(keyHolder.getSecondarySymmetricKey());
        currentUser.setKeySettings(keyHolder.getKeyMap());

        // Values are read back from currentUser after the setters run, so the request matches the
        // cached state exactly.
        DictionaryBuilder builder = DictionaryBuilder.create()
            .add("publicKey", currentUser.getKeyPair().asString())
            .add("aesKey", currentUser.getEncryptedKeyData().getValue())
            .add("privateKey", currentUser.getEncryptedKey().getValue());
        
        // The wrapping key is optional. The field is left out of the request when the holder has
        // no secondary symmetric key.
        if (currentUser.getAesEncryptedKeyData() != null) {
            builder.add("wrappingKey", currentUser.getAesEncryptedKeyData().getValue());
        }

        builder.add("keys", currentUser.getKeySettings().toDictionary());

        api.updateUser(currentUser.getId(), builder, cancellationToken);

        currentUser.setKeysDirty(false);
    }

    @Override
    public void changePassword(String password, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        // Snapshots taken before any change let the catch block restore the cached user. It keeps
        // the references to the private, organization and wrapping keys and, before re-encryption,
        // the string values of the private and wrapping keys.
        EncryptedPrivateKey previousPrivateKey = currentUser.getEncryptedKey();
        EncryptedSymmetricKey previousOrganizationKey = currentUser.getOrganizationKey();
        EncryptedSymmetricKey previousWrappingKey = currentUser.getAesEncryptedKeyData();
        // the keys are re-encrypted in place, so their values are kept as well
        String previousPrivateKeyValue = previousPrivateKey != null ? previousPrivateKey.getValue() : null;
        String previousWrappingKeyValue = previousWrappingKey != null ? previousWrappingKey.getValue() : null;

        try {
            // Re-encryption comes first, so the request below carries the newly encrypted private
            // key.
            currentUser.reencryptPrivateKey(password, cancellationToken);

            // Hashed against the current email, the same second input create and changeEmail pass
            // to hashPassword.
            String hash = cryptoProvider.hashPassword(password, currentUser.getEmail());
            DictionaryBuilder builder = DictionaryBuilder.create()
                .add("password", hash)
                .add("privateKey", currentUser.getEncryptedKey().getValue());

            // The organization key is sent only when the user has one.
            if (currentUser.getOrganizationKey() != null) {
                builder.add("organizationKey", currentUser.getOrganizationKey().getValue());
            }

            // the wrapping key is re-encrypted under the new password as well
            if (currentUser.getAesEncryptedKeyData() != null) {
                builder.add("wrappingKey", currentUser.getAesEncryptedKeyData().getValue());
            }

            api.updateUser(currentUser.getId(), builder, cancellationToken);
            // Cleared only after the server accepted the update. On any failure the flag keeps its
            // previous value.
            currentUser.setPasswordDirty(false);
        } catch (Exception e) {
            // Runs on any exception, including one thrown by updateUser after the keys were
            // already re-encrypted locally. The private and organization key references are put
            // back, and the captured strings are written back into the key objects.
            currentUser.setEncryptedKey(previousPrivateKey);
            currentUser.setOrganizationKey(previousOrganizationKey);
            if (previousPrivateKey != null) {
                previousPrivateKey.setValue(previousPrivateKeyValue);
            }
            if (previousWrappingKey != null) {
                previousWrappingKey.setValue(previousWrappingKeyValue);
            }

            // The three declared checked types are rethrown unchanged. Anything else, including
            // runtime exceptions, surfaces as a bare IllegalStateException.
            if (e instanceof CryptoException2) {
                throw (CryptoException2)e;
            } else if (e instanceof ApiException) {
                throw (ApiException)e;
            } else if (e instanceof CancelledException) {
                throw (CancelledException)e;
            } else {
                throw new IllegalStateException();
            }
        }
    }

    @Override
    public void changeFirstname(String firstname, CancellationToken cancellationToken) throws ApiException, CancelledException {
        // Server first, cache second, so a failed or cancelled update leaves the cached first name
        // as it was.
        DictionaryBuilder builder = DictionaryBuilder.create().add("firstname", firstname);
        api.updateUser(currentUser.getId(), builder, cancellationToken);
        currentUser.setFirstname(firstname);
    }

    @Override
    public void changeLastname(String lastname, CancellationToken cancellationToken) throws ApiException, CancelledException {
        // Same server-then-cache order as changeFirstname.
        DictionaryBuilder builder = DictionaryBuilder.create().add("lastname", lastname);
        api.updateUser(currentUser.getId(), builder, cancellationToken);
        currentUser.setLastname(lastname);
    }

    @Override
    public void changeEmail(String email, String password, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, ApiException, CancelledException {
        // The password is checked against the cached user before any request. A mismatch throws
        // CryptoAbortException and nothing is sent.
        if (!currentUser.verifyPassword(password, cancellationToken)) {
            throw new CryptoAbortException();
        }

        // The password hash takes the email as its second input, so it is recomputed for the new
        // address and sent together with the new username. The password itself stays the same.
        String hash = cryptoProvider.hashPassword(password, email);
        DictionaryBuilder builder = DictionaryBuilder.create().add("username", email).add("password", hash);

        api.updateUser(currentUser.getId(), builder, cancellationToken);
        currentUser.setEmail(email);
    }

    @Override
    public void changeCountry(String country, CancellationToken cancellationToken) throws ApiException, CancelledException {
        // Same server-then-cache order as the other profile setters.
        DictionaryBuilder builder = DictionaryBuilder.create().add("country", country);
        api.updateUser(currentUser.getId(), builder, cancellationToken);
        currentUser.setCountry(country);
    }

    @Override
    public Identity findMember(String id, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        // Identities the current user already knows are answered locally, without a network call.
        Identity identity = currentUser.getPrincipalById(id);
        if (identity != null) {
            return identity;
        }

        // Downloaded identities are only returned, not added to the current user.
        KeyServerKeyHolder downloadedIdentity = api.downloadFile(id, cancellationToken);

        // A KeyServerUser becomes a RemoteUser. Any other result is cast to KeyServerGroup, and
        // isRegular decides between a regular and a hashed group.
        if (downloadedIdentity instanceof KeyServerUser) {
            return newRemoteUser((KeyServerUser)downloadedIdentity);
        } else if (((KeyServerGroup)downloadedIdentity).isRegular()) {
            return newGroup((KeyServerGroup)downloadedIdentity, true);
        } else {
            return newGroup((KeyServerGroup)downloadedIdentity, false);
        }
    }

    @Override
    public MemberGroup loadGroup(String id, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        // Always fetched from the server; isRegular picks RegularGroup or HashGroup, as in
        // findMember.
        KeyServerGroup group = api.getGroup(id, cancellationToken);
        if (group.isRegular()) {
            return newGroup(group, true);
        } else {
            return newGroup(group, false);
        }
    }

    @Override
    public MemberGroup createGroupForUser(String name, CancellationToken cancellationToken) throws GroupHashException, CryptoException2, ApiException, CancelledException {
        // The name is trimmed, so a null name throws NullPointerException. The only initial member
        // is the current user, and the group is created unhashed, so it carries a name and an
        // owner.
        name = name.trim();
        List<Identity> members = new ArrayList<>();
        members.add(currentUser);
        return createGroup(name, false, members, cancellationToken);
    }

    @Override
    public MemberGroup getOrCreateGroup(List<Identity> members, CancellationToken cancellationToken) throws GroupHashException, CryptoException2, ApiException, CancelledException {
        // The hash depends only on member ids, not their order. For example, members [b, a] and
        // [a, b] give the same hash, so the existing group is returned instead of a duplicate.
        String hash = calculateGroupHash(members);
        MemberGroup existingGroup = currentUser.getGroupByHash(hash);

        if (existingGroup != null) {
            return existingGroup;
        }

        // A new hashed group has no name, and every member gets the MEMBER type.
        return createGroup(null, true, members, cancellationToken);
    }

    @Override
    public MemberGroup getOrCreateGroupById(List<String> ids, CancellationToken cancellationToken) throws CryptoException2, GroupHashException, ApiException, CancelledException {
        // The hash helper sorts the caller's list in place, so afterwards ids is in ascending
        // order and members are resolved in that order.
        String hash = calculateAdhocGroupHash(ids);
        MemberGroup existingGroup = currentUser.getGroupByHash(hash);

        if (existingGroup != null) {
            return existingGroup;
        }

        List<Identity> members = new ArrayList<>();

        for (String id : ids) {
            // Each unknown id costs one download through findMember. A failure part-way through
            // stops the loop before anything is created.
            members.add(findMember(id, cancellationToken));
        }

        return createGroup(null, true, members, cancellationToken);
    }

    @Override
    public void renameGroup(MemberGroup group, String name, CancellationToken cancellationToken) throws JsonException, ApiException, CancelledException {
        // Only a RegularGroup is renamed. For any other group the method returns without a request
        // or an error.
        name = name.trim();
        if (group instanceof RegularGroup) {
            DictionaryBuilder builder = DictionaryBuilder.create().add("name", name);
            // The local name changes only after the server accepted the update.
            api.updateGroup(group.getId(), builder, cancellationToken);
            ((RegularGroup)group).setName(name);
        }
    }

    @Override
    public void removeGroup(MemberGroup group, CancellationToken cancellationToken) throws ApiException, CancelledException {
        // The membership is dropped from the current user only after the server deletion succeeds.
        api.deleteGroup(group.getId(), cancellationToken);
        currentUser.removeMembershipOf(group);
    }

    @Override
    public void changeMemberRole(String id, MemberType memberType, CancellationToken cancellationToken) throws ApiException, CancelledException {
        // The id goes straight to updateGroupMembership. No local group or membership object is
        // updated here.
        DictionaryBuilder builder = DictionaryBuilder.create().add("type", memberType.toString());
        api.updateGroupMembership(id, builder, cancellationToken);
    }

    @Override
    public void addMembers(List<String> ids, MemberGroup group, CancellationToken cancellationToken) throws GroupSizeException, CryptoException2, ApiException, CancelledException {
        // All ids are resolved and checked before any membership is created, so a rejected
        // key-holder user stops the method with nothing added.
        List<Identity> members = new ArrayList<>();

        for (String id : ids) {
            Identity member = findMember(id, cancellationToken);

            if (member instanceof User && ((User)member).isKeyHolder()) {
                Logger.getCore().info("user-management-service add-member-emails | keyHolder is not allowed to join group: %s", member.getId());
                throw new GroupSizeException();
            }

            members.add(member);
        }

        // Passing isHashed false with a null selected id gives every added member the MEMBER type.
        // For example, "u1".equals(null) is false, so the OWNER branch is never taken.
        Map<Identity, MembershipKey> membershipKeyMap = createMembershipKeys(members, group.getId(), group.getKey(), false, null);

        // One request per member, in HashMap order, which is unspecified. If a later request
        // fails, the earlier memberships already exist on the server and in the local group.
        for (Map.Entry<Identity, MembershipKey> kvp : membershipKeyMap.entrySet()) {
            Logger.getCore().info("user-management-service add-member-emails | creating groupMembership: %s", kvp.getValue().toString());
            MembershipKey keyServerMembership = api.createGroupMembership(kvp.getValue(), cancellationToken);
            GroupMembership groupMembership = newGroupMembership(keyServerMembership);
            groupMembership.setKeyHolder(kvp.getKey());
            groupMembership.setGroup(group);
            // The new membership is given the group key before it joins the local group.
            groupMembership.updateKeyBytes(group.getKey());
            group.addMember(groupMembership);
        }
    }

    @Override
    public void removeMembers(List<Principal> members, MemberGroup group, CancellationToken cancellationToken) throws ApiException, CancelledException {
        // Memberships are removed one at a time, server first, then locally. A failure stops the
        // loop, and the members already processed stay removed.
        for (Principal member : members) {
            GroupMembership groupMembership = group.getMemberByKeyHolderId(member.getId());
            api.deleteGroupMembership(groupMembership.getId(), cancellationToken);
            group.removeMember(groupMembership);
        }
    }

    @Override
    public void leaveGroup(MemberGroup group, CancellationToken cancellationToken) throws GroupAccessException, ApiException, CancelledException {
        // Only the last owner is blocked: a non-owner, or an owner who shares ownership, may
        // leave.
        if (group.hasOwner(currentUser) && !group.hasOtherOwner(currentUser)) {
            throw new GroupAccessException();
        }

        List<Principal> members = new ArrayList<>();
        members.add(currentUser);
        removeMembers(members, group, cancellationToken);
        // After the group-side removal, the group is also dropped from the current user's own
        // memberships.
        currentUser.removeMembershipOf(group);
    }

    @Override
    public void createOrganization(String subdomain, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, ApiException, CancelledException {
        // The organization is fetched by the current user's organization id. It is linked to the
        // user only after initialize succeeds.
        Organization organization = api.getOrganization(currentUser.getOrganization().getId(), cancellationToken);
        OrganizationImpl current = newOrganization(organization);
        current.initialize(subdomain, cancellationToken);
        currentUser.setLinkedOrganization(current);
    }

    @Override
    public void clearCaches() {
        // Only the linked organization is cleared. The current user and its groups stay cached.
        currentUser.clearLinkedOrganization();
    }

    @Override
    public void migrate(SymmetricKey wrappingKey, CancellationToken cancellationToken) throws Exception {
        // Steps run in this fixed order, so the analytics-key step sees any state left by the
        // wrapping-key step.
        List<MigrationStep> migrationSteps = new ArrayList<>();
        migrationSteps.add(new WrappingKeyMigration());
        migrationSteps.add(new AnalyticsKeyMigration());

        for (MigrationStep step : migrationSteps) {
            // A step is skipped when it reports that it does not apply to the current user.
            if (!step.isApplicable(currentUser)) {
                continue;
            }

            try {
                step.apply(currentUser, api, wrappingKey, cancellationToken);
            } catch (Exception e) {
                // Every failure is logged with the step's class name. Optional steps are then
                // skipped past, while a required step rethrows and stops all later steps.
                Logger.getCore().errorWithThrowable("user-management-service migrate | migration failed: %s", e, step.getClass().getName());
                if (!step.isOptional()) {
                    throw e;
                }
            }
        }
    }

    /**
     * Copies the ids into a new list before delegating, so the caller's member list is not
     * reordered by the in-place sort.
     */
    public static String calculateGroupHash(List<Identity> members) throws GroupHashException {
        List<String> ids = new ArrayList<>();
        for (Identity member : members) {
            ids.add(member.getId());
        }

        return calculateAdhocGroupHash(ids);
    }

    /**
     * Sorts the given list in place, joins the ids with no separator, hashes the UTF-8 bytes with
     * ByteUtils.hash, and Base64-encodes the result without line breaks. For example, ["b2", "a1"]
     * becomes "a1b2" before hashing. Duplicates are kept, so ["a", "a"] gives "aa". Any failure
     * becomes GroupHashException, including an unmodifiable list that rejects sorting and the
     * checked UnsupportedEncodingException that getBytes declares.
     */
    public static String calculateAdhocGroupHash(List<String> ids) throws GroupHashException {
        try {
            // sort the IDs so that the hash does not depend on their order
            Collections.sort(ids);

            // concatenate group member IDs to one string
            String sortedMemberIds = "";
            for (String id : ids) {
                sortedMemberIds += id;
            }

            byte[] hash = ByteUtils.hash(sortedMemberIds.getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.getCore().errorWithThrowable("user-management-service calculate-adhoc-group-hash", e);
            throw new GroupHashException();
        }
    }

    /**
     * Builds a group in three steps: a local key set, then a server upload, then linking the
     * returned memberships to local identities. Unhashed groups carry the name and get one owner;
     * hashed groups carry the member-set hash and no owner.
     */
    private MemberGroup createGroup(String name, boolean isHashed, List<Identity> members, CancellationToken cancellationToken) throws GroupHashException, CryptoException2, ApiException, CancelledException {
        String hash = isHashed ? calculateGroupHash(members) : null;
        // The selected principal is the member whose membership receives the decrypted group key
        // at the end. It is also the one made OWNER in an unhashed group.
        Principal currentGroupMember = selectGroupMember(members);
        Logger.getCore().info("user-management-service create-group | currentGroupMember %s", currentGroupMember.getId());

        // Every new group gets its own freshly generated key and key holder.
        SymmetricKey groupKey = cryptoProvider.createSymmetricKey();
        KeyHolder keyHolder = cryptoProvider.createKeyHolder(groupKey, cancellationToken);

        KeyServerGroup uploadGroup = newUploadGroup(name, hash, keyHolder);
        // The group id is passed as null because the group does not exist on the server until
        // createGroup returns.
        uploadGroup.setMembers(new ArrayList<>(createMembershipKeys(members, null, groupKey, isHashed, currentGroupMember.getId()).values()));

        KeyServerGroup group = api.createGroup(uploadGroup, cancellationToken);
        // A hashed group becomes a HashGroup and a named one a RegularGroup, matching how
        // loadGroup decides from isRegular.
        MemberGroup memberGroup = newGroup(group, !isHashed);

        GroupMembership currentUserMembership = null;
        for (GroupMembership membership : memberGroup.getMembers()) {
            // The embedded key holder's id is preferred, and the plain key-holder id is used only
            // when no key holder object is attached.
            String keyHolderId = membership.getKeyHolder() != null ? membership.getKeyHolder().getId() : membership.getKeyHolderId();

            Identity member = null;
            for (Identity currentMember : members) {
                if (currentMember.getId().equals(keyHolderId)) {
                    member = currentMember;
                    break;
                }
            }

            if (member == null) {
                // Every membership the server returns must match a requested member. A missing
                // match is treated as an internal error, not an API error.
                throw new AssertionError("Member not found for group membership " + membership.getId());
            }

            membership.setKeyHolder(member);

            if (member.getId().equals(currentGroupMember.getId())) {
                currentUserMembership = membership;
            }
        }

        // The selected member must be among the returned memberships, or there is no membership to
        // receive the group key below.
        if (currentUserMembership == null) {
            throw new AssertionError("Group membership of the current user not found");
        }

        // The group is initialized with its key before the selected member's membership is given
        // the key bytes and added to that member.
        memberGroup.initialize(groupKey, keyHolder);
        currentUserMembership.updateKeyBytes(groupKey);
        currentGroupMember.addMembership(currentUserMembership);
        return memberGroup;
    }

    // picks the member known to the current user; prefers the current user itself if several match
    private Principal selectGroupMember(List<Identity> members) {
        // Only ids that currentUser.getPrincipalById resolves to an AbstractMembershipGroup count.
        // If none match, get(0) below throws IndexOutOfBoundsException.
        List<String> ids = new ArrayList<>();
        for (Identity member : members) {
            ids.add(member.getId());
        }

        List<Principal> matchingUsers = new ArrayList<>();
        for (String id : ids) {
            Identity matchingUser = currentUser.getPrincipalById(id);
            if (matchingUser != null && matchingUser instanceof AbstractMembershipGroup) {
                matchingUsers.add((Principal)matchingUser);
            }
        }

        if (matchingUsers.size() == 1) {
            return matchingUsers.get(0);
        }

        // Several matches and none is the current user: the first match in member order wins.
        for (Principal principal : matchingUsers) {
            if (principal.getId().equals(currentUser.getId())) {
                // Returns the cached currentUser object itself, not the matched principal.
                return currentUser;
            }
        }

        return matchingUsers.get(0);
    }

    /**
     * Produces one MembershipKey per member, keyed by Identity. Two members that are equal as map
     * keys collapse into a single entry.
     */
    private Map<Identity, MembershipKey> createMembershipKeys(List<Identity> members, String id, SymmetricKey groupKey, boolean isHashed, String selectedUserId) throws CryptoException2 {
        Map<Identity, MembershipKey> ret = new HashMap<>();
        for (Identity member : members) {

            String type;
            // OWNER goes only to the selected id, and only in an unhashed group. For example, with
            // isHashed false and selected "u1", member "u1" becomes OWNER and "u2" becomes MEMBER.
            if (isHashed || !member.getId().equals(selectedUserId)) {
                type = MemberType.MEMBER.toString();
            } else {
                type = MemberType.OWNER.toString();
            }

            // The group key is encrypted with each member's own public key pair.
            EncryptedSymmetricKey encryptedKey = cryptoProvider.encryptSymmetricKey(member.getKeyPair(), groupKey);
            EncryptedSymmetricKey encryptedSymmetricKey = member.getKeySettings().get(KeyAttribute.GROUP_MEMBERSHIP);

            EncryptedSymmetricKey aesEncryptedKeyData = null;
            // A second copy is produced only when the feature flag is on and the member has a
            // GROUP_MEMBERSHIP key with key bytes. Otherwise that field is sent as null.
            if (CryptoFeatures.GROUP_MEMBERSHIP_ENABLED && encryptedSymmetricKey != null && encryptedSymmetricKey.hasKeyBytes()) {
                aesEncryptedKeyData = cryptoProvider.reencryptSymmetricKey(encryptedSymmetricKey, encryptedKey);
            }

            // A group member fills groupId and a user fills keyHolderId, so at most one of the two
            // is set.
            String groupId = member instanceof MemberGroup ? member.getId() : null;
            String keyHolderId = member instanceof User ? member.getId() : null;
            MembershipKey membershipKey = new MembershipKey(id, groupId, keyHolderId, encryptedKey.getValue(), aesEncryptedKeyData != null ? aesEncryptedKeyData.getValue() : null, type);
            ret.put(member, membershipKey);
        }

        return ret;
    }

    // The key-server model objects report a key that cannot be read as error2.CryptoException
    // (and a key holder that cannot be serialized as JsonException); this service reports both as
    // CryptoException2.

    private RemoteUser newRemoteUser(KeyServerUser user) throws CryptoException2 {
        try {
            return new RemoteUser(user, cryptoProvider);
        } catch (com.zenrodor.java.error2.CryptoException e) {
            // Only the message is carried over. The original exception is not attached as the
            // cause.
            throw new CryptoException2(e.getMessage());
        }
    }

    private MemberGroup newGroup(KeyServerGroup group, boolean regular) throws CryptoException2 {
        try {
            // Callers pass isRegular() or !isHashed to choose the class.
            return regular ? new RegularGroup(group, cryptoProvider) : new HashGroup(group, cryptoProvider);
        } catch (com.zenrodor.java.error2.CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    private GroupMembership newGroupMembership(MembershipKey membership) throws CryptoException2 {
        try {
            return new GroupMembership(membership, cryptoProvider);
        } catch (com.zenrodor.java.error2.CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    private OrganizationImpl newOrganization(Organization organization) throws CryptoException2 {
        try {
            return new OrganizationImpl(organization, cryptoProvider);
        } catch (com.zenrodor.java.error2.CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /**
     * Static because it uses no instance state, unlike the other factory wrappers.
     */
    private static KeyServerGroup newUploadGroup(String name, String hash, KeyHolder keyHolder) throws CryptoException2 {
        try {
            return new KeyServerGroup(name, hash, keyHolder);
        } catch (JsonException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

}
