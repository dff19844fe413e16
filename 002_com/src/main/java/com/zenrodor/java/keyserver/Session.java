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

    User fetchAccount(CancellationToken cancellationToken) throws ApiException, CancelledException;

    User fetchProfile(CancellationToken cancellationToken) throws ApiException, CancelledException;

    User updateProfile(User value, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void updateUser(String cloudPath, DictionaryBuilder content, CancellationToken cancellationToken) throws ApiException, CancelledException;

    KeyServerKeyHolder downloadFile(String cloudPath, CancellationToken cancellationToken) throws ApiException, CancelledException;

    KeyServerGroup getGroup(String path, CancellationToken cancellationToken) throws ApiException, CancelledException;

    KeyServerGroup createGroup(KeyServerGroup content, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void updateGroup(String path, DictionaryBuilder content, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void deleteGroup(String cloudPath, CancellationToken cancellationToken) throws ApiException, CancelledException;

    MembershipKey getGroupMembership(String data, CancellationToken cancellationToken) throws ApiException, CancelledException;

    MembershipKey createGroupMembership(MembershipKey content, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void updateGroupMembership(String data, DictionaryBuilder content, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void deleteGroupMembership(String data, CancellationToken cancellationToken) throws ApiException, CancelledException;

    Organization getOrganization(String data, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void createInvitation(String content, CancellationToken cancellationToken) throws ApiException, CancelledException;

    void submit(String data, CancellationToken cancellationToken) throws ApiException, CancelledException;
}
