package com.zenrodor.java.protection;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.util.Codec;
import com.zenrodor.java.protection.model.state.Details;
import com.zenrodor.java.c.h.protection.Response2;
import com.zenrodor.java.c.h.protection.SyncItemRef;
import com.zenrodor.java.c.h.protection.SyncItemState;
import com.zenrodor.java.settings.AccountHandler;
import com.zenrodor.java.security.PassphraseHasher;
import com.zenrodor.java.c.e.errors.ConnectionException;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.Locale;

public class ProtectionService {

    final BehaviorSubject<Response2> state = BehaviorSubject.createDefault(new Response2(SyncItemRef.Initial, null));
    private final PublishSubject<SyncItemState> events = PublishSubject.create();

    final AccountHandler settings;

    public ProtectionService(LifecycleSource lifecycle, AccountHandler settings) {
        this.settings = settings;

        this.getEventSubject()
                .withLatestFrom(this.getStateSubject(), StateCombiner.lambdaFactory$())
                .filter(RequestFilter.lambdaFactory$())
                .map(MemberMapper.lambdaFactory$())
                .filter(IgnoredFilter.lambdaFactory$())
                .map(ItemMapper.create(this))
                .subscribe(this.state);

        this.getEventSubject()
                .withLatestFrom(this.getStateSubject(), StateCombiner.lambdaFactory$())
                .filter(RequestFilter.lambdaFactory$())
                .map(MemberMapper.lambdaFactory$())
                .filter(QuotaFilter.lambdaFactory$())
                .doOnNext(ItemConsumer.create(settings))
                .doOnNext(ProtectedStateConsumer.of(this))
                .map(ProtectionStateMapper.of(this))
                .map(ProtectionResultMapper.of(this, settings))
                .subscribe(this.state);

        lifecycle.observe()
                .filter(AqFilter.lambdaFactory$())
                .withLatestFrom(this.getStateSubject(), AqCombiner.lambdaFactory$())
                .filter(ResponseFilter.lambdaFactory$())
                .filter(OwnerFilter.create(this))
                .map(AqMapper.create(this))
                .subscribe(this.state);

        lifecycle.observe()
                .filter(AqFilter2.lambdaFactory$())
                .withLatestFrom(this.getStateSubject(), StateCombiner2.lambdaFactory$())
                .filter(TransferFilter.lambdaFactory$())
                .filter(AccountStateFilter.create(this))
                .map(AccountStateMapper.create(this))
                .subscribe(this.state);

        lifecycle.observe()
                .filter(SessionFilter2.lambdaFactory$())
                .map(SessionMapper.create(settings))
                .subscribe(AccountConsumer.create(this));

        lifecycle.observe()
                .filter(ActiveSessionFilter.lambdaFactory$())
                .map(SessionMapper2.lambdaFactory$())
                .doOnNext(SyncConsumer.create(this))
                .map(SyncMapper.create(this))
                .subscribe(this.state);

        lifecycle.observe()
                .filter(ValidSessionFilter.lambdaFactory$())
                .map(SessionHandlerMapper.create(settings))
                .doOnNext(StateConsumer.create(this))
                .map(SyncMapper2.create(this))
                .subscribe(this.state);
    }

    public Observable<SyncItemRef> observeState() {
        return this.state.map(KeyMapper.lambdaFactory$())
                .distinctUntilChanged();
    }

    public Observable<Details> observeStatus() {
        return this.state.map(TokenMapper.lambdaFactory$());
    }

    public Observable<Response2> getStateSubject() {
        return this.state;
    }

    private Observable<SyncItemState> getEventSubject() {
        return this.events;
    }

    public Completable awaitStateChange(SyncItemRef oldState) {
        return this.getStateSubject()
                .map(TokenMapper2.lambdaFactory$())
                .skipWhile(ItemFilter.create(oldState))
                .take(1)
                .ignoreElements();
    }

    public Completable start() {
        return Observable.create(StateSubscriber.create(this))
                .doOnNext(SubjectConsumer.create(this.state))
                .ignoreElements();
    }

    public void postEvent(SyncItemState event) {
        this.events.onNext(event);
    }

    final boolean verifyInput(SyncItemState input) {
        if (input.getValue() == null || input.getValue().trim().equals("")) {
            return false;
        }

        switch (input.getProtectionType()) {
            case Passphrase:
                try {
                    final String authorization = new PassphraseHasher().hash(input.getValue(), Codec.decode(this.settings.getPassphraseSalt(), 0), this.settings.getPassphraseIterations());
                    return authorization.equals(this.settings.getPassphraseHash());
                } catch (ConnectionException e) {
                    Logger.getInstance().error(String.format("protection-service verify-protection-result | passphrase"), e);
                    return false;
                }
            case Passcode:
                return input.getValue().equals(this.settings.getPasscode());
            case Fingerprint:
                return Boolean.parseBoolean(input.getValue()) && this.settings.isFingerprintEnabled();
        }

        throw new IllegalArgumentException();
    }

    public static final int PROTECTION_DELAY_MS = 5000;

    final Response2 createState(SyncItemRef state, boolean protect) {
        Details status = new Details(this.settings, protect);
        return new Response2(state, status);
    }

    private void updateProtectionTime(SyncInterval delay) {
        final Date now = new Date();
        final long protection = now.getTime() + delay.getTime();
        Logger.getInstance().info(String.format(Locale.US, "protection-service update-protection-time | delay %d protection-time %d", delay.getTime(), protection));
        settings.setProtectionTime(protection);
    }

    final boolean shouldProtect() {
        boolean shouldProtect = false;

        if (this.isProtectionEnabled()) {
            Logger.getInstance().info(String.format("protection-service should-protect | protection enabled"));
            final Date now = new Date();

            final long protectionAtMs = this.settings.getProtectionTime();
            shouldProtect = now.getTime() > protectionAtMs;
        }

        Logger.getInstance().info(String.format("protection-service should-protect | result %s", shouldProtect));

        return shouldProtect;
    }

    private boolean isProtectionEnabled() {
        return this.settings.isPassphraseEnabled() || this.settings.isPasscodeEnabled() || this.settings.isFingerprintEnabled();
    }
}
