/*
 * Base of 002's WebDAV accounts (GMX, web.de Smartdrive, Storegate, Livedrive, Cubby, CloudMe,
 * PSMail, mailbox.org, GrauData, the generic WebDAV and Yandex): it keeps the base URL, the
 * credentials and the certificate thumbprint the user accepted, checks them with a PROPFIND and
 * hands requests the credentials. A variant asks for the credentials in initialize (or
 * authenticate) and builds its operator in getProvider (or getOperator).
 */
package com.zenrodor.java.f.e.webdav;

import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.Credentials;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.RequestExecutor;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.exception.NetworkException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class WebDavAccount extends AbstractProvider {

    @JsonProperty("baseUrl")
    private String baseUrl;

    @JsonProperty("username")
    private String username;

    @JsonProperty("password")
    private String password;

    @JsonProperty("certificateThumbprint")
    private String certificateThumbprint;

    @JsonIgnore
    protected CloudProvider operator;

    protected WebDavAccount() {
    }

    protected WebDavAccount(String baseUrl, String username, String password, String certificateThumbprint) {
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        this.certificateThumbprint = certificateThumbprint;
    }

    protected String getBaseUrl() {
        return this.baseUrl;
    }

    protected String getUsername() {
        return this.username;
    }

    protected String getPassword() {
        return this.password;
    }

    protected String getCertificateThumbprint() {
        return this.certificateThumbprint;
    }

    /**
     * {@inheritDoc} The variants build their operator here.
     */
    @Override
    public CloudProvider getProvider() {
        return this.operator;
    }

    /**
     * {@inheritDoc} The variants override it with their own authentication type.
     */
    @Override
    public void authenticate(Request request) {
        request.setCredentials(new Credentials(this.username, this.password));
    }

    /**
     * Asks for the credentials again, as the OAuth accounts do.
     */
    @Override
    public void refreshAuth(CancellationToken cancellationToken) {
        this.initialize(cancellationToken);
    }

    /**
     * {@inheritDoc} With a certificate the user accepted, only that certificate is trusted for
     * the account's host.
     */
    @Override
    protected RequestExecutor getClient() {
        if (this.certificateThumbprint != null && this.baseUrl != null) {
            try {
                String host = new URI(HostMapping.map(this.baseUrl)).getHost();
                if (host != null) {
                    return NetworkManager.getInstance().createClient(new String[] {host}, new String[] {this.certificateThumbprint});
                }
            } catch (URISyntaxException e) {
                // not a URL: the default client reports it
            }
        }
        return super.getClient();
    }

    /**
     * Checks the connection with a PROPFIND request and keeps the settings when the server
     * answers with a multi-status.
     */
    protected boolean connect(String baseUrl, String username, String password, String certificateThumbprint) throws NetworkException {
        if (UrlBuilder.parse(baseUrl) == null) {
            throw new NetworkException();
        }
        String oldBaseUrl = this.baseUrl;
        String oldUsername = this.username;
        String oldPassword = this.password;
        String oldCertificateThumbprint = this.certificateThumbprint;
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        this.certificateThumbprint = certificateThumbprint;

        Request request = new Request(HttpMethod.PROPFIND, UrlBuilder.parse(baseUrl));
        request.addHeader("Depth", "0");
        request.setCredentials(new Credentials(username, password));
        boolean connected = false;
        try {
            connected = this.getClient().execute(request, new CancellationToken()).getStatusCode() == HttpStatus.MultiStatus;
            return connected;
        } catch (CancelledException e) {
            return false;
        } finally {
            if (!connected && oldBaseUrl != null) {
                this.baseUrl = oldBaseUrl;
                this.username = oldUsername;
                this.password = oldPassword;
                this.certificateThumbprint = oldCertificateThumbprint;
            }
        }
    }
}
