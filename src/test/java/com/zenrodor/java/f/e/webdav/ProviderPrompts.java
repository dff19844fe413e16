package com.zenrodor.java.f.e.webdav;

import com.zenrodor.java.cloud.callback.AuthenticationListener;
import com.zenrodor.java.network.CertificateInfo;
import com.zenrodor.java.storage.event.StorageEventBus;
import com.zenrodor.java.storage.event.provider.ProviderCertificateEvent;
import com.zenrodor.java.storage.event.provider.ProviderServerUserPasswordEvent;
import com.zenrodor.java.storage.event.provider.ProviderPathsEvent;
import com.zenrodor.java.storage.event.provider.ProviderUserPasswordEvent;

import net.engio.mbassy.listener.Handler;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for part 002's screens during a provider's sign-in: answers the credential and
 * certificate questions and the choice of a bucket that the providers publish on the storage
 * event bus, and records how the sign-in ended ("success", "cancelled" or the error).
 */
public final class ProviderPrompts implements AutoCloseable, AuthenticationListener {
    private final String[] credentials;
    private final boolean trustCertificate;
    /** the certificates the user was asked to trust */
    public final List<CertificateInfo> askedToTrust = new CopyOnWriteArrayList<>();
    private final CompletableFuture<Object> outcome = new CompletableFuture<>();
    /** the entry the user picks when asked to choose one (a bucket) */
    private volatile String choice;

    /**
     * @param credentials what the user types: address, name and password for the servers the
     *                    user names, or name and password for fixed-address providers
     */
    public ProviderPrompts(boolean trustCertificate, String... credentials) {
        this.credentials = credentials;
        this.trustCertificate = trustCertificate;
        StorageEventBus.getBus().subscribe(this);
    }

    @Handler
    public void serverCredentials(ProviderServerUserPasswordEvent event) {
        event.getServerUserPasswordCallback().onCredentials(credentials[0], credentials[1], credentials[2]);
    }

    @Handler
    public void credentials(ProviderUserPasswordEvent event) {
        event.getUserPasswordCallback().onCredentials(credentials[0], credentials[1]);
    }

    /** picks this entry when a list (of buckets) is offered */
    public ProviderPrompts choosing(String entry) {
        choice = entry;
        return this;
    }

    @Handler
    public void choice(ProviderPathsEvent event) {
        event.getCallback().onSelected(event.getPaths().indexOf(choice));
    }

    @Handler
    public void certificate(ProviderCertificateEvent event) {
        askedToTrust.add(event.getCertificateInfo());
        event.getCertificateCallback().onStateChanged(trustCertificate, false);
    }

    /** how the sign-in ended: "success", "cancelled" or the error */
    public Object outcome() throws Exception {
        return outcome(10);
    }

    /** the same, for sign-ins that take longer */
    public Object outcome(int seconds) throws Exception {
        return outcome.get(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void onAuthenticationSuccess() {
        outcome.complete("success");
    }

    @Override
    public void onRefreshed() {
        outcome.complete("success");
    }

    @Override
    public void onCancelled() {
        outcome.complete("cancelled");
    }

    @Override
    public void onError(Exception exception) {
        outcome.complete(exception);
    }

    @Override
    public void close() {
        StorageEventBus.getBus().unsubscribe(this);
    }
}
