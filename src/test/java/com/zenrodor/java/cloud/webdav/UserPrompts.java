package com.zenrodor.java.cloud.webdav;

import com.zenrodor.java.auth.callback.AuthCallback;
import com.zenrodor.java.event2.EventBus;
import com.zenrodor.java.network.certificate.CertificateInfo;
import com.zenrodor.java.storage.event.message.ItemEvent;
import com.zenrodor.java.storage.event.message.ListEvent;
import com.zenrodor.java.storage.event.message.ProgressEvent;
import com.zenrodor.java.storage.event.message.ResultEvent;

import net.engio.mbassy.listener.Handler;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the window of part 001 during an account's sign-in: answers the credential and
 * certificate questions and the choice of a bucket that the authenticators publish on the event
 * bus, and records how the sign-in ended ("success", "cancelled" or the failure's exception).
 */
public final class UserPrompts implements AutoCloseable, AuthCallback {
    private final String[] credentials;
    private final boolean trustCertificate;
    /** the certificates the user was asked to trust */
    public final List<CertificateInfo> askedToTrust = new CopyOnWriteArrayList<>();
    private final CompletableFuture<Object> outcome = new CompletableFuture<>();
    /** the entry the user picks when asked to choose one (a bucket) */
    private volatile String choice;

    /**
     * @param credentials what the user types: address, name and password for the servers the
     *                    user names, or the pair (name, password) for fixed-address providers
     */
    public UserPrompts(boolean trustCertificate, String... credentials) {
        this.credentials = credentials;
        this.trustCertificate = trustCertificate;
        EventBus.getInstance().subscribe(this);
    }

    @Handler
    public void credentials(ProgressEvent event) {
        event.getCallback().onCredentialsReceived(credentials[0], credentials[1], credentials[2]);
    }

    @Handler
    public void pair(ItemEvent event) {
        event.getCallback().onPairReceived(credentials[0], credentials[1]);
    }

    /** picks this entry when a list (of buckets) is offered */
    public UserPrompts choosing(String entry) {
        choice = entry;
        return this;
    }

    @Handler
    public void choice(ListEvent event) {
        event.getCallback().onResultCode(event.getEntries().indexOf(choice));
    }

    @Handler
    public void certificate(ResultEvent event) {
        askedToTrust.add(event.getCertificateInfo());
        event.getCallback().onCertificateDecision(trustCertificate, false);
    }

    /** how the sign-in ended: "success", "cancelled" or the exception */
    public Object outcome() throws Exception {
        return outcome(10);
    }

    /** the same, for sign-ins that take longer (the client backs off and retries a 403 five times, ~31 s) */
    public Object outcome(int seconds) throws Exception {
        return outcome.get(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void onAuthenticationSuccess() {
        outcome.complete("success");
    }

    @Override
    public void onAuthenticationFailure() {
        outcome.complete(new Exception("failure"));
    }

    @Override
    public void onAuthenticationCancel() {
        outcome.complete("cancelled");
    }

    @Override
    public void onError(Exception e) {
        outcome.complete(e);
    }

    @Override
    public void close() {
        EventBus.getInstance().unsubscribe(this);
    }
}
