/*
 * The CloudApi of an account on the account server: the calls go to server/ServerApi through the
 * OAuthSession that holds the tokens (same resources as 002's RemoteKeyServer). Failures are
 * mapped to the sign-in errors the pre-session screens know (protection.server.exceptions),
 * modelled on RemoteKeyServer.handleException: the server's "error" value picks the type, a 503
 * means maintenance, and a network failure means the server cannot be reached.
 */
package com.zenrodor.java.protection.api;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.core.server.model.Invitation;
import com.zenrodor.java.model.user.BaseObject;
import com.zenrodor.java.model.user.CloudData;
import com.zenrodor.java.model.user.CloudFile;
import com.zenrodor.java.model.user.CloudItem;
import com.zenrodor.java.model.user.Organization;
import com.zenrodor.java.model.user.User;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.protection.keyserver.error.InvalidGrantException;
import com.zenrodor.java.protection.keyserver.error.LogoutException;
import com.zenrodor.java.protection.server.exceptions.AccountDisabledException;
import com.zenrodor.java.protection.server.exceptions.AccountExpiredException;
import com.zenrodor.java.protection.server.exceptions.AccountLockedException;
import com.zenrodor.java.protection.server.exceptions.AccountNotVerifiedException;
import com.zenrodor.java.protection.server.exceptions.ClientVersionInvalidException;
import com.zenrodor.java.protection.server.exceptions.DeviceUnlinkedException;
import com.zenrodor.java.protection.server.exceptions.EmailAlreadyRegisteredException;
import com.zenrodor.java.protection.server.exceptions.InvalidTokenException;
import com.zenrodor.java.protection.server.exceptions.LicenseVerificationException;
import com.zenrodor.java.protection.server.exceptions.MaintenanceException;
import com.zenrodor.java.protection.server.exceptions.ServerUnavailableException;
import com.zenrodor.java.protection.server.exceptions.UserLimitException;
import com.zenrodor.java.protection.server.exceptions.UserNotFoundException;
import com.zenrodor.java.server.OAuthSession;
import com.zenrodor.java.server.ServerApi;

import java.util.ArrayList;
import java.util.List;

public class OAuthCloudApi implements CloudApi {

    private final OAuthSession session;

    public OAuthCloudApi(OAuthSession session) {
        this.session = session;
    }

    private ServerApi api() {
        return this.session.getServerApi();
    }

    /**
     * The signed-in user; the cached reply is preferred while the server state is the one this
     * client last saw.
     */
    @Override
    public User getUser(CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            String state = api().getServerState(cancelToken);
            boolean unchanged = state != null && state.equals(api().getClientState());
            return api().getUser("me", unchanged, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    /**
     * The signed-in user when the server state changed since it was last read, otherwise null.
     */
    @Override
    public User getUserIfChanged(CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            if (!api().isStateChanged(cancelToken)) {
                return null;
            }
            return api().getUser("me", false, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public User createUser(User user, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return api().createUser(user, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public void updateUser(String userId, CloudData data, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            api().updateUser(userId, data, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public BaseObject getKeyHolder(String keyHolderId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return api().getKeyHolder(keyHolderId, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public CloudFile getGroup(String groupId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return api().getGroup(groupId, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public CloudFile createGroup(CloudFile group, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return api().createGroup(group, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public void updateGroup(String groupId, CloudData group, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            api().updateGroup(groupId, group, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public void deleteGroup(String groupId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            api().deleteGroup(groupId, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public CloudItem getGroupMembership(String groupMembershipId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return api().getGroupMembership(groupMembershipId, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public CloudItem createGroupMembership(CloudItem groupMembership, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            return api().createGroupMembership(groupMembership, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public void updateGroupMembership(String groupMembershipId, CloudData data, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            api().updateGroupMembership(groupMembershipId, data, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public void deleteGroupMembership(String groupMembershipId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            api().deleteGroupMembership(groupMembershipId, cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    /**
     * The organization, with each of its users read in full; a user that cannot be read is logged
     * and left out.
     */
    @Override
    public Organization getOrganization(String organizationId, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            Organization organization = api().getOrganization(organizationId, cancelToken);
            if (organization.getUsers() != null) {
                List<User> users = new ArrayList<>();
                for (User user : organization.getUsers()) {
                    try {
                        users.add(api().getUser(user.getId(), false, cancelToken));
                    } catch (CancelledException e) {
                        throw e;
                    } catch (Exception e) {
                        Logger.getCore().errorWithException("oauth-cloud-api list-organization-user " + user.getId(), e);
                    }
                }
                organization.setUsers(users);
            }
            return organization;
        } catch (Exception e) {
            throw map(e);
        }
    }

    /**
     * Invites the e-mail address given as id.
     */
    @Override
    public void createInvitation(String email, CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            api().createInvitation(new Invitation(email), cancelToken);
        } catch (Exception e) {
            throw map(e);
        }
    }

    /**
     * A licence is imported only into a local key file; the account server keeps the licence of
     * its accounts itself, so nothing passes here.
     */
    @Override
    public void unlockNode(String id, CancelToken cancelToken) throws ServerException, CancelledException {
        throw new LicenseVerificationException("licence import is not offered for server accounts");
    }

    /**
     * Revokes the tokens at the server.
     */
    public void logout(CancelToken cancelToken) throws ServerException, CancelledException {
        try {
            this.session.revokeToken(cancelToken);
        } catch (CancelledException e) {
            throw e;
        } catch (Exception e) {
            Logger.getCore().errorWithException("oauth-cloud-api logout", e);
            LogoutException failure = new LogoutException();
            failure.initCause(e);
            throw failure;
        }
    }

    /**
     * The server's error value decides the sign-in error; see the header.
     */
    static ServerException map(Exception exception) throws CancelledException {
        if (exception instanceof CancelledException) {
            throw (CancelledException) exception;
        }
        if (exception instanceof NetworkException) {
            return (ServerException) new ServerUnavailableException(exception.getMessage(), exception);
        }
        if (exception instanceof JsonException) {
            return new ServerException("invalid server reply", exception);
        }
        if (!(exception instanceof ServerException)) {
            return new ServerException(exception.getMessage(), exception);
        }

        ServerException e = (ServerException) exception;
        String error = e.getError();
        String description = e.getDescription() != null ? e.getDescription() : "";
        ServerException mapped;
        if ("invalid_grant".equals(error)) {
            mapped = description.contains("Invalid refresh token") ? new InvalidTokenException(description, e) : new InvalidGrantException(description, e);
        } else if ("too_many_devices".equals(error)) {
            mapped = new UserLimitException(description, e);
        } else if ("invalid_client".equals(error)) {
            mapped = description.contains("expiredClientId") ? new ClientVersionInvalidException(description, e) : new DeviceUnlinkedException(description, e);
        } else if ("unauthorized_client".equals(error)) {
            mapped = new DeviceUnlinkedException(description, e);
        } else if ("expired".equals(error)) {
            mapped = new AccountExpiredException(description, e);
        } else if ("locked".equals(error)) {
            mapped = new AccountLockedException(description, e);
        } else if ("disabled".equals(error)) {
            mapped = new AccountDisabledException(description, e);
        } else if ("not_verified".equals(error)) {
            mapped = new AccountNotVerifiedException(description, e);
        } else if ("username_unique".equals(error)) {
            mapped = new EmailAlreadyRegisteredException(description, e);
        } else if ("not_found".equals(error)) {
            mapped = new UserNotFoundException(description, e);
        } else if ("server_not_available".equals(error)) {
            mapped = new ServerUnavailableException(description, e);
        } else if (e.getStatusCode() == HttpStatus.ServiceUnavailable) {
            mapped = new MaintenanceException(description, e);
        } else {
            return e;
        }
        return mapped;
    }
}
