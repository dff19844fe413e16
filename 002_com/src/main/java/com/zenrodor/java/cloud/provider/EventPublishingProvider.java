/*
 * Base for authenticators that need the user during login. Each request for an account choice,
 * certificate decision, input field, list choice, credentials or authorization URL is wrapped with
 * its callback in a provider event and posted asynchronously on the shared StorageEventBus. The
 * answer comes back later through that callback, not as a return value. Most other method names
 * here are aliases for these few publishers, and runAsync starts background work on a new thread.
 */
package com.zenrodor.java.cloud.provider;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrodor.java.cloud.callback.AccountCallback;
import com.zenrodor.java.cloud.callback.AuthenticationListener;
import com.zenrodor.java.callbacks.CustomCertificateCallback;
import com.zenrodor.java.callbacks.InputFieldCallback;
import com.zenrodor.java.callbacks.ListSelectionCallback;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.callbacks.ServerUserPasswordCallback;
import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.storage.event.StorageEventBus;
import com.zenrodor.java.storage.event.provider.ProviderDataEvent;
import com.zenrodor.java.storage.event.provider.ProviderCertificateEvent;
import com.zenrodor.java.storage.event.provider.ProviderInputFieldEvent;
import com.zenrodor.java.storage.event.provider.ProviderServerUserPasswordEvent;
import com.zenrodor.java.storage.event.provider.ProviderPathsEvent;
import com.zenrodor.java.storage.event.provider.ProviderUserPasswordEvent;
import com.zenrodor.java.storage.event.provider.ProviderUriEvent;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.network.CertificateInfo;
import com.zenrodor.java.network.HostMapping;

import java.util.List;

public abstract class EventPublishingProvider implements Authenticator {
    /**
     * Both listener fields hold the same object, and setListener assigns them together. JsonIgnore
     * keeps them out of stored data, so a restored authenticator has no listener until setListener
     * is called again.
     */
    @JsonIgnore
    public AuthenticationListener listener;

    // some providers read the listener under this name
    @JsonIgnore
    public AuthenticationListener authenticationListener;

    protected EventPublishingProvider() {
    }

    @Override
    public void setListener(AuthenticationListener authenticationListener) {
        this.listener = authenticationListener;
        this.authenticationListener = authenticationListener;
    }

    /**
     * Starts a new, unpooled thread on every call and returns at once; the caller gets no handle
     * to join or stop it.
     */
    public void runAsync(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Each publisher only posts its event; the result returns through the callback packed inside
     * it.
     */
    protected void publishAccountEvent(StorageType storageType, AccountCallback callback) {
        StorageEventBus.getBus().publishAsync(new ProviderDataEvent(storageType, callback));
    }

    public void publishCertificateEvent(StorageType storageType, CertificateInfo certificateInfo, CustomCertificateCallback callback) {
        StorageEventBus.getBus().publishAsync(new ProviderCertificateEvent(storageType, certificateInfo, callback));
    }

    protected void publishInputEvent(StorageType storageType, InputFieldCallback callback) {
        StorageEventBus.getBus().publishAsync(new ProviderInputFieldEvent(storageType, callback));
    }

    /**
     * The string list is passed through unchanged as the choices offered; the pick comes back
     * through the ListSelectionCallback.
     */
    protected void publishListEvent(StorageType storageType, List<String> listSelectionCallbacks, ListSelectionCallback callback) {
        StorageEventBus.getBus().publishAsync(new ProviderPathsEvent(storageType, listSelectionCallbacks, callback));
    }

    protected void publishServerCredentialsEvent(StorageType storageType, ServerUserPasswordCallback callback) {
        StorageEventBus.getBus().publishAsync(new ProviderServerUserPasswordEvent(storageType, callback));
    }

    protected void publishCredentialsEvent(StorageType storageType, UserPasswordCallback callback) {
        StorageEventBus.getBus().publishAsync(new ProviderUserPasswordEvent(storageType, callback));
    }

    public void publishAuthorizationUrlEvent(StorageType storageType, String url, RedirectUriListener redirectUriListener) {
        // the authorize URL follows the host setting (zenrodor.hosts)
        StorageEventBus.getBus().publishAsync(new ProviderUriEvent(storageType, HostMapping.map(url), redirectUriListener));
    }

    // The providers call the events above by the job they do for them:

    public void runInBackground(Runnable runnable) {
        // runInBackground and execute both forward to runAsync, so each call also starts a new
        // thread.
        runAsync(runnable);
    }

    public void execute(Runnable runnable) {
        this.runAsync(runnable);
    }

    protected void startAuthentication(StorageType storageType, AccountCallback callback) {
        this.publishAccountEvent(storageType, callback);
    }

    /**
     * Both certificate aliases post the same ProviderCertificateEvent, so a subscriber cannot tell
     * which name was called.
     */
    public void requestCertificateDecision(StorageType storageType, CertificateInfo certificateInfo, CustomCertificateCallback callback) {
        this.publishCertificateEvent(storageType, certificateInfo, callback);
    }

    public void requestCustomCertificate(StorageType storageType, CertificateInfo certificateInfo, CustomCertificateCallback callback) {
        this.publishCertificateEvent(storageType, certificateInfo, callback);
    }

    protected void requestInput(StorageType storageType, InputFieldCallback callback) {
        this.publishInputEvent(storageType, callback);
    }

    protected void requestSelection(StorageType storageType, List<String> items, ListSelectionCallback callback) {
        this.publishListEvent(storageType, items, callback);
    }

    protected void requestServerCredentials(StorageType storageType, ServerUserPasswordCallback callback) {
        this.publishServerCredentialsEvent(storageType, callback);
    }

    /**
     * The overload is chosen at compile time by callback type: a UserPasswordCallback posts a
     * user/password event, and a ServerUserPasswordCallback posts the server variant.
     */
    protected void requestCredentials(StorageType storageType, UserPasswordCallback callback) {
        this.publishCredentialsEvent(storageType, callback);
    }

    protected void requestCredentials(StorageType storageType, ServerUserPasswordCallback callback) {
        this.publishServerCredentialsEvent(storageType, callback);
    }

    /**
     * Posts the same event that requestCredentials posts for a UserPasswordCallback.
     */
    protected void registerCallback(StorageType storageType, UserPasswordCallback callback) {
        this.publishCredentialsEvent(storageType, callback);
    }

    /**
     * This and the four methods after it all forward to publishAuthorizationUrlEvent, so each
     * posts the same host-mapped ProviderUriEvent.
     */
    public void openAuthorizationUrl(StorageType storageType, String url, RedirectUriListener redirectUriListener) {
        this.publishAuthorizationUrlEvent(storageType, url, redirectUriListener);
    }

    public void publishAuthEvent(StorageType storageType, String url, RedirectUriListener redirectUriListener) {
        this.publishAuthorizationUrlEvent(storageType, url, redirectUriListener);
    }

    public void requestAuthorization(StorageType storageType, String url, RedirectUriListener redirectUriListener) {
        this.publishAuthorizationUrlEvent(storageType, url, redirectUriListener);
    }

    public void openAuthorizationPage(StorageType storageType, String url, RedirectUriListener redirectUriListener) {
        this.publishAuthorizationUrlEvent(storageType, url, redirectUriListener);
    }

    public void authorize(StorageType storageType, String url, RedirectUriListener redirectUriListener) {
        this.publishAuthorizationUrlEvent(storageType, url, redirectUriListener);
    }
}
