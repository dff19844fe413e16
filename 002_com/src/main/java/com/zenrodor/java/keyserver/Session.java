/*
 * Declares the key server operations shared by the local and remote key servers: account and
 * profile access, user updates, file key download, and group, membership, organization, invitation
 * and submission calls. Each call takes a CancellationToken and can fail with ApiException or
 * CancelledException. Calls that update an existing record take its id and a DictionaryBuilder of
 * attributes and return nothing. Create calls take the whole object and return one.
 */
package com.zenrodor.java.keyserver;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.c.e.keyserver.DictionaryBuilder;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.c.e.keyserver.KeyServerKeyHolder;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.c.e.keyserver.Organization;
import com.zenrodor.java.c.e.keyserver.User;

/**
 * DefaultSessionFactory calls initialize only for a local session or a first remote login. A
 * remote session resumed from a refresh token reaches the other calls without it.
 */
public interface Session {
    /**
     * Initializes the session for the given account.
     *
     * @param email              users email
     * @param password           users password
     * @param deviceName         string identifying the device
     * @param hardwareId         id of the device hardware
     * @param cancellationToken  token to cancel the operation
     * @throws ApiException the operation has failed
     */
    void initialize(String email, String password, String deviceName, String hardwareId, CancellationToken cancellationToken) throws ApiException, CancelledException;

    /**
     * fetchAccount and fetchProfile both return a User, by separate calls.
     */
    User fetchAccount(CancellationToken cancellationToken) throws ApiException, CancelledException;

    User fetchProfile(CancellationToken cancellationToken) throws ApiException, CancelledException;

    /**
     * Sends the whole User and returns the User that results, unlike updateUser, which sends only
     * the given attributes for an id.
     */
    User updateProfile(User value, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void updateUser(String userId, DictionaryBuilder attributes, CancellationToken cancellationToken) throws ApiException, CancelledException;

    /**
     * Looks the key holder up by the file's cloud path, not by an id.
     */
    KeyServerKeyHolder downloadFile(String cloudPath, CancellationToken cancellationToken) throws ApiException, CancelledException;

    KeyServerGroup getGroup(String groupId, CancellationToken cancellationToken) throws ApiException, CancelledException;

    KeyServerGroup createGroup(KeyServerGroup group, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void updateGroup(String groupId, DictionaryBuilder attributes, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void deleteGroup(String groupId, CancellationToken cancellationToken) throws ApiException, CancelledException;

    MembershipKey getGroupMembership(String groupMembershipId, CancellationToken cancellationToken) throws ApiException, CancelledException;

    /**
     * Takes a full MembershipKey and returns the created one, matching createGroup.
     */
    MembershipKey createGroupMembership(MembershipKey groupMembership, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void updateGroupMembership(String groupMembershipId, DictionaryBuilder attributes, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void deleteGroupMembership(String groupMembershipId, CancellationToken cancellationToken) throws ApiException, CancelledException;

    Organization getOrganization(String organizationId, CancellationToken cancellationToken) throws ApiException, CancelledException;

    /**
     * Only an email address is needed to send an invitation.
     */
    void createInvitation(String email, CancellationToken cancellationToken) throws ApiException, CancelledException;

    /**
     * Sends the data as an opaque string.
     */
    void submit(String data, CancellationToken cancellationToken) throws ApiException, CancelledException;
}
