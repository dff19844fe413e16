/*
 * Account for a WebDAV storage that always uses one fixed server address. login gets a
 * username and password through checkProvider, then runs checkConnection inside runInThread.
 * checkConnection probes the fixed address with connect and reports the result to the inherited
 * authCompletionListener. getOperator builds the matching GmxOperator on demand, authorizeRequest
 * attaches the stored credentials to each request, and toString renders a JSON summary of the
 * account.
 */
package com.zenrodor.java.cloud.providers.webdav.gmx;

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

public class GmxStorage extends AbstractWebDavAccount {


  public GmxStorage() {
    super();
  }

  /**
   * Deserialization entry point: the four JSON properties are handed unchanged to the parent
   * constructor, which decides how they are stored.
   */
  @JsonCreator
  private GmxStorage(@JsonProperty("baseUrl") final String baseUrlEncrypted, @JsonProperty("username") final String usernameEncrypted, @JsonProperty("password") final String passwordEncrypted, @JsonProperty("certificateThumbprint") final String certificateThumbprintEncrypted) {
    super(baseUrlEncrypted, usernameEncrypted, passwordEncrypted, certificateThumbprintEncrypted);
  }

  @Override
  public CloudOperator getOperator() {
    // The operator is built on the first call and cached in the inherited operator field, so every
    // later call returns the same instance bound to this account.
    if (this.operator == null) {
      this.operator = new GmxOperator(this);
    }
    return this.operator;
  }

  @Override
  public void authorizeRequest(HttpRequest request) {
    // Every request gets HTTP Basic authentication from the username and password as they stand
    // when this is called, not from values captured earlier.
    request.setAuthentication(new AuthConfig(getUsername(), getPassword(), AuthType.BASIC));
  }

  @Override
  public void login(CancelToken cancelToken) {
    checkProvider(StorageType.GMX, new ResultListener() {
      @Override
      public void onPairReceived(final String username, final String password) {
        runInThread(new Runnable() {

          @Override
          public void run() {
            // The connection check runs in the Runnable handed to runInThread, not directly in the
            // credentials callback.
            checkConnection(username, password);
          }
        });
      }
    });
  }

  final void checkConnection(String username, String password) {
    try {
      // Only the credentials vary here; the thumbprint argument is null. A false result becomes an
      // InvalidInputException and a thrown NetworkException is passed on as the cause, so each
      // check makes exactly one listener call.
      if (connect("https://webdav.mc.gmx.net:443", username, password, null)) {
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
      // Username and password go through a Logger helper before entering the map, while base URL
      // and thumbprint go in as they are. If JSON conversion throws, the inherited toString is
      // returned instead.
      Map<String, String> info = new HashMap<>();
      info.put("storageType", StorageType.GMX.toString());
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
