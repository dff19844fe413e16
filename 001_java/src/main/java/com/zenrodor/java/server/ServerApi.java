/*
 * Exposes the server's REST resources (users, groups, group memberships, key holders,
 * organizations, invitations and state) as blocking calls. Each call builds a JSON request, sends
 * it through OAuthSession's pinned and cached client, and turns the reply into model objects.
 * Requests are built by the newRequest chain, which narrows down to newRequestWithBody and
 * buildRequest, and then pass through send or sendForMap into sendChecked. sendChecked chooses
 * between cache and network, falls back to the one-argument execute on network failures,
 * unexpected Server headers and 5xx replies, and maps error statuses to ServerException.
 * sendWithRefresh attaches the client state and the bearer token under a lock and retries once
 * after a token refresh. Only getUser updates clientState and reports it.
 */
package com.zenrodor.java.server;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.model.user.BaseObject;
import com.zenrodor.java.model.user.CloudData;
import com.zenrodor.java.model.user.CloudFile;
import com.zenrodor.java.model.user.CloudItem;
import com.zenrodor.java.c.e.keyserver.ErrorResponse;
import com.zenrodor.java.core.server.model.Invitation;
import com.zenrodor.java.model.user.Organization;
import com.zenrodor.java.model.user.User;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.exception.TimeoutException;
import com.zenrodor.java.network.exception.UnknownHostException2;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;

import java.util.HashMap;
import java.util.Map;

/**
 * API to communicate with a Server using OAuth 2.0 authentication.
 */
public class ServerApi {

	/**
	 * Every accepted response must carry one of the two names below in this header; otherwise
	 * sendChecked tries once more and then throws UnknownHostException2.
	 */
	private static final String SERVER_HEADER = "Server";

	private static final String PRODUCT_NAME = "Zenrodor";

	private static final String SERVER_NAME = "Zenrodor Server";

	/**
	 * Path segments are appended to baseUrl; getKeyHolder also searches the returned href values
	 * for the user, group and organization segments.
	 */
	private static final String GROUP_PATH = "group";

	private static final String GROUP_MEMBERSHIP_PATH = "groupMembership";

	private static final String INVITATION_PATH = "invitation";

	private static final String KEY_HOLDER_PATH = "keyHolder";

	private static final String ORGANIZATION_PATH = "organization";

	private static final String STATE_PATH = "state";

	private static final String USER_PATH = "user";

	/**
	 * The same base URL the session uses for its oauth calls; every resource path is appended to
	 * it.
	 */
	private String baseUrl;

	// access to the token session is needed to use the http client and access
	// the tokens in case they changed
	private OAuthSession tokenSession;

	/**
	 * Notified only from getUser, and only when the reported server state differs from
	 * clientState.
	 */
	private ClientStateListener stateListener;

	/**
	 * Sent as X-Current-Client-State on each request that goes through sendWithRefresh; it starts
	 * as the constructor argument and may be null, in which case the header is left out.
	 */
	private String clientState;

	private String acceptLanguage;

	/**
	 * Guards sendWithRefresh, so that on one instance only one request and its possible token
	 * refresh run at a time, and concurrent 401 replies cannot start refreshes in parallel.
	 */
	private final Object lock;

	/**
	 * Used for all reply parsing and request serialization in this class, so $ref links in server
	 * replies are resolved before model objects are built.
	 */
	private ReferenceJsonMapper jsonMapper;

	/**
	 * Server API.
	 * 
	 * @param tokenSession
	 *            tokenSession
	 * @param baseUrl
	 *            baseUrl
	 * @param clientState
	 *            clientState
	 * @param acceptLanguage
	 *            acceptLanguage
	 */
	public ServerApi(OAuthSession tokenSession, String baseUrl, String clientState, String acceptLanguage) {
		this.tokenSession = tokenSession;
		this.baseUrl = baseUrl;
		this.clientState = clientState;
		this.acceptLanguage = acceptLanguage;
		// Created per instance, so two ServerApi objects on the same session do not exclude each
		// other.
		this.lock = new Object();
		this.jsonMapper = new ReferenceJsonMapper();
	}

	/**
	 * Set the listener for client state change.
	 * 
	 * @param stateListener
	 *            stateListener
	 */
	public void setStateListener(ClientStateListener stateListener) {
		// Replaces any earlier listener; passing null stops notifications.
		this.stateListener = stateListener;
	}

	/**
	 * Get current client state.
	 * 
	 * @return clientState
	 */
	public String getClientState() {
		return clientState;
	}

	/**
	 * Reads user info for user with given userId.
	 * 
	 * @param userId
	 *            userId
	 * @param preferCache
	 *            preferCache
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return the user info
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public User getUser(String userId, boolean preferCache, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		Map<String, String> options = new HashMap<String, String>();
		// The resulting query parameter is
		// expand=organization,groupMemberships.group.groupMemberships.group, which asks for the
		// organization plus two levels of group memberships.
		options.put("expand", new StringBuilder().append("organization").append(",").append("groupMemberships.group.groupMemberships.group").toString());

		// Only getUser ever passes preferCache; when it is true, a reply from the one-argument
		// execute is used without going through the network path.
		HttpResponse response = sendChecked(newRequestWithQuery(HttpMethod.GET, USER_PATH, userId, options), preferCache, cancelToken);

		// handle new client state
		String newClientState = response.getHeaders().get("X-Current-Server-State");
		// A reply without the X-Current-Server-State header costs a second request, to the state
		// endpoint.
		if (newClientState == null) {
			newClientState = getServerState(cancelToken);
		}
		// The listener fires only on an actual change, and the stored value is sent with later
		// requests; when the old value was null, any non-null new state counts as a change.
		synchronized (this.lock) {
			if (!newClientState.equals(clientState)) {
				clientState = newClientState;
				if (stateListener != null) {
					stateListener.onClientStateChanged(clientState);
				}
			}
		}

		// The user is parsed only after the state handling, so a failing state lookup means no
		// user is returned.
		Map<String, Object> responseContent = jsonMapper.parse(((ResponseBody) response.getBody()).getContentString());
		return new User(responseContent);
	}

	/**
	 * Updates user info.
	 * 
	 * @param userId
	 *            userId
	 * @param user
	 *            user
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public void updateUser(String userId, CloudData user, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		// The CloudData is used directly as the body map, without getDictionaryRepresentation, and
		// the reply body is ignored.
		send(newRequestWithBody(HttpMethod.PUT, USER_PATH, userId, null, user), cancelToken);
	}

	/**
	 * Creates a new user.
	 * 
	 * @param user
	 *            user
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return create user
	 * @throws CancelledException
	 *             CancelledException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 * @throws NetworkException
	 *             NetworkException
	 */
	public User createUser(User user, CancelToken cancelToken) throws CancelledException, ServerException, JsonException, NetworkException {
		// Every create call in this class builds its body with getDictionaryRepresentation(false),
		// and the resulting map is what gets serialized.
		Map<String, Object> userRepresentation = user.getDictionaryRepresentation(false);

		// POST goes to the bare user path with no id and no query, and the reply is parsed into
		// the created user.
		Map<String, Object> responseContent = sendForMap(newRequestWithBody(HttpMethod.POST, USER_PATH, null, null, userRepresentation), cancelToken);
		return new User(responseContent);
	}

	/**
	 * Reads entry of given keyholder.
	 * 
	 * @param keyHolderId
	 *            keyHolderId
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return user, group or organization depending on the given key holder
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public BaseObject getKeyHolder(String keyHolderId, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		// The key holder endpoint can return any of three kinds, which are told apart only by the
		// href field.
		Map<String, Object> responseContent = sendForMap(newRequestWithId(HttpMethod.GET, KEY_HOLDER_PATH, keyHolderId), cancelToken);

		String href = (String) responseContent.get("href");
		if (href == null) {
			throw new JsonException("Href missing");
		}

		// The checks run in this order, so an href that contains the user segment is a User even
		// if it also contains group; for example, an href ending in group/7 yields a CloudFile,
		// and the organization check is reached only when neither earlier segment appears.
		if (href.contains(USER_PATH)) {
			return new User(responseContent);
		}

		if (href.contains(GROUP_PATH)) {
			return new CloudFile(responseContent);
		}

		if (href.contains(ORGANIZATION_PATH)) {
			return new Organization(responseContent);
		}

		throw new JsonException("Unknown key holder");
	}

	/**
	 * Reads group cloudFile with given groupId.
	 * 
	 * @param groupId
	 *            groupId
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return the group cloudFile
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public CloudFile getGroup(String groupId, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		Map<String, String> options = new HashMap<String, String>();
		// Expands the group members together with their key holders, plus the group's own
		// memberships.
		options.put("expand", new StringBuilder().append("groupMembers.keyHolder").append(",").append("groupMemberships.group").toString());

		Map<String, Object> responseContent = sendForMap(newRequestWithQuery(HttpMethod.GET, GROUP_PATH, groupId, options), cancelToken);
		return new CloudFile(responseContent);
	}

	/**
	 * Create a new group.
	 * 
	 * @param group
	 *            group
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return create group
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public CloudFile createGroup(CloudFile group, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		Map<String, String> options = new HashMap<String, String>();
		// Uses the same expansion as getGroup, so the created group comes back in the same shape.
		options.put("expand", new StringBuilder().append("groupMembers.keyHolder").append(",").append("groupMemberships.group").toString());

		Map<String, Object> groupRepresentation = group.getDictionaryRepresentation(false);

		Map<String, Object> responseContent = sendForMap(newRequestWithBody(HttpMethod.POST, GROUP_PATH, null, options, groupRepresentation), cancelToken);
		return new CloudFile(responseContent);
	}

	/**
	 * Updates group cloudFile with given groupId.
	 * 
	 * @param groupId
	 *            groupId
	 * @param group
	 *            group
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public void updateGroup(String groupId, CloudData group, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		send(newRequestWithBody(HttpMethod.PUT, GROUP_PATH, groupId, null, group), cancelToken);
	}

	/**
	 * Deletes group with given groupId.
	 * 
	 * @param groupId
	 *            groupId
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public void deleteGroup(String groupId, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		// DELETE has no body, and the reply is checked for its status only.
		send(newRequestWithId(HttpMethod.DELETE, GROUP_PATH, groupId), cancelToken);
	}

	/**
	 * Reads entry of group membership.
	 * 
	 * @param groupMembershipId
	 *            groupMembershipId
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return group membership
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public CloudItem getGroupMembership(String groupMembershipId, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		Map<String, String> options = new HashMap<String, String>();
		// Expands only the key holder of the membership.
		options.put("expand", "keyHolder");

		Map<String, Object> responseContent = sendForMap(newRequestWithQuery(HttpMethod.GET, GROUP_MEMBERSHIP_PATH, groupMembershipId, options), cancelToken);
		return new CloudItem(responseContent);
	}

	/**
	 * Create an entry of group membership.
	 * 
	 * @param cloudItem
	 *            cloudItem to determine which user should become member of which group and with which rights
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return created group membership
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public CloudItem createGroupMembership(CloudItem cloudItem, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		Map<String, Object> cloudItemRepresentation = cloudItem.getDictionaryRepresentation(false);

		// POST goes to the bare membership path, and the reply holds the created membership.
		Map<String, Object> responseContent = sendForMap(newRequestWithBody(HttpMethod.POST, GROUP_MEMBERSHIP_PATH, null, null, cloudItemRepresentation), cancelToken);
		return new CloudItem(responseContent);
	}

	/**
	 * Updates group membership cloudItem with given groupMembershipId.
	 * 
	 * @param groupMembershipId
	 *            groupMembershipId
	 * @param cloudItem
	 *            cloudItem
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public void updateGroupMembership(String groupMembershipId, CloudData cloudItem, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		send(newRequestWithBody(HttpMethod.PUT, GROUP_MEMBERSHIP_PATH, groupMembershipId, null, cloudItem), cancelToken);
	}

	/**
	 * Deletes group membership with given groupMembershipId.
	 * 
	 * @param groupMembershipId
	 *            groupMembershipId
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public void deleteGroupMembership(String groupMembershipId, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		send(newRequestWithId(HttpMethod.DELETE, GROUP_MEMBERSHIP_PATH, groupMembershipId), cancelToken);
	}

	/**
	 * Reads info for organization with given organizationId.
	 * 
	 * @param organizationId
	 *            organizationId
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return the requested organization
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public Organization getOrganization(String organizationId, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		Map<String, Object> responseContent = sendForMap(newRequestWithId(HttpMethod.GET, ORGANIZATION_PATH, organizationId), cancelToken);
		return new Organization(responseContent);
	}

	/**
	 * Create invitation.
	 * 
	 * @param invitation
	 *            invitation
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public void createInvitation(Invitation invitation, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		Map<String, Object> invitationRepresentation = invitation.getDictionaryRepresentation(false);

		// The reply is ignored; success is shown only by send returning without an exception.
		send(newRequestWithBody(HttpMethod.POST, INVITATION_PATH, null, null, invitationRepresentation), cancelToken);
	}

	/**
	 * Creates an unauthorized request.
	 * 
	 * @param method
	 *            method
	 * @param urlConnector
	 *            urlConnector
	 * @return HTTP request
	 * @throws JsonException
	 *             JsonException
	 */
	private HttpRequest newRequest(HttpMethod method, String urlConnector) throws JsonException {
		// Used only for the state endpoint, which takes neither an id nor a query.
		return newRequestWithId(method, urlConnector, null);
	}

	/**
	 * Creates an unauthorized request.
	 * 
	 * @param method
	 *            method
	 * @param urlConnector
	 *            urlConnector
	 * @param id
	 *            id
	 * @return HTTP request
	 * @throws JsonException
	 *             JsonException
	 */
	private HttpRequest newRequestWithId(HttpMethod method, String urlConnector, String id) throws JsonException {
		return newRequestWithQuery(method, urlConnector, id, null);
	}

	/**
	 * Creates an unauthorized request.
	 * 
	 * @param method
	 *            method
	 * @param urlConnector
	 *            urlConnector
	 * @param id
	 *            id
	 * @param queryParameters
	 *            queryParameters
	 * @return HTTP request
	 * @throws JsonException
	 *             JsonException
	 */
	private HttpRequest newRequestWithQuery(HttpMethod method, String urlConnector, String id, Map<String, String> queryParameters) throws JsonException {
		return newRequestWithBody(method, urlConnector, id, queryParameters, null);
	}

	/**
	 * Creates an unauthorized request.
	 * 
	 * @param method
	 *            method
	 * @param urlConnector
	 *            urlConnector
	 * @param id
	 *            id
	 * @param queryParameters
	 *            queryParameters
	 * @param cloudData
	 *            cloudData
	 * @return HTTP request
	 * @throws JsonException
	 *             JsonException
	 */
	private HttpRequest newRequestWithBody(HttpMethod method, String urlConnector, String id, Map<String, String> queryParameters, Map<String, Object> cloudData) throws JsonException {
		// With urlConnector group and id 5, the path becomes baseUrl/group/5; without an id the
		// bare collection path is used, as POST creates need.
		HttpUrl2 url = HttpUrl2.parse(baseUrl).addPathSegments(urlConnector);
		if (id != null) {
			url = url.addPathSegments(id);
		}

		// No Authorization header is added here; sendWithRefresh adds it just before the network
		// send.
		HttpRequest request = buildRequest(method, url, queryParameters);
		// Content-Type is set on every request, including GET and DELETE requests that have no
		// body.
		request.addHeader("Content-Type", "application/json; charset=UTF-8");

		if (cloudData != null) {
			// The serialized JSON is attached through setAuthentication as a ResponseBody that
			// carries the same content type.
			String json = jsonMapper.serialize(cloudData);
			request.setAuthentication(new ResponseBody("application/json; charset=UTF-8", json));
		}

		return request;
	}

	/**
	 * Builds the http request with the given arguments and without an authorization header.
	 * 
	 * @param method
	 *            method
	 * @param url
	 *            url
	 * @param queryParameters
	 *            queryParameters
	 * @return the request
	 * @throws JsonException
	 *             JsonException
	 */
	private HttpRequest buildRequest(HttpMethod method, HttpUrl2 url, Map<String, String> queryParameters) throws JsonException {
		// The parameters come from a HashMap, so their order in the URL is not fixed; null means
		// no parameters.
		if (queryParameters != null) {
			for (Map.Entry<String, String> queryParameter : queryParameters.entrySet()) {
				url = url.addQueryParameter(queryParameter.getKey(), queryParameter.getValue());
			}
		}

		HttpRequest request = new HttpRequest(method, url);
		// Accept-Language is added to every request built here, and OAuthSession sends the same
		// value.
		request.addHeader("Accept-Language", acceptLanguage);
		return request;
	}

	/**
	 * Sends the request. Checks the http status code and throws the appropriate exceptions. The JSON response body is parsed.
	 * 
	 * @param request
	 *            request to send
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return response body as map
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	private Map<String, Object> sendForMap(HttpRequest request, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		HttpResponse response = send(request, cancelToken);
		// The body is cast to ResponseBody and parsed with jsonMapper, so references are resolved
		// before the caller builds its model object.
		return jsonMapper.parse(((ResponseBody) response.getBody()).getContentString());
	}

	/**
	 * Sends the request. Checks the http status code and throws the appropriate exceptions.
	 * 
	 * @param request
	 *            request to send
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return response
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	private HttpResponse send(HttpRequest request, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		// The path used by every call except getUser, which always goes to the network first.
		return sendChecked(request, false, cancelToken);
	}

	/**
	 * Sends the request. Checks the http status code and throws the appropriate exceptions.
	 * 
	 * @param request
	 *            request to send
	 * @param preferCache
	 *            preferCache
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return response
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	private HttpResponse sendChecked(HttpRequest request, boolean preferCache, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		// preferCache on any method other than GET throws AssertionError explicitly, whatever the
		// JVM assertion settings are.
		if (preferCache) {
			if (request.getMethod() != HttpMethod.GET) {
				throw new AssertionError("preferCache may only be used on GET requests");
			}
		}

		cancelToken.throwIfCancelled();
		HttpResponse response = null;

		// use cache if preferCache
		if (preferCache) {
			// This one-argument execute gets neither the cancel token nor an auth header nor the
			// client state header; a null result sends the request down the network path below.
			response = tokenSession.createHttpClient().execute(request);
		}

		if (response == null) {
			try {
				// Network failures of these two kinds fall back to the one-argument execute; if
				// that also yields null, the original exception is rethrown.
				response = sendWithRefresh(request, cancelToken);
			} catch (UnknownHostException2 e) {
				response = tokenSession.createHttpClient().execute(request);
				if (response == null) {
					throw e;
				}
			} catch (TimeoutException e) {
				response = tokenSession.createHttpClient().execute(request);
				if (response == null) {
					throw e;
				}
			}
		}

		// A reply whose Server header matches neither accepted name is replaced by the
		// one-argument execute result; if that is null or also fails the check,
		// UnknownHostException2 is thrown. The check also applies to replies taken from the
		// preferCache path.
		if (!PRODUCT_NAME.equals(response.getHeaders().get(SERVER_HEADER)) && !SERVER_NAME.equals(response.getHeaders().get(SERVER_HEADER))) {
			response = tokenSession.createHttpClient().execute(request);
			if (response == null) {
				throw new UnknownHostException2();
			} else if (!PRODUCT_NAME.equals(response.getHeaders().get(SERVER_HEADER)) && !SERVER_NAME.equals(response.getHeaders().get(SERVER_HEADER))) {
				throw new UnknownHostException2();
			}
		}

		cancelToken.throwIfCancelled();
		// On a 5xx status, the one-argument result replaces the reply when it is non-null;
		// otherwise the error reply is kept and mapped to an exception below.
		if (response.getStatusCode().isServerError()) {
			HttpResponse errorResponse = tokenSession.createHttpClient().execute(request);
			if (errorResponse != null) {
				response = errorResponse;
			}
		}

		cancelToken.throwIfCancelled();
		// Only 200 and 304 pass through; every other status ends in a ServerException or a parse
		// failure.
		if (response.getStatusCode() != HttpStatus.OK && response.getStatusCode() != HttpStatus.NotModified) {
			// Two error keys are detected by a substring search on the raw body before any JSON
			// parsing, and each is reported with the key as both error and description.
			if (((ResponseBody) response.getBody()).getContentString().contains("\"key\":\"username_unique\"")) {
				throw new ServerException(response.getStatusCode(), "username_unique", "username_unique");
			} else if (((ResponseBody) response.getBody()).getContentString().contains("\"key\":\"key_expired\"")) {
				throw new ServerException(response.getStatusCode(), "key_expired", "key_expired");
			} else {
				// Any other error body is parsed as an ErrorResponse, so a body that is not JSON
				// makes parse throw in place of the ServerException.
				Map<String, Object> responseContent = jsonMapper.parse(((ResponseBody) response.getBody()).getContentString());
				ErrorResponse errorResponse = new ErrorResponse(responseContent);
				throw new ServerException(response.getStatusCode(), errorResponse.getError(), errorResponse.getDescription(), errorResponse.getAdditionalInformation());
			}
		}

		return response;
	}

	/**
	 * Sends the request. Refreshes the access token if it is expired.
	 * 
	 * @param request
	 *            request to send
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return response
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	private HttpResponse sendWithRefresh(HttpRequest request, CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		// Every network send made through this method on one instance runs in turn, so a token
		// refresh started by one thread is finished before the next request reads the access
		// token.
		synchronized (this.lock) {
			if (clientState != null) {
				// Tells the server which state this client last saw; the value is read when the
				// request is sent, not when it is built.
				request.addHeader("X-Current-Client-State", clientState);
			}

			// add authheader with current access token
			tokenSession.addAuthHeader(request);
			// A 401 triggers exactly one refresh and one retry; any other status, error statuses
			// included, goes straight back to sendChecked.
			HttpResponse response = tokenSession.createHttpClient().execute(request, cancelToken);
			if (response.getStatusCode() != HttpStatus.Unauthorized) {
				return response;
			}

			// If refreshAccessToken throws, the exception leaves sendChecked unchanged, unless it
			// is one of the two network failure types caught there.
			cancelToken.throwIfCancelled();
			// refresh tokens
			tokenSession.refreshAccessToken(cancelToken);

			cancelToken.throwIfCancelled();
			// add updated access token
			tokenSession.addAuthHeader(request);
			// The retry result is returned whatever its status, so a second 401 reaches
			// sendChecked and becomes a ServerException.
			return tokenSession.createHttpClient().execute(request, cancelToken);
		}
	}

	/**
	 * Checks whether the server state differs from the current client state.
	 * 
	 * @param cancelToken
	 *            cancelToken
	 * @return state changed
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public boolean isStateChanged(CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		// Unlike getUser, this only compares; it never updates clientState or notifies the
		// listener, so it keeps returning true until getUser stores the new state.
		String newClientState = getServerState(cancelToken);
		if (!newClientState.equals(clientState)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the current server state.
	 * 
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @return server state
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public String getServerState(CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		// Goes through the same checked path as the other calls, so it also carries the auth token
		// and, when set, the client state header.
		Map<String, Object> responseContent = sendForMap(newRequest(HttpMethod.GET, STATE_PATH), cancelToken);

		// The state field is cast to String, and a reply without that field yields null.
		return (String) responseContent.get("state");
	}
}
