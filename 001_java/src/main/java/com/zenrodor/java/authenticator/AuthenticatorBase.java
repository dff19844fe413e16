/*
 * Shared base for authenticators that stores the login completion callback and offers helpers to
 * run work on a new thread and to publish events. Each publish helper wraps a storage type, a
 * callback and any extra data into its own event class and posts it asynchronously on the EventBus
 * singleton. The call therefore returns before subscribers handle the event, and the callback
 * travels inside the event for the receiver to answer.
 */
package com.zenrodor.java.authenticator;

import com.zenrodor.java.network.certificate.CertificateInfo;
import com.zenrodor.java.auth.callback.AuthCallback;
import com.zenrodor.java.storage.callback.CertificateCallback;
import com.zenrodor.java.auth.callback.CredentialsCallback;
import com.zenrodor.java.auth.callback.ResultCodeCallback;
import com.zenrodor.java.auth.callback.ResultListener;
import com.zenrodor.java.storage.callback.StatusCallback;
import com.zenrodor.java.auth.callback.TokenCallback;
import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.event2.EventBus;
import com.zenrodor.java.storage.event.message.ErrorEvent;
import com.zenrodor.java.storage.event.message.ItemEvent;
import com.zenrodor.java.storage.event.message.ListEvent;
import com.zenrodor.java.storage.event.message.NamedEvent;
import com.zenrodor.java.storage.event.message.ProgressEvent;
import com.zenrodor.java.storage.event.message.ResultEvent;
import com.zenrodor.java.storage.event.message.StatusEvent;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.network.HostMapping;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public abstract class AuthenticatorBase implements Authenticator2 {

    /**
     * Filled only by setAuthCompletionListener and excluded from JSON, so a deserialized
     * authenticator holds null here until the listener is set again.
     */
    @JsonIgnore
    public AuthCallback authCompletionListener;

    protected AuthenticatorBase() {
    }

    @Override
    public void setAuthCompletionListener(AuthCallback handler) {
        this.authCompletionListener = handler;
    }

    public void runAsync(Runnable method) {
        // Starts a fresh, unpooled thread on each call and returns at once; nothing joins it, and
        // an exception thrown by the runnable ends only that thread.
        new Thread(method).start();
    }

    protected void publishStatusEvent(StorageType type, StatusCallback callback) {
        EventBus.getInstance().publishAsync(new StatusEvent(type, callback));
    }


    public void publishResultEvent(StorageType type, CertificateInfo info, CertificateCallback callback) {
        EventBus.getInstance().publishAsync(new ResultEvent(type, info, callback));
    }

    protected void publishErrorEvent(StorageType type, TokenCallback callback) {
        EventBus.getInstance().publishAsync(new ErrorEvent(type, callback));
    }

    protected void publishListEvent(StorageType type, List<String> data, ResultCodeCallback callback) {
        EventBus.getInstance().publishAsync(new ListEvent(type, data, callback));
    }

    protected void publishProgressEvent(StorageType type, CredentialsCallback callback) {
        EventBus.getInstance().publishAsync(new ProgressEvent(type, callback));
    }

    protected void publishItemEvent(StorageType type, ResultListener callback) {
        EventBus.getInstance().publishAsync(new ItemEvent(type, callback));
    }

    /**
     * Public like publishResultEvent, so code outside subclasses can post this event as well.
     */
    public void publishNamedEvent(StorageType type, String name, ValidationCallback callback) {
        EventBus.getInstance().publishAsync(new NamedEvent(type, name, callback));
    }

    // The names the provider authenticators call the members above by.

    public void execute(Runnable method) {
        runAsync(method);
    }

    public void runInThread(Runnable method) {
        runAsync(method);
    }

    public void runInBackground(Runnable method) {
        runAsync(method);
    }

    public void runOnUiThread(Runnable method) {
        runAsync(method);
    }

    public void runCallback(Runnable method) {
        runAsync(method);
    }

    protected void startPairing(StorageType type, ResultListener callback) {
        publishItemEvent(type, callback);
    }

    protected void requestInput(StorageType type, TokenCallback callback) {
        publishErrorEvent(type, callback);
    }

    /**
     * Asks the window for the parameters stored for this provider (answered through the callback,
     * null when there are none).
     */
    protected void loadTokens(StorageType type, StatusCallback callback) {
        publishStatusEvent(type, callback);
    }

    protected void checkProvider(StorageType type, ResultListener callback) {
        publishItemEvent(type, callback);
    }

    protected void requestCredentials(StorageType type, ResultListener callback) {
        publishItemEvent(type, callback);
    }

    protected void authenticate(StorageType type, ResultListener callback) {
        publishItemEvent(type, callback);
    }

    protected void checkServerProvider(StorageType type, CredentialsCallback callback) {
        publishProgressEvent(type, callback);
    }

    protected void requestServerCredentials(StorageType type, CredentialsCallback callback) {
        publishProgressEvent(type, callback);
    }

    public void confirmCertificate(StorageType type, CertificateInfo info, CertificateCallback callback) {
        publishResultEvent(type, info, callback);
    }

    public void requestCertificateTrust(StorageType type, CertificateInfo info, CertificateCallback callback) {
        publishResultEvent(type, info, callback);
    }

    /**
     * Asks the window to open the authorization page; the url follows the host setting.
     */
    public void openAuthorizationUrl(StorageType type, String url, RedirectUriListener listener) {
        EventBus.getInstance().publishAsync(new NamedEvent(type, HostMapping.map(url), listener));
    }

}
