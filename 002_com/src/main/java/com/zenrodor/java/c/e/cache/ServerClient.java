package com.zenrodor.java.c.e.cache;

import com.zenrodor.java.c.e.errors.OAuthErrorException;
import com.zenrodor.java.c.e.keyserver.DictionaryBuilder;
import com.zenrodor.java.c.e.keyserver.ErrorResponse;
import com.zenrodor.java.c.e.keyserver.KeyServerEmail;
import com.zenrodor.java.c.e.keyserver.KeyServerGroup;
import com.zenrodor.java.c.e.keyserver.KeyServerKeyHolder;
import com.zenrodor.java.c.e.keyserver.MembershipKey;
import com.zenrodor.java.c.e.keyserver.Organization;
import com.zenrodor.java.c.e.keyserver.User;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.network.exception.ConnectionException;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.exception.ServerException;
import com.zenrodor.java.serialization.ParserException;

import java.util.HashMap;
import java.util.Map;

/**
 * Client for the key server API.
 * Builds the API url, adds parameters and headers, executes the request,
 * parses the returned objects, and handles errors.
 */
public class ServerClient {

    private String baseUrl;
    private AuthSession session;
    private ClientStateListener clientStateListener;
    private String clientState;
    private String acceptLanguage;
    private final Object lock;

    private ReferenceResolver jsonMapper;

    private static final String SERVER_HEADER_NAME = "Server";
    private static final String PRODUCT_NAME = "Zenrodor";
    private static final String SERVER_HEADER_VALUE = PRODUCT_NAME + " Server";

    private static final String GROUP_PATH = "group";
    private static final String GROUP_MEMBERSHIP_PATH = "groupMembership";
    private static final String INVITATION_PATH = "invitation";
    private static final String KEY_HOLDER_PATH = "keyHolder";
    private static final String ORGANIZATION_PATH = "organization";
    private static final String STATE_PATH = "state";
    private static final String USER_PATH = "user";

    public ServerClient(AuthSession session, String baseUrl, String clientState, String acceptLanguage) {
        this.session = session;
        this.baseUrl = baseUrl;
        this.clientState = clientState;
        this.acceptLanguage = acceptLanguage;
        this.lock = new Object();
        this.jsonMapper = new ReferenceResolver();
    }

    /**
     * Sets a clientStateListener.
     *
     * @param clientStateListener The clientStateListener. The last given listener is the only that will be notified.
     */
    public void setClientStateListener(ClientStateListener clientStateListener) {
        this.clientStateListener = clientStateListener;
    }

    /**
     * Gets the currently known client state.
     *
     * @return The currently known state
     */
    public String getClientState() {
        return this.clientState;
    }

    /**
     * Creates a new user.
     *
     * @param user        The user to be created.
     * @param cancelToken Cancellation token
     * @return The created user
     */
    public User createUser(User user, CancellationToken cancelToken) throws CancelledException, OAuthErrorException, ParserException, NetworkException {
        Map<String, Object> body = user.getDictionaryRepresentation(false);
        Request request = this.buildRequest(HttpMethod.POST, USER_PATH, null, null, body);
        Map<String, Object> responseData = this.executeAndParse(request, cancelToken);
        return new User(responseData);
    }

    /**
     * Gets a user from key server.
     *
     * @param userId      The user's id
     * @param preferCache Whether a cached response is used when available
     * @param cancelToken Cancellation token
     * @return The requested user
     */
    public User getUser(String userId, boolean preferCache, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Map<String, String> queryParameter = new HashMap<>();
        queryParameter.put("expand", "organization" + "," + "groupMemberships.group.groupMemberships.group");

        Request request = this.buildRequest(HttpMethod.GET, USER_PATH, userId, queryParameter);
        HttpExchange result = this.executeWithCache(request, preferCache, cancelToken);

        String currentClientState = result.getHeaders().get("X-Current-Server-State");

        if (currentClientState == null) {
            currentClientState = this.fetchClientState(cancelToken);
        }

        synchronized (this.lock) {
            if (!currentClientState.equals(this.clientState)) {
                this.clientState = currentClientState;
                if (this.clientStateListener != null) {
                    this.clientStateListener.onClientStateChanged(this.clientState);
                }
            }
        }

        Map<String, Object> responseData = this.jsonMapper.readDictionaryFromString(((StringContent) result.getContent()).getContentString());

        return new User(responseData);
    }

    /**
     * Checks if the client state has changed on the server.
     *
     * @param cancelToken Cancellation token
     * @return <code>true</code> if the internal client state does not match the current client state on the server
     */
    public boolean hasClientStateChanged(CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        String currentClientState = this.fetchClientState(cancelToken);
        if (!currentClientState.equals(this.clientState)) {
            return true;
        }
        return false;
    }

    /**
     * Loads the current client state from the server.
     *
     * @param cancelToken Cancellation token
     * @return the current client state
     */
    public String fetchClientState(CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Request request = this.buildRequest(HttpMethod.GET, STATE_PATH);
        Map<String, Object> result = this.executeAndParse(request, cancelToken);
        return (String) result.get("state");
    }

    /**
     * Updates the user.
     *
     * @param userId      The user's id
     * @param attributes  The user attributes to be sent
     * @param cancelToken Cancellation token
     */
    public void updateUser(String userId, DictionaryBuilder attributes, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Request request = this.buildRequest(HttpMethod.PUT, USER_PATH, userId, null, attributes);
        this.execute(request, cancelToken);
    }

    /**
     * Get a key holder (user, group, organization) by id.
     *
     * @param id          id of the key holder
     * @param cancelToken Cancellation token
     * @return The requested key holder
     */
    public KeyServerKeyHolder getKeyHolder(String id, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Request request = this.buildRequest(HttpMethod.GET, KEY_HOLDER_PATH, id);
        Map<String, Object> result = this.executeAndParse(request, cancelToken);
        String href = (String) result.get("href");
        if (href != null) {
            if (href.contains(USER_PATH)) {
                return new User(result);
            } else if (href.contains(GROUP_PATH)) {
                return new KeyServerGroup(result);
            } else if (href.contains(ORGANIZATION_PATH)) {
                return new Organization(result);
            } else {
                throw new ParserException("Unknown key holder");
            }
        } else {
            throw new ParserException("Href missing");
        }
    }

    /**
     * Get a group by id.
     *
     * @param id          id of the group
     * @param cancelToken Cancellation token
     * @return The requested group
     */
    public KeyServerGroup getGroup(String id, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Map<String, String> queryParameter = new HashMap<>();
        queryParameter.put("expand", "groupMembers.keyHolder" + "," + "groupMemberships.group");
        Request request = this.buildRequest(HttpMethod.GET, GROUP_PATH, id, queryParameter);

        Map<String, Object> result = this.executeAndParse(request, cancelToken);

        return new KeyServerGroup(result);
    }

    /**
     * Create a new group for the current user.
     *
     * @param group       The group to be created
     * @param cancelToken Cancellation token
     * @return The created group
     */
    public KeyServerGroup createGroup(KeyServerGroup group, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Map<String, String> queryParameter = new HashMap<>();
        queryParameter.put("expand", "groupMembers.keyHolder" + "," + "groupMemberships.group");
        Map<String, Object> body = group.getDictionaryRepresentation(false);
        Request request = this.buildRequest(HttpMethod.POST, GROUP_PATH, null, queryParameter, body);
        Map<String, Object> result = this.executeAndParse(request, cancelToken);

        return new KeyServerGroup(result);
    }

    /**
     * Updates the group.
     *
     * @param groupId     id of the group
     * @param attributes  The group attributes to be sent
     * @param cancelToken Cancellation token
     */
    public void updateGroup(String groupId, DictionaryBuilder attributes, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Request request = this.buildRequest(HttpMethod.PUT, GROUP_PATH, groupId, null, attributes);
        this.execute(request, cancelToken);
    }

    /**
     * Deletes the group.
     *
     * @param groupId     id of the group to be deleted
     * @param cancelToken Cancellation token
     */
    public void deleteGroup(String groupId, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Request request = this.buildRequest(HttpMethod.DELETE, GROUP_PATH, groupId);
        this.execute(request, cancelToken);
    }

    /**
     * Get a group membership by id.
     *
     * @param id          Id of the groupMembership
     * @param cancelToken Cancellation token
     * @return The requested group membership
     */
    public MembershipKey getGroupMembership(String id, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Map<String, String> queryParameter = new HashMap<>();
        queryParameter.put("expand", "keyHolder");
        Request request = this.buildRequest(HttpMethod.GET, GROUP_MEMBERSHIP_PATH, id, queryParameter);
        Map<String, Object> result = this.executeAndParse(request, cancelToken);

        return new MembershipKey(result);
    }

    /**
     * Create a new group membership.
     *
     * @param membership  The groupMembership to be created.
     * @param cancelToken Cancellation token
     * @return The saved group membership
     */
    public MembershipKey createGroupMembership(MembershipKey membership, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Map<String, Object> body = membership.getDictionaryRepresentation(false);
        Request request = this.buildRequest(HttpMethod.POST, GROUP_MEMBERSHIP_PATH, null, null, body);
        Map<String, Object> result = this.executeAndParse(request, cancelToken);

        return new MembershipKey(result);
    }

    /**
     * Updates a group membership.
     *
     * @param groupMembershipId Id of the group membership
     * @param attributes        The group membership attributes to be sent
     * @param cancelToken       Cancellation token
     */
    public void updateGroupMembership(String groupMembershipId, DictionaryBuilder attributes, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Request request = this.buildRequest(HttpMethod.PUT, GROUP_MEMBERSHIP_PATH, groupMembershipId, null, attributes);
        this.execute(request, cancelToken);
    }

    /**
     * Deletes a group membership.
     *
     * @param groupMembershipId ID of the Group membership
     * @param cancelToken       Cancellation token
     */
    public void deleteGroupMembership(String groupMembershipId, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Request request = this.buildRequest(HttpMethod.DELETE, GROUP_MEMBERSHIP_PATH, groupMembershipId);
        this.execute(request, cancelToken);
    }

    /**
     * Get an organization by id.
     *
     * @param id          ID of the organization.
     * @param cancelToken Cancellation token
     * @return The requested organization
     */
    public Organization getOrganization(String id, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Request request = this.buildRequest(HttpMethod.GET, ORGANIZATION_PATH, id);
        Map<String, Object> result = this.executeAndParse(request, cancelToken);

        return new Organization(result);
    }

    /**
     * Creates an invitation.
     *
     * @param email       The invitation to be sent
     * @param cancelToken Cancellation token
     */
    public void createInvitation(KeyServerEmail email, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        Map<String, Object> body = email.getDictionaryRepresentation(false);
        Request request = this.buildRequest(HttpMethod.POST, INVITATION_PATH, null, null, body);
        this.execute(request, cancelToken);
    }


    // private helper

    private Request buildRequest(HttpMethod method, String path) throws ParserException {
        return this.buildRequest(method, path, null);

    }

    private Request buildRequest(HttpMethod method, String path, String pathEntity) throws ParserException {
        return this.buildRequest(method, path, pathEntity, null);

    }

    private Request buildRequest(HttpMethod method, String path, String pathEntity, Map<String, String> queryParameters) throws ParserException {
        return this.buildRequest(method, path, pathEntity, queryParameters, null);
    }

    private Request buildRequest(HttpMethod method, String path, String pathEntity, Map<String, String> queryParameters, Map<String, Object> bodyParameters) throws ParserException {
        UrlBuilder url = UrlBuilder.parse(this.baseUrl).addPathSegment(path);
        if (pathEntity != null) {
            url = url.addPathSegment(pathEntity);
        }

        if (queryParameters != null) {
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                url = url.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request request = new Request(method, url);

        if (bodyParameters != null) {
            String json = this.jsonMapper.writeAsString(bodyParameters);
            request.setContent(new StringContent(json));
        }

        request.addHeader("Content-Type", "application/json");
        request.addHeader("Accept-Language", this.acceptLanguage);

        return request;
    }

    private Map<String, Object> executeAndParse(Request request, CancellationToken cancelToken) throws CancelledException, NetworkException, ParserException, OAuthErrorException {
        HttpExchange response = this.execute(request, cancelToken);
        return this.jsonMapper.readDictionaryFromString(((StringContent) response.getContent()).getContentString());
    }

    private HttpExchange execute(Request request, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        return this.executeWithCache(request, false, cancelToken);
    }

    private HttpExchange executeWithCache(Request request, boolean preferCache, CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        if (preferCache && request.getMethod() != HttpMethod.GET) {
            throw new AssertionError("preferCache may only be used on GET requests");
        }
        cancelToken.throwIfCancelled();

        HttpExchange response = null;

        // take a cached result first before getting any new result from the server
        if (preferCache) {
            response = this.session.createHttpClient().execute(request);
        }

        // if no cache entry is available get a new one from the server
        if (response == null) {
            try {
                synchronized (this.lock) {
                    if (this.clientState != null) {
                        request.addHeader("X-Current-Client-State", this.clientState);
                    }

                    this.session.addAuthHeader(request);
                    response = this.session.createHttpClient().executeWithBody(request, cancelToken);

                    cancelToken.throwIfCancelled();
                    if (response.getStatusCode() == HttpStatus.Unauthorized) {
                        this.session.refreshTokens(cancelToken);
                        cancelToken.throwIfCancelled();

                        this.session.addAuthHeader(request);
                        response = this.session.createHttpClient().executeWithBody(request, cancelToken);
                    }
                }
            } catch (ConnectionException ce) {
                if ((response = this.session.createHttpClient().execute(request)) == null) {
                    throw ce;
                }
            } catch (ServerException se) {
                if ((response = this.session.createHttpClient().execute(request)) == null) {
                    throw se;
                }
            }
        }

        // verify that the response comes from the Zenrodor server
        if ("Zenrodor".equals(response.getHeaders().get("Server")) || "Zenrodor Server".equals(response.getHeaders().get("Server"))) {
            // response comes from the Zenrodor server
        } else if ((response = this.session.createHttpClient().execute(request)) == null) {
            throw new ConnectionException();
        } else if ("Zenrodor".equals(response.getHeaders().get("Server")) || "Zenrodor Server".equals(response.getHeaders().get("Server"))) {
            // cached response comes from the Zenrodor server
        } else {
            // neither the response nor the cached one comes from the Zenrodor server
            throw new ConnectionException();
        }

        // on a server error fall back to a cached response if there is one
        cancelToken.throwIfCancelled();
        if (response.getStatusCode().isServerError()) {
            HttpExchange entry = this.session.createHttpClient().execute(request);
            if (entry != null) {
                // found a cache entry
                response = entry;
            }
        }

        cancelToken.throwIfCancelled();
        if (response.getStatusCode() != HttpStatus.OK && response.getStatusCode() != HttpStatus.NotModified) {
            if (((StringContent) response.getContent()).getContentString().contains("\"key\":\"username_unique\"")) {
                throw new OAuthErrorException(response.getStatusCode(), "username_unique", "username_unique");
            } else if (((StringContent) response.getContent()).getContentString().contains("\"key\":\"key_expired\"")) {
                throw new OAuthErrorException(response.getStatusCode(), "key_expired", "key_expired");
            }

            Map<String, Object> parsedDict = this.jsonMapper.readDictionaryFromString(((StringContent) response.getContent()).getContentString());
            ErrorResponse errorResponse = new ErrorResponse(parsedDict);
            throw new OAuthErrorException(response.getStatusCode(),
                    errorResponse.getError(),
                    errorResponse.getDescription(),
                    errorResponse.getAdditionalInformation());
        }

        return response;
    }
}
