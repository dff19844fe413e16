/*
 * Account for a WebDAV storage at one fixed server address. login gets a username and
 * password from checkProvider, then checkConnection runs inside runInThread and probes that
 * address with connect. The outcome goes to the inherited authCompletionListener. getOperator
 * creates the matching LivedriveOperator on demand, authorizeRequest adds the stored credentials to
 * requests, and toString produces a JSON summary.
 */
package com.zenrodor.java.cloud.providers.webdav.livedrive;

import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ResultListener;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.cloud.webdav.AbstractWebDavAccount;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.AuthConfig;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class LivedriveStorage extends AbstractWebDavAccount {


  public LivedriveStorage() {
    super();
  }

  /**
   * Deserialization entry point; the four JSON properties go unchanged to the parent constructor.
   */
  @JsonCreator
  private LivedriveStorage(@JsonProperty("baseUrl") final String baseUrlEncrypted, @JsonProperty("username") final String usernameEncrypted, @JsonProperty("password") final String passwordEncrypted, @JsonProperty("certificateThumbprint") final String certificateThumbprintEncrypted) {
    super(baseUrlEncrypted, usernameEncrypted, passwordEncrypted, certificateThumbprintEncrypted);
  }

  @Override
  public CloudOperator getOperator() {
    // The operator is created once and kept in the inherited operator field, so repeated calls
    // return the same instance.
    if (this.operator == null) {
      this.operator = new LivedriveOperator(this);
    }
    return this.operator;
  }

  @Override
  public void authorizeRequest(HttpRequest request) {
    // Each request is given HTTP Basic authentication from the username and password current at
    // call time.
    request.setAuthentication(new AuthConfig(getUsername(), getPassword(), AuthType.BASIC));
  }

  @Override
  public void login(CancelToken cancelToken) {
    checkProvider(StorageType.LIVEDRIVE, new ResultListener() {
      @Override
      public void onPairReceived(final String username, final String password) {
        runInThread(new Runnable() {

          @Override
          public void run() {
            // The check runs in the Runnable passed to runInThread rather than inside the
            // credentials callback itself.
            checkConnection(username, password);
          }
        });
      }
    });
  }

  final void checkConnection(String username, String password) {
    try {
      // The address is fixed and the thumbprint is null, so only the credentials decide the
      // result. A false return is reported as an InvalidInputException and a NetworkException is
      // forwarded as the cause, giving one listener call per check.
      if (connect("https://webdav.livedrive.com", username, password, null)) {
        this.authCompletionListener.onAuthenticationSuccess();
      } else {
        this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("input check failed"));
      }
    } catch (NetworkException e) {
      this.authCompletionListener.onAuthenticationFailed(e);
    }
  }

  @Override
  public String toString() {
    try {
      // Username and password are passed through a Logger helper before going into the map; base
      // URL and thumbprint are copied as they are. If serialization throws, the inherited toString
      // is used.
      Map<String, String> info = new HashMap<>();
      info.put("storageType", StorageType.LIVEDRIVE.toString());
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
