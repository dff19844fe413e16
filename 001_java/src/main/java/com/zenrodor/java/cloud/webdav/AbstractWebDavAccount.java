/*
 * Keeps a WebDAV account's base URL, username, password and optional certificate thumbprint as
 * JSON properties, and builds on Authenticator to authorize requests and choose an HTTP client.
 * connect tests new settings with a Depth 0 PROPFIND and keeps them only on a multi-status answer.
 * getClient pins the base URL host's certificate when a thumbprint is set.
 */
package com.zenrodor.java.cloud.webdav;

import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.network.HttpClient;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.AuthConfig;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * represents a webdav account
 */
public abstract class AbstractWebDavAccount extends Authenticator {

    @JsonProperty("baseUrl")
    private String baseUrl;

    @JsonProperty("username")
    private String username;

    @JsonProperty("password")
    private String password;

    @JsonProperty("certificateThumbprint")
    private String certificateThumbprint;

    /**
     * Excluded from JSON, so it is not saved with the account's settings.
     */
    @JsonIgnore
    protected AbstractWebDavStorageOperator operator;


    protected String getBaseUrl() {
        return this.baseUrl;
    }

    @Deprecated
    public void setBaseUrl(String value) {
        this.baseUrl = value;
    }

    protected String getUsername() {
        return this.username;
    }

    @Deprecated
    public void setUsername(String value) {
        this.username = value;
    }

    protected String getPassword() {
        return this.password;
    }

    @Deprecated
    public void setPassword(String value) {
        this.password = value;
    }

    protected String getCertificateThumbprint() {
        return this.certificateThumbprint;
    }

    @Deprecated
    public void setCertificateThumbprint(String value) {
        this.certificateThumbprint = value;
    }

    public AbstractWebDavAccount() {

        super();
    }

    protected AbstractWebDavAccount(String baseUrl, String username, String password, String certificateThumbprint) {

        super();

        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        this.certificateThumbprint = certificateThumbprint;
    }

    /**
     * {@inheritDoc}
     */
    /**
     * The variant's operator, built on first use.
     */
    public abstract CloudOperator getOperator();

    /**
     * {@inheritDoc}
     */
    @Override
    public CloudOperator getCloudService() {

        // Delegates to the abstract getOperator, so each subclass decides which operator backs the
        // account.
        return this.getOperator();
    }

    /**
     * As in the other credential-based authenticators, logout is the step that asks for the
     * account's credentials again.
     */
    @Override
    public void logout(CancelToken cancelToken) {

        this.login(cancelToken);
    }

    /**
     * {@inheritDoc} Puts the stored username and password on a request; the variants override it.
     */
    @Override
    public void authorizeRequest(HttpRequest httpRequest) {
        httpRequest.setAuthentication(new AuthConfig(this.username, this.password));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HttpClient getClient() {

        // With a null thumbprint there is no pinning, and the inherited client is used.
        if (this.certificateThumbprint != null) {

            String host = HttpUrl2.parse(this.baseUrl).getHost();
            if (host != null) {

                // Each array has one element, pairing the host with the thumbprint at index 0.
                return CertificatePinning.getInstance().createClient(new String[] {host}, new String[] {this.certificateThumbprint});
            }
        }

        // Also reached when the URL has no host, so a thumbprint without a host does not force
        // pinning.
        return super.getClient();
    }


    /**
     * Validates the connection with a PROPFIND request and stores the settings when the server answers with a multi-status.
     */
    protected boolean connect(String baseUrl, String username, String password, String certificateThumbprint) throws NetworkException {

        // The current settings are saved first so that the finally block can put them back if the
        // test fails.
        String previousBaseUrl = this.baseUrl;
        String previousUsername = this.username;
        String previousPassword = this.password;
        String previousCertificateThumbprint = this.certificateThumbprint;
        boolean connected = false;

        try {

            // The candidate values go into the fields before the request, so getClient below sees
            // the new base URL and thumbprint and pins the new host.
            if (HttpUrl2.parse(baseUrl) != null) {

                this.baseUrl = baseUrl;
                this.username = username;
                this.password = password;
                this.certificateThumbprint = certificateThumbprint;
            }
            else {

                // An unparsable URL throws before any field has changed.
                throw new NetworkException();
            }

            HttpRequest httpRequest = new HttpRequest(HttpMethod.PROPFIND, HttpUrl2.parse(baseUrl));
            // Depth 0 asks only about the base resource itself and not its children, which keeps
            // the test to a single small response.
            httpRequest.addHeader("Depth", "0");
            httpRequest.addHeader("Host", httpRequest.getUrl().toUrl().getHost());

            httpRequest.setAuthentication(new AuthConfig(username, password));
            HttpClient httpClient = this.getClient();
            // A fresh CancelToken is used, so no outside caller can cancel this test. Only HTTP
            // 207 Multi-Status counts as success; any other status, for example 200 or 401,
            // returns false.
            if (httpClient.execute(httpRequest, new CancelToken()).getStatusCode() == HttpStatus.MultiStatus) {

                this.setBaseUrl(baseUrl);
                this.setUsername(username);
                this.setPassword(password);
                this.setCertificateThumbprint(certificateThumbprint);
                connected = true;
                return true;
            }
            else
            {
                return false;
            }
        } catch (CancelledException exception) {

            // A cancelled request counts as a failed connection and also triggers the rollback in
            // finally.
            return false;
        } finally {

            // Rollback runs after a false result, a cancellation or a NetworkException, but only
            // when a base URL existed before. On a first connect whose PROPFIND returns 401, the
            // candidate values stay in the fields.
            if (!connected && previousBaseUrl != null) {

                this.baseUrl = previousBaseUrl;
                this.username = previousUsername;
                this.password = previousPassword;
                this.certificateThumbprint = previousCertificateThumbprint;
            }
        }
    }
}
