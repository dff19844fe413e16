/*
 * Holds the app-lock state as a replaying stream of Response2 values that starts at Initial,
 * driven by unlock attempts from postEvent and lifecycle events from a LifecycleSource. The
 * constructor subscribes the state subject to pipelines over both inputs, and each pipeline turns
 * its input into a new state. A checked attempt first pushes a Protected state flagged for
 * protection; then verifyInput decides, and ProtectionResultMapper either releases and clears the
 * failure count or stays Protected and counts a failure. Lock deadlines live in LockSettings as a
 * protection time that updateProtectionTime sets and shouldProtect reads.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.c.h.protection.ProtectionSettings;
import com.zenrodor.java.c.h.protection.Response2;
import com.zenrodor.java.c.h.protection.SyncItemRef;
import com.zenrodor.java.c.h.protection.SyncItemState;
import com.zenrodor.java.settings.LockSettings;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.c.e.errors.ConnectionException;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import com.zenrodor.java.common.collection.Member;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.Locale;

public class ProtectionService {

    /**
     * Package-private so stream helpers in this package can push into it. As a BehaviorSubject it
     * replays the latest state, so subscribers and withLatestFrom always have a value, starting at
     * Initial with no status.
     */
    final BehaviorSubject<Response2> state = BehaviorSubject.createDefault(new Response2(SyncItemRef.Initial, null));
    /**
     * Attempts are not replayed: an attempt posted while no pipeline is subscribed would be lost,
     * but the constructor subscribes two before returning.
     */
    private final PublishSubject<SyncItemState> events = PublishSubject.create();

    final LockSettings settings;

    public ProtectionService(LifecycleSource lifecycle, LockSettings settings) {
        this.settings = settings;

        // Both attempt pipelines pair each attempt with the latest state; withLatestFrom has a
        // value from the start because the state subject is seeded.
        this.getEventSubject()
                .withLatestFrom(this.getStateSubject(), StateCombiner.getInstance())
                .filter(RequestFilter.getInstance())
                .map(MemberMapper.getInstance())
                .filter(IgnoredFilter.getInstance())
                .map(ItemMapper.create(this))
                .subscribe(this.state);

        // Before verification this pipeline emits a Protected state with protect true, so that
        // state always comes ahead of the outcome state built from verifyInput's Boolean.
        this.getEventSubject()
                .withLatestFrom(this.getStateSubject(), StateCombiner.getInstance())
                .filter(RequestFilter.getInstance())
                .map(MemberMapper.getInstance())
                .filter(QuotaFilter.getInstance())
                .doOnNext(ItemConsumer.create(settings))
                .doOnNext(ProtectedStateConsumer.of(this))
                .map(ProtectionStateMapper.of(this))
                .map(ProtectionResultMapper.of(this, settings))
                .subscribe(this.state);

        // Each lifecycle pipeline subscribes to a BehaviorSubject, so it receives the source's
        // latest event (Start on a fresh source) while this constructor runs and may change the
        // state before it returns.
        lifecycle.observe()
                .filter(LockOnForegroundFilter.getInstance())
                .withLatestFrom(this.getStateSubject(), ForegroundStateCombiner.getInstance())
                .filter(ResponseFilter.instance())
                .filter(OwnerFilter.create(this))
                .map(ProtectMapper.create(this))
                .subscribe(this.state);

        lifecycle.observe()
                .filter(ReleaseOnForegroundFilter.getInstance())
                .withLatestFrom(this.getStateSubject(), ReleaseStateCombiner.getInstance())
                .filter(TransferFilter.getInstance())
                .filter(AccountStateFilter.create(this))
                .map(AccountStateMapper.create(this))
                .subscribe(this.state);

        lifecycle.observe()
                .filter(SuspendFilter.getInstance())
                .map(SessionMapper.create(settings))
                .subscribe(AccountConsumer.create(this));

        lifecycle.observe()
                .filter(ActiveSessionFilter.getInstance())
                .map(ImmediateDelayMapper.getInstance())
                .doOnNext(SyncConsumer.create(this))
                .map(SyncMapper.create(this))
                .subscribe(this.state);

        lifecycle.observe()
                .filter(ValidSessionFilter.getInstance())
                .map(SessionHandlerMapper.create(settings))
                .doOnNext(StateConsumer.create(this))
                .map(ReleaseMapper.create(this))
                .subscribe(this.state);
    }

    /**
     * Drops consecutive repeats of the same reference, so two Protected states in a row, as after
     * a failed attempt, emit once.
     */
    public Observable<SyncItemRef> observeState() {
        return this.state.map(KeyMapper.getInstance())
                .distinctUntilChanged();
    }

    /**
     * Emits on every state, including repeats of the same phase, since there is no distinct step.
     */
    public Observable<ProtectionSettings> observeStatus() {
        return this.state.map(TokenMapper.getInstance());
    }

    public Observable<Response2> getStateSubject() {
        return this.state;
    }

    private Observable<SyncItemState> getEventSubject() {
        return this.events;
    }

    /**
     * Because the subject replays its current value, the check starts with the present state;
     * take(1) completes on the first state no longer skipped, and ignoreElements drops its value.
     */
    public Completable awaitStateChange(SyncItemRef oldState) {
        return this.getStateSubject()
                .map(PhaseMapper.getInstance())
                .skipWhile(ItemFilter.create(oldState))
                .take(1)
                .ignoreElements();
    }

    /**
     * Each subscription runs the subscriber again, and doOnNext forwards every produced state into
     * the state subject before the Completable finishes.
     */
    public Completable start() {
        return Observable.create(StateSubscriber.create(this))
                .doOnNext(SubjectConsumer.create(this.state))
                .ignoreElements();
    }

    /**
     * Runs the attempt pipelines synchronously on the calling thread, since the constructor
     * applies no scheduler.
     */
    public void postEvent(SyncItemState event) {
        this.events.onNext(event);
    }

    /**
     * Only a non-blank value that matches the stored credential for its method gives true; a
     * method outside the three cases throws.
     */
    final boolean verifyInput(SyncItemState input) {
        // Null, empty or whitespace-only values fail before any method is tried; for example, "  "
        // trims to "".
        if (input.getValue() == null || input.getValue().trim().equals("")) {
            return false;
        }

        switch (input.getMethod()) {
            case Passphrase:
                try {
                    // The attempt is hashed with the stored Base64 salt and iteration count and
                    // compared as text with the stored hash; a ConnectionException here counts as
                    // a failed attempt.
                    final String authorization = new DefaultEncryptionService().createProtectionHash(input.getValue(), Codec.decode(this.settings.getPassphraseSalt(), Base64.DEFAULT), this.settings.getPassphraseIterations());
                    return authorization.equals(this.settings.getPassphraseHash());
                } catch (ConnectionException e) {
                    Logger.getInstance().error(String.format("protection-service verify-protection-result | passphrase"), e);
                    return false;
                }
            case Passcode:
                return input.getValue().equals(this.settings.getPasscode());
            case Fingerprint:
                // Only the text true, in any letter case, passes, and only while fingerprint use
                // is enabled.
                return Boolean.parseBoolean(input.getValue()) && this.settings.isFingerprintEnabled();
        }

        // Reached only for a method that none of the cases handles; a null method fails earlier
        // with a NullPointerException at the switch.
        throw new IllegalArgumentException();
    }

    public static final int PROTECTION_DELAY_MS = 5000;

    final Response2 createState(SyncItemRef state, boolean protect) {
        ProtectionSettings status = new ProtectionSettings(this.settings, protect);
        return new Response2(state, status);
    }

    /**
     * Deadline is the current time in milliseconds plus the delay's time; for example, now
     * 1,000,000 and delay 30,000 give 1,030,000.
     */
    private void updateProtectionTime(SyncInterval delay) {
        final Date now = new Date();
        final long protection = now.getTime() + delay.getTime();
        Logger.getInstance().info(String.format(Locale.US, "protection-service update-protection-time | delay %d protection-time %d", delay.getTime(), protection));
        settings.setProtectionTime(protection);
    }

    /**
     * With no method enabled, the result is false whatever the deadline. The comparison is strict:
     * with deadline 1,030,000, now 1,030,000 gives false and 1,030,001 gives true.
     */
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

    // Bodies of the stream operators used above.

    /**
     * A prompt result counts only while the app is locked.
     */
    static boolean acceptsMember(Member member) {
        // StateCombiner puts the attempt first and the state second, so the second member is the
        // state seen when the attempt arrived.
        return ((Response2) member.getMember2()).getPhase() == SyncItemRef.Protected;
    }

    /**
     * An ignored prompt leaves the app locked and offers the methods again.
     */
    final Response2 mapItemState(SyncItemState itemState) {
        // The attempt itself is not looked at.
        return this.createState(SyncItemRef.Protected, false);
    }

    static void saveLastProtectionMethod(LockSettings settings, SyncItemState itemState) {
        settings.setLastProtectionMethod(itemState.getMethod());
    }

    static boolean isForegroundEvent(LifecycleEvent event) {
        return event == LifecycleEvent.Start || event == LifecycleEvent.Resume;
    }

    /**
     * Drops the event and keeps only the state.
     */
    static Response2 combineEventAndResponse(LifecycleEvent event, Response2 response) {
        return response;
    }

    /**
     * A state that is not locked yet may be locked on coming to the foreground.
     */
    static boolean acceptsResponse(Response2 response) {
        return response.getPhase() != SyncItemRef.Protected;
    }

    /**
     * Ignores the state and asks shouldProtect, so the answer rests only on the stored deadline
     * and the enabled methods.
     */
    static boolean ownerAcceptsResponse(ProtectionService owner, Response2 response) {
        return owner.shouldProtect();
    }

    final Response2 protect(Response2 response) {
        return this.createState(SyncItemRef.Protected, false);
    }

    /**
     * The initial state is released on coming to the foreground when no lock is due.
     */
    static boolean isResponseAccepted(Response2 response) {
        return response.getPhase() == SyncItemRef.Initial;
    }

    /**
     * The negation of shouldProtect, the same test ownerAcceptsResponse uses, so at one moment
     * with the same settings only one of the two holds.
     */
    final boolean isRelevantResponse(Response2 response) {
        return !this.shouldProtect();
    }

    final Response2 mapResponse(Response2 response) {
        return this.createState(SyncItemRef.Released, false);
    }

    /**
     * On going to the background the lock falls due after the protection delay.
     */
    static boolean isSuspendEvent(LifecycleEvent event) {
        return event == LifecycleEvent.Suspend;
    }

    /**
     * Ignores the event and returns the configured delay, which updateProtectionTimeOnSuspend
     * turns into a deadline.
     */
    static SyncInterval applyLifecycleEvent(LockSettings settings, LifecycleEvent event) {
        return settings.getProtectionDelay();
    }

    final void updateProtectionTimeOnSuspend(SyncInterval delay) {
        this.updateProtectionTime(delay);
    }

    /**
     * Protect locks at once.
     */
    static boolean isProtectEvent(LifecycleEvent event) {
        return event == LifecycleEvent.Protect;
    }

    /**
     * Always Immediately, whatever the event, so the deadline becomes now plus that interval's
     * time.
     */
    static SyncInterval immediateDelay(LifecycleEvent event) {
        return SyncInterval.Immediately;
    }

    final void updateProtectionTimeOnProtect(SyncInterval delay) {
        this.updateProtectionTime(delay);
    }

    final Response2 protectOnRequest(SyncInterval delay) {
        return this.createState(SyncItemRef.Protected, false);
    }

    /**
     * A user who has just unlocked the account with the password is released, and the next lock
     * falls due after the protection delay.
     */
    static boolean isNewUserUnlockedEvent(LifecycleEvent event) {
        return event == LifecycleEvent.NewUserUnlocked;
    }

    static SyncInterval applyCreationEvent(LockSettings settings, LifecycleEvent event) {
        return settings.getProtectionDelay();
    }

    final void updateProtectionTimeOnUnlock(SyncInterval delay) {
        this.updateProtectionTime(delay);
    }

    final Response2 releaseAfterUnlock(SyncInterval delay) {
        return this.createState(SyncItemRef.Released, false);
    }

    /**
     * Compares by identity, which is equality for enum constants.
     */
    static boolean isSamePhase(SyncItemRef oldState, SyncItemRef state) {
        return oldState == state;
    }

    /**
     * start() puts the service back into its initial state.
     */
    final void emitInitialState(ObservableEmitter<Response2> emitter) {
        // Emits exactly one Initial state and completes, so the Completable from start finishes
        // right after that state is forwarded into the subject.
        emitter.onNext(this.createState(SyncItemRef.Initial, false));
        emitter.onComplete();
    }
}
