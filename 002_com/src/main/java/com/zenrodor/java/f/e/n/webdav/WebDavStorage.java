/*
 * Holds an account on a WebDAV server that the user names, and signs it in, with a second step
 * about the server certificate. initialize asks for the server URL, username and password and runs
 * login through runAsync. login connects without a thumbprint and rethrows a RequestException,
 * which makes initialize ask the user about the certificate. The answer goes, again through
 * runAsync, to loginWithCustomCertificate, which reconnects with that certificate's thumbprint.
 * authenticate, getProvider and toString then serve the connected account.
 */
package com.zenrodor.java.f.e.n.webdav;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.Credentials;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.exception.RequestException;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.callbacks.CustomCertificateCallback;
import com.zenrodor.java.callbacks.ServerUserPasswordCallback;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.f.e.webdav.WebDavAccount;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class WebDavStorage extends WebDavAccount {

    public WebDavStorage() {
        super();
    }

    @JsonCreator
    private WebDavStorage(
            @JsonProperty("baseUrl") String baseUrl,
            @JsonProperty("username") String username,
            @JsonProperty("password") String password,
            @JsonProperty("certificateThumbprint") String certificateThumbPrint) {
        super(baseUrl, username, password, certificateThumbPrint);
    }

    @Override
    public CloudProvider getProvider() {
        // The WebDavOperator is created once and reused for as long as the field stays set.
        if (operator == null) {
            operator = new WebDavOperator(this);
        }

        return operator;
    }

    @Override
    public void authenticate(Request request) {
        // Attaches the stored credentials with AuthType.UNDEFINED, instead of the Digest or Basic
        // scheme used by the other accounts.
        request.setCredentials(new Credentials(getUsername(), getPassword(), AuthType.UNDEFINED));
    }

    @Override
    public void initialize(CancellationToken cancellationToken) {
        // Unlike the other accounts, this callback also supplies the server base URL as well as
        // the username and password.
        requestCredentials(StorageType.WEBDAV, new ServerUserPasswordCallback() {
            @Override
            public void onCredentials(String baseUrl, String username, String password) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            login(baseUrl, username, password);
                        } catch (RequestException e) {
                            // the server certificate was not trusted; ask the user whether to accept it
                            requestCustomCertificate(StorageType.WEBDAV, e.getParameters(), new CustomCertificateCallback() {
                                @Override
                                public void onStateChanged(boolean accepted, boolean cancelled) {
                                    runAsync(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The same exception parameters go to the prompt and
                                            // supply the thumbprint for this second connect, so
                                            // the reconnect uses the certificate the user was
                                            // asked about. The answer callback hands the work to
                                            // runAsync again before any network call.
                                            loginWithCustomCertificate(baseUrl, username, password, e.getParameters().getThumbprint(), accepted, cancelled);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * A false result from connect is reported as an InvalidInputException and other network
     * failures go to the listener. A RequestException, though, is rethrown to the caller, so
     * initialize can start the certificate prompt instead of reporting a failure.
     */
    private void login(String baseUrl, String username, String password) throws RequestException {
        try {
            if (connect(baseUrl, username, password, null)) {
                listener.onAuthenticationSuccess();
            } else {
                listener.onAuthenticationError(new InvalidInputException("input check failed"));
            }
        } catch (NetworkException e) {
            // RequestException is a subtype of NetworkException, so it has to be singled out here
            // before the general error path.
            if (e instanceof RequestException) {
                throw (RequestException) e;
            } else {
                listener.onAuthenticationError(e);
            }
        }
    }

    /**
     * Decides from the user's answer. Cancelled wins over accepted, and connect runs only when
     * accepted is true, because && skips it otherwise. For example, accepted=true with
     * cancelled=true reports cancellation. Accepted=false with cancelled=false reports an
     * InvalidInputException without contacting the server again.
     */
    final void loginWithCustomCertificate(String baseUrl, String username, String password, String certificateThumbPrint, boolean accepted, boolean cancelled) {
        try {
            if (cancelled) {
                listener.onAuthenticationCancelled();
            } else if (accepted && connect(baseUrl, username, password, certificateThumbPrint)){
                listener.onAuthenticationSuccess();
            } else {
                // not accepted or input check failed
                listener.onAuthenticationError(new InvalidInputException("custom certificate not accepted or input check failed"));
            }
        } catch (NetworkException e) {
            listener.onAuthenticationError(e);
        }
    }

    @Override
    public String toString() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("storageType", StorageType.WEBDAV.toString());
            map.put("username", Logger.obfuscate(getUsername()));
            map.put("password", Logger.obfuscate(getPassword()));
            map.put("baseUrl", getBaseUrl());
            map.put("certificateThumbprint", getCertificateThumbprint());
            return Parsers.json.serialize(map);
        } catch (ParserException e) {
            return super.toString();
        }
    }
}
