/*
 * Account for a WebDAV server whose address comes from the user, with a certificate-confirmation
 * path. login gets base URL, username and password from checkServerProvider, then calls
 * checkCredentials in a runInThread task. If that call throws a CertificateException,
 * confirmCertificate is invoked, and the decision returns on another runInThread task into
 * handleAuthResult. handleAuthResult either aborts or retries with the server's thumbprint. Each
 * completed path ends in one call on authCompletionListener: success, failure or abort.
 */
package com.zenrodor.java.cloud.providers.webdav.graudata;

import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storage.callback.CertificateCallback;
import com.zenrodor.java.auth.callback.CredentialsCallback;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.cloud.webdav.AbstractWebDavAccount;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.errors.CertificateException;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.AuthConfig;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class GrauDataStorage extends AbstractWebDavAccount {


  public GrauDataStorage() {
    super();
  }

  @JsonCreator
  private GrauDataStorage(@JsonProperty("baseUrl") final String baseUrlEncrypted, @JsonProperty("username") final String usernameEncrypted, @JsonProperty("password") final String passwordEncrypted, @JsonProperty("certificateThumbprint") final String certificateThumbprintEncrypted) {
    super(baseUrlEncrypted, usernameEncrypted, passwordEncrypted, certificateThumbprintEncrypted);
  }

  @Override
  public CloudOperator getOperator() {
    // Built on the first call and cached in the inherited operator field, so all later calls share
    // one operator bound to this account.
    if (this.operator == null) {
      this.operator = new GrauDataOperator(this);
    }
    return this.operator;
  }

  @Override
  public void authorizeRequest(HttpRequest request) {
    // Basic authentication uses the username and password as read at the moment each request is
    // prepared.
    request.setAuthentication(new AuthConfig(getUsername(), getPassword(), AuthType.BASIC));
  }

  @Override
  public void login(CancelToken cancelToken) {
    checkServerProvider(StorageType.GRAUDATA, new CredentialsCallback() {
      @Override
      public void onCredentialsReceived(final String baseUrl, final String username, final String password) {
        runInThread(new Runnable() {

          @Override
          public void run() {
            try {
              // Only a CertificateException reaches the catch below; checkCredentials has already
              // reported every other outcome to the listener.
              checkCredentials(baseUrl, username, password);
            } catch (CertificateException certificateException) {
              //ask user for confirmation of custom ssl certificate
              confirmCertificate(StorageType.GRAUDATA, certificateException.getResponse(), new CertificateCallback() {
                @Override
                public void onCertificateDecision(final boolean certificate, final boolean storageRequested) {
                  runInThread(new Runnable() {
                    @Override
                    public void run() {
                      // The thumbprint is taken from the response carried by the first exception,
                      // so the retry uses the certificate that made the first check fail.
                      handleAuthResult(baseUrl, username, password, certificateException.getResponse().getThumbprint(), certificate, storageRequested);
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
   * A CertificateException is rethrown instead of reported. Because it is a NetworkException
   * subtype, the general catch would otherwise turn it into onAuthenticationFailed and
   * login could never start the confirmation. All other outcomes are reported to
   * authCompletionListener here.
   */
  final void checkCredentials(String baseUrl, String username, String password) throws CertificateException {
    try {
      // The first attempt passes a null thumbprint; only handleAuthResult supplies one.
      if (connect(baseUrl, username, password, null)) {
        this.authCompletionListener.onAuthenticationSuccess();
      } else {
        this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("input check failed"));
      }
    } catch (NetworkException e) {
      if (e instanceof CertificateException) {
        throw (CertificateException) e;
      }
      this.authCompletionListener.onAuthenticationFailed(e);
    }
  }

  final void handleAuthResult(String baseUrl, String username, String password, String certificateThumbprint, boolean certificate, boolean storageRequested) {
    try {
      // An abort request overrides the certificate answer: when storageRequested is true,
      // connect is never called and only onAuthenticationAborted fires.
      if (storageRequested) {
        this.authCompletionListener.onAuthenticationAborted();
        return;
      }
      //user wants certificate and check was successfull
      if (certificate && connect(baseUrl, username, password, certificateThumbprint)) {
        this.authCompletionListener.onAuthenticationSuccess();
        //user didn't want certificate or check failed, so inform about that
      } else {
        this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("custom certificate not accepted or input check failed"));
      }
    } catch (NetworkException e) {
      this.authCompletionListener.onAuthenticationFailed(e);
    }
  }

  @Override
  public String toString() {
    try {
      Map<String, String> info = new HashMap<>();
      // Username and password pass through a Logger helper, while base URL and thumbprint are
      // stored as is. A JsonException falls back to the inherited toString.
      info.put("storageType", StorageType.GRAUDATA.toString());
      info.put("username", Logger.obfuscate(getUsername()));
      info.put("password", Logger.obfuscate(getPassword()));
      info.put("baseUrl", getBaseUrl());
      info.put("certificateThumbprint", getCertificateThumbprint());
      return JsonMapper.INSTANCE.toJson(info);
    } catch (JsonException e) {
      return super.toString();
    }
  }
}
