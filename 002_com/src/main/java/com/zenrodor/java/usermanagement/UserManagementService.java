/*
 * Declares the operations on the logged-in user's model: reading and reloading the account,
 * uploading new keys, editing profile fields, resolving members by id, running migrations, and
 * managing groups, their memberships and the organization. Most operations take a
 * CancellationToken and declare CancelledException alongside ApiException, so callers must handle
 * both. loadPendingUser is the exception: it takes no token, declares only
 * PayloadTooLargeException, and reports every other outcome through its boolean result.
 */
package com.zenrodor.java.usermanagement;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.keyserver.Session;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.c.e.errors.PayloadTooLargeException;
import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.core.usermanagement.exception.GroupAccessException;
import com.zenrodor.java.core.usermanagement.exception.GroupHashException;
import com.zenrodor.java.core.usermanagement.exception.GroupSizeException;
import com.zenrodor.java.keyserver.membership.Identity;
import com.zenrodor.java.keyserver.membership.MemberGroup;
import com.zenrodor.java.keyserver.membership.MemberType;
import com.zenrodor.java.keyserver.membership.Principal;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.keys.SymmetricKey;

import java.util.List;

/**
 * Provides access to and management of the user model.
 */
public interface UserManagementService {

    /**
     * Returns the currently logged-in user model.
     *
     * @return User
     */
    User getCurrentUser();

    /**
     * Returns the session containing the underlying key server access implementation.
     *
     * @return Session;
     */
    Session getApi();

    /**
     * Fetches the account afresh and returns a user model built from it.
     */
    User loadCurrentUser(CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException;

    /**
     * True when a pending profile was found and applied to the current user. Because it takes no
     * token, a caller cannot cancel it.
     */
    boolean loadPendingUser() throws PayloadTooLargeException;

    /**
     * Replaces the current user's key material with that of the given holder and uploads it.
     */
    void updateKeys(KeyHolder keyHolder, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException;

    void changePassword(String password, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException;
    void changeFirstname(String value, CancellationToken cancellationToken) throws ApiException, CancelledException;
    void changeLastname(String value, CancellationToken cancellationToken) throws ApiException, CancelledException;
    /**
     * Takes the current password as well as the new address, because the password is checked
     * before anything is changed.
     */
    void changeEmail(String username, String password, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, ApiException, CancelledException;
    void changeCountry(String value, CancellationToken cancellationToken) throws ApiException, CancelledException;

    /**
     * Resolves an id to a user or group identity, whether or not the current user already knows
     * it.
     */
    Identity findMember(String id, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException;

    /**
     * Declares plain Exception, so callers must handle any checked failure a migration step
     * raises.
     */
    void migrate(SymmetricKey wrappingKey, CancellationToken cancellationToken) throws Exception;

    MemberGroup loadGroup(String id, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException;

    /**
     * Three ways to obtain a group: a named group started by the current user alone, or a group
     * keyed by its exact member set, given as identities or as ids. The two get-or-create variants
     * return an existing group with the same members before creating one.
     */
    MemberGroup createGroupForUser(String name, CancellationToken cancellationToken) throws GroupHashException, CryptoException2, ApiException, CancelledException;
    MemberGroup getOrCreateGroup(List<Identity> members, CancellationToken cancellationToken) throws GroupHashException, CryptoException2, ApiException, CancelledException;
    MemberGroup getOrCreateGroupById(List<String> ids, CancellationToken cancellationToken) throws GroupHashException, CryptoException2, ApiException, CancelledException;
    void renameGroup(MemberGroup group, String name, CancellationToken cancellationToken) throws JsonException, ApiException, CancelledException;
    void removeGroup(MemberGroup group, CancellationToken cancellationToken) throws ApiException, CancelledException;
    void addMembers(List<String> identifiers, MemberGroup group, CancellationToken cancellationToken) throws GroupSizeException, CryptoException2, ApiException, CancelledException;
    void removeMembers(List<Principal> members, MemberGroup group, CancellationToken cancellationToken) throws ApiException, CancelledException;
    /**
     * Fails with GroupAccessException when the current user may not leave, such as when they are
     * the group's only owner.
     */
    void leaveGroup(MemberGroup group, CancellationToken cancellationToken) throws GroupAccessException, ApiException, CancelledException;
    void changeMemberRole(String id, MemberType memberType, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void createOrganization(String subdomain, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, ApiException, CancelledException;

    /**
     * Clears state cached for the current user and makes no remote call.
     */
    void clearCaches();

}
