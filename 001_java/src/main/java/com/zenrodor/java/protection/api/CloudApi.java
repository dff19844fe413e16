/*
 * Key server operations (the user, groups, group memberships, the organization, invitations) that
 * CloudApiFactory serves either through an OAuth session or from a local key file. Every call
 * takes a CancelToken and can end in ServerException or CancelledException, so callers must
 * handle both. Most operations address their object by its id.
 */
package com.zenrodor.java.protection.api;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.model.user.BaseObject;
import com.zenrodor.java.model.user.CloudData;
import com.zenrodor.java.model.user.CloudFile;
import com.zenrodor.java.model.user.CloudItem;
import com.zenrodor.java.model.user.Organization;
import com.zenrodor.java.model.user.User;

public interface CloudApi {

    User getUser(CancelToken cancelToken) throws ServerException, CancelledException;

    User getUserIfChanged(CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Takes a User and returns a User, so callers must use the returned object rather than the
     * argument.
     */
    User createUser(User user, CancelToken cancelToken) throws ServerException, CancelledException;

    void updateUser(String userId, CloudData data, CancelToken cancelToken) throws ServerException, CancelledException;

    BaseObject getKeyHolder(String keyHolderId, CancelToken cancelToken) throws ServerException, CancelledException;

    CloudFile getGroup(String groupId, CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Takes an existing CloudFile and returns a CloudFile; the result, not the argument, reflects
     * the call.
     */
    CloudFile createGroup(CloudFile group, CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Sends the given attributes to the group with that id; nothing is returned.
     */
    void updateGroup(String groupId, CloudData group, CancelToken cancelToken) throws ServerException, CancelledException;

    void deleteGroup(String groupId, CancelToken cancelToken) throws ServerException, CancelledException;

    CloudItem getGroupMembership(String groupMembershipId, CancelToken cancelToken) throws ServerException, CancelledException;

    CloudItem createGroupMembership(CloudItem groupMembership, CancelToken cancelToken) throws ServerException, CancelledException;

    void updateGroupMembership(String groupMembershipId, CloudData data, CancelToken cancelToken) throws ServerException, CancelledException;

    void deleteGroupMembership(String groupMembershipId, CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Returns an Organization for the given path, not a list of items.
     */
    Organization getOrganization(String organizationId, CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Sends an invitation to the given e-mail address.
     */
    void createInvitation(String email, CancelToken cancelToken) throws ServerException, CancelledException;

    void unlockNode(String id, CancelToken cancelToken) throws ServerException, CancelledException;
}
