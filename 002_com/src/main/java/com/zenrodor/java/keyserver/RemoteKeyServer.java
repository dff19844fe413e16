/*
 * Runs key server session operations against a remote server by forwarding each one to the
 * AuthSession's login methods or its server client. Each catch hands the failure to
 * handleException, which logs it and throws a mapped exception, then throws a plain ApiException
 * for anything left unmapped. Account, profile and organization reads run under a shared lock.
 * Each successful group or membership write, and each user update, starts a background thread that
 * fetches the account again through that locked path. Several reads also catch the ServerException
 * raised for the OAuth "not_found" error and replace it with an exception of their own.
 */
package com.zenrodor.java.keyserver;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.c.e.cache.AuthSession;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.c.e.errors.AuthenticationException2;
import com.zenrodor.java.c.e.errors.BadGatewayException;
import com.zenrodor.java.c.e.errors.ConflictException;
import com.zenrodor.java.c.e.errors.DeviceLimitException;
import com.zenrodor.java.c.e.errors.ForbiddenException;
import com.zenrodor.java.c.e.errors.GoneException;
import com.zenrodor.java.c.e.errors.InvalidRequestException;
import com.zenrodor.java.core.keyserver.errors.KeyServerUnavailableException;
import com.zenrodor.java.c.e.errors.LockedResourceException;
import com.zenrodor.java.c.e.errors.MethodNotAllowedException;
import com.zenrodor.java.c.e.errors.NotFoundException;
import com.zenrodor.java.core.keyserver.errors.NotVerifiedException;
import com.zenrodor.java.c.e.errors.OAuthErrorException;
import com.zenrodor.java.c.e.errors.PayloadTooLargeException;
import com.zenrodor.java.c.e.errors.PreconditionFailedException;
import com.zenrodor.java.c.e.errors.ProxyException;
import com.zenrodor.java.c.e.errors.QuotaExceededException;
import com.zenrodor.java.c.e.errors.RateLimitException;
import com.zenrodor.java.c.e.errors.RequestTimeoutException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.c.e.errors.ServiceUnavailableException;
import com.zenrodor.java.c.e.errors.TooManyRequestsException;
import com.zenrodor.java.c.e.keyserver.DictionaryBuilder;
import com.zenrodor.java.c.e.keyserver.KeyServerEmail;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.c.e.keyserver.KeyServerKeyHolder;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.c.e.keyserver.Organization;
import com.zenrodor.java.c.e.keyserver.User;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.error2.AuthenticationException;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.network.exceptions.HttpServerException;
import com.zenrodor.java.network.exception.NetworkException;

import java.util.ArrayList;
import java.util.List;

public class RemoteKeyServer implements Session {

    // region Constructors

    private AuthSession delegate;
    /**
     * Serializes fetchAccount, fetchProfile and getOrganization against each other, including the
     * background fetch started by updateHttpCacheAsync; other methods don't take it.
     */
    private final Object lock;

    /**
     * Every operation goes through delegate, either calling its login methods or asking it for the
     * server client.
     */
    public RemoteKeyServer(AuthSession delegate) {

        this.delegate = delegate;
        this.lock = new Object();
    }

    // endregion

    // region Interface Implementations

    @Override
    public void initialize(String username, String password, String clientId, String clientSecret, CancellationToken cancellationToken) throws ApiException, CancelledException {

        try {

            delegate.loginWithPassword(username, password, clientId, clientSecret, cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            // handleException throws for each type it maps. This line is reached only when the
            // caught exception matched none of its checks, such as an unexpected runtime
            // exception.
            throw new ApiException();
        }
    }

    public void refresh(CancellationToken cancellationToken) throws ApiException, CancelledException {

        try {

            // Unlike initialize, passes no credentials here and logs in again through the
            // client-credentials call only.
            delegate.loginWithClientCredentials(cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }
    }

    public void logout(CancellationToken cancellationToken) throws ApiException, CancelledException {

        try {

            delegate.revokeToken(cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }
    }

    @Override
    public User updateProfile(User user, CancellationToken cancellationToken) throws CancelledException, ApiException {
        try {

            // The profile is sent through the client's createUser call and the server's returned
            // User is passed back; unlike the other writes, no background fetch is started.
            return delegate.getServerClient().createUser(user, cancellationToken);
        } catch (Exception e) {
            this.handleException(e);
            throw new ApiException();
        }
    }

    @Override
    public User fetchAccount(CancellationToken cancellationToken) throws CancelledException, ApiException {
        // Holding the lock across both client calls and getUser keeps the background fetch thread
        // from running between them.
        synchronized (lock) {

            String id;

            try {

                id = delegate.getServerClient().fetchClientState(cancellationToken);
            } catch (Exception e) {

                this.handleException(e);
                throw new ApiException();
            }

            String sessionAccountId = delegate.getServerClient().getClientState();

            // isSelf is true only when the client's stored state is non-null and equal to the id
            // just fetched; a null stored state makes it false.
            return this.getUser("me", sessionAccountId != null && sessionAccountId.equals(id), cancellationToken);
        }
    }

    /**
     * Fetches one user. A ServerException from handleException becomes QuotaExceededException,
     * other mapped exceptions propagate unchanged, and unmapped failures become ApiException.
     */
    private User getUser(String user, boolean isSelf, CancellationToken cancellationToken) throws CancelledException, ApiException {

        try {

            return delegate.getServerClient().getUser(user, isSelf, cancellationToken);
        } catch (Exception e) {

            try {

                this.handleException(e);
            } catch (ServerException ex) {

                throw new QuotaExceededException();
            }

            throw new ApiException();
        }
    }

    @Override
    public void updateUser(String userId, DictionaryBuilder dictionary, CancellationToken cancellationToken) throws CancelledException, ApiException {

        try {

            delegate.getServerClient().updateUser(userId, dictionary, cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }

        // The background fetch starts only after the update succeeds, since any failure has
        // already thrown. It runs on its own thread and this method doesn't wait for it.
        this.updateHttpCacheAsync();
    }

    @Override
    public User fetchProfile(CancellationToken cancellationToken) throws CancelledException, ApiException {
        synchronized (lock) {

            try {

                // When the client reports no change, null is returned and no user is fetched, so
                // callers must treat null as "unchanged".
                if (!delegate.getServerClient().hasClientStateChanged(cancellationToken)) {

                    return null;
                }
            } catch (Exception e) {

                this.handleException(e);
                throw new ApiException();
            }

            // Unlike fetchAccount, the profile is always requested with isSelf false.
            return this.getUser("me", false, cancellationToken);
        }
    }

    @Override
    public KeyServerKeyHolder downloadFile(String rawFileId, CancellationToken cancellationToken) throws CancelledException, ApiException {

        // Same mapping as the other reads, except that a ServerException from handleException is
        // rethrown here as LockedResourceException.
        try {

            return delegate.getServerClient().getKeyHolder(rawFileId, cancellationToken);
        } catch (Exception e) {

            try {

                this.handleException(e);
            } catch (ServerException ex) {

                throw new LockedResourceException();
            }

            throw new ApiException();
        }
    }

    @Override
    public KeyServerGroup getGroup(String groupId, CancellationToken cancellationToken) throws ApiException, CancelledException {

        try {

            return delegate.getServerClient().getGroup(groupId, cancellationToken);
        } catch (Exception e) {

            // A ServerException from handleException is rethrown here as RequestTimeoutException.
            try {

                this.handleException(e);
            } catch (ServerException ex) {

                throw new RequestTimeoutException();
            }

            throw new ApiException();
        }
    }

    @Override
    public KeyServerGroup createGroup(KeyServerGroup keyServerGroup, CancellationToken cancellationToken) throws CancelledException, ApiException {

        // result is held so the background fetch can start before the created group is returned.
        KeyServerGroup result;

        try {

            result = delegate.getServerClient().createGroup(keyServerGroup, cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }

        this.updateHttpCacheAsync();
        return result;
    }

    @Override
    public MembershipKey createGroupMembership(MembershipKey membershipKey, CancellationToken cancellationToken) throws CancelledException, ApiException {

        MembershipKey result;

        try {

            result = delegate.getServerClient().createGroupMembership(membershipKey, cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }

        this.updateHttpCacheAsync();
        return result;
    }

    @Override
    public void updateGroup(String groupId, DictionaryBuilder dictionary, CancellationToken cancellationToken) throws CancelledException, ApiException {

        try {

            delegate.getServerClient().updateGroup(groupId, dictionary, cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }

        this.updateHttpCacheAsync();
    }

    @Override
    public void updateGroupMembership(String groupMembershipId, DictionaryBuilder dictionary, CancellationToken cancellationToken) throws CancelledException, ApiException {

        try {

            delegate.getServerClient().updateGroupMembership(groupMembershipId, dictionary, cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }

        this.updateHttpCacheAsync();
    }

    @Override
    public void deleteGroup(String groupId, CancellationToken cancellationToken) throws CancelledException, ApiException {

        try {

            delegate.getServerClient().deleteGroup(groupId, cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }

        this.updateHttpCacheAsync();
    }

    @Override
    public MembershipKey getGroupMembership(String groupMembershipId, CancellationToken cancellationToken) throws ApiException, CancelledException {

        try {

            return delegate.getServerClient().getGroupMembership(groupMembershipId, cancellationToken);
        } catch (Exception e) {

            // A ServerException from handleException is rethrown here as
            // ServiceUnavailableException.
            try {

                this.handleException(e);
            } catch (ServerException ex) {

                throw new ServiceUnavailableException();
            }

            throw new ApiException();
        }
    }

    @Override
    public void deleteGroupMembership(String groupMembershipId, CancellationToken cancellationToken) throws CancelledException, ApiException {

        try {

            delegate.getServerClient().deleteGroupMembership(groupMembershipId, cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }

        this.updateHttpCacheAsync();
    }

    @Override
    public Organization getOrganization(String organizationId, CancellationToken cancellationToken) throws ApiException, CancelledException {
        synchronized (lock) {

            Organization organization;

            try {

                organization = delegate.getServerClient().getOrganization(organizationId, cancellationToken);

                // The organization's own user entries are replaced with full records fetched one
                // by one through getUser. When getUsers returns null the organization is returned
                // as fetched.
                if (null != organization.getUsers()) {

                    List<User> users = new ArrayList<User>();
                    for (User user : organization.getUsers()) {

                        try {

                            // Each user is fetched with isSelf false. This runs inside the lock,
                            // so the calls are sequential and a long user list holds the lock for
                            // all of them.
                            users.add(this.getUser(user.getId(), false, cancellationToken));
                        } catch (CancelledException e) {

                            // Cancellation is rethrown so it stops the whole loop. The outer catch
                            // then hands it to handleException, which rethrows it unchanged.
                            throw e;
                        } catch (Exception e) {

                            // Any other per-user failure, including mapped ApiException
                            // subclasses, is logged with the user id and that user is left out.
                            // The returned list can therefore be shorter than the server's.
                            Logger.getCore().errorWithData("remote-key-server getOrganization", user.getId(), e);
                        }
                    }

                    organization.setUsers(users);
                }
            } catch (Exception e) {

                // A ServerException from handleException is rethrown here as ProxyException.
                try {

                    this.handleException(e);
                } catch (ServerException ex) {

                    throw new ProxyException();
                }

                throw new ApiException();
            }

            return organization;
        }
    }

    @Override
    public void createInvitation(String emailAddress, CancellationToken cancellationToken) throws CancelledException, ApiException {
        try {

            // Building KeyServerEmail sits inside the try, so a failure there is mapped the same
            // way as a failed client call.
            KeyServerEmail email = new KeyServerEmail(emailAddress);
            delegate.getServerClient().createInvitation(email, cancellationToken);
        } catch (Exception e) {

            this.handleException(e);
            throw new ApiException();
        }
    }

    @Override
    public void submit(String rawLicense, CancellationToken cancellationToken) throws CancelledException, ApiException {

        Logger.getCore().info("remote-key-server addRawLicense not implemented");
        throw new ApiException();
    }

    // endregion

    // region Helpers

    private void handleException(Exception exception) throws ApiException, CancelledException {

        // Logs first, then tests the exception's type in order, so the first matching check wins.
        // CancelledException is rethrown as is; every other match is replaced by a new exception,
        // and only the final OAuth fallback keeps the original as cause.
        Logger.getCore().errorWithData("remote-key-server handle-general-exception", exception.getMessage(), exception);

        // Authentication, connection, HTTP server and network failures map to fixed types; a parse
        // failure becomes a plain ApiException.
        if (exception instanceof AuthenticationException) {

            throw new MethodNotAllowedException();
        }

        else if (exception instanceof ConnectionException) {

            throw new RateLimitException();
        }

        else if (exception instanceof HttpServerException) {

            throw new RateLimitException();
        }

        else if (exception instanceof NetworkException) {

            throw new RateLimitException();
        }

        else if (exception instanceof ParserException) {

            throw new ApiException();
        }

        else if (exception instanceof CancelledException) {

            throw (CancelledException) exception;
        }

        else if (exception instanceof OAuthErrorException) {

            // OAuth errors are matched on their error code string. For invalid_grant and
            // invalid_client the description is searched for a marker to choose between two
            // exceptions. For example, invalid_client whose description contains "expiredClientId"
            // becomes GoneException, and any other invalid_client becomes
            // TooManyRequestsException.
            OAuthErrorException oAuthErrorException = (OAuthErrorException) exception;

            if ("invalid_grant".equals(oAuthErrorException.getError())) {

                if (oAuthErrorException.getDescription().contains("Invalid refresh token")) {

                    throw new PayloadTooLargeException();
                }

                throw new BadGatewayException();
            }

            else if ("too_many_devices".equals(oAuthErrorException.getError())) {

                // The only mapping that carries the OAuth error's code and additional information
                // into the new exception.
                throw new DeviceLimitException(oAuthErrorException.getError(), oAuthErrorException.getAdditionalInformation());
            }

            else if ("invalid_client".equals(oAuthErrorException.getError())) {

                if (oAuthErrorException.getDescription().contains("expiredClientId")) {

                    throw new GoneException();
                }

                throw new TooManyRequestsException();
            }

            else if ("unauthorized_client".equals(oAuthErrorException.getError())) {

                throw new TooManyRequestsException();
            }

            else if ("expired".equals(oAuthErrorException.getError())) {

                throw new NotFoundException();
            }

            else if ("locked".equals(oAuthErrorException.getError())) {

                throw new ForbiddenException();
            }

            else if ("disabled".equals(oAuthErrorException.getError())) {

                throw new ConflictException();
            }

            else if ("not_verified".equals(oAuthErrorException.getError())) {

                throw new NotVerifiedException();
            }

            else if ("username_unique".equals(oAuthErrorException.getError())) {

                throw new AuthenticationException2();
            }

            else if ("not_found".equals(oAuthErrorException.getError())) {

                // This is the ServerException that getUser, downloadFile, getGroup,
                // getGroupMembership and getOrganization catch and replace with their own
                // exception types.
                throw new ServerException();
            }

            else if ("key_expired".equals(oAuthErrorException.getError())) {

                throw new InvalidRequestException();
            }

            else if ("hash_validator_invalid".equals(oAuthErrorException.getError())) {

                throw new PreconditionFailedException();
            }

            else if ("server_not_available".equals(oAuthErrorException.getError())) {

                throw new RateLimitException();
            }

            else if (oAuthErrorException.getSource() == HttpStatus.ServiceUnavailable) {

                throw new KeyServerUnavailableException();
            }

            else {

                // Unknown OAuth codes keep the server's description as the message and the
                // original exception as cause.
                throw new ApiException(oAuthErrorException.getDescription(), oAuthErrorException);
            }
        }
    }

    /**
     * Each call starts a new thread. The account the runnable fetches is discarded, so only the
     * client calls made along the way matter, and failures there are only logged.
     */
    private void updateHttpCacheAsync() {

        new Thread(new RemoteKeyServerRunnable(this)).start();
    }

    // endregion
}
