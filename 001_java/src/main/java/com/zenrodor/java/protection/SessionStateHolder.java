/*
 * Keeps the app's authentication state as a stream of AuthEvent values and drives it. Starting
 * from Idle, the constructor's pipelines either restore a session from stored settings or ask the
 * authentication service for credentials. They then turn the answer into Credentials2, unlock a
 * SyncService with it, and push the resulting Session or AuthResult back into the same subject.
 * The static methods at the end hold the work done inside those operators, while syncService and
 * settings are the state they share. A 15-second timer refreshes the user while a session exists
 * and a counted observer is subscribed.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.event.LogEntry;
import com.zenrodor.java.event.StateEvent;
import com.zenrodor.java.event.LogSink;
import com.zenrodor.java.event.ProgressEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.keys.EncryptedKey;
import com.zenrodor.java.auth.model.AuthException;
import com.zenrodor.java.auth.model.DefaultKeyInfo;
import com.zenrodor.java.auth.model.AuthorizationException;
import com.zenrodor.java.auth.model.KeyFileException;
import com.zenrodor.java.auth.model.LocalKeyFileInfo;
import com.zenrodor.java.auth.model.KeyFileError;
import com.zenrodor.java.auth.model.PasswordKeyFileInfo;
import com.zenrodor.java.auth.model.PasswordKeyFileRecord;
import com.zenrodor.java.auth.model.Tokens;
import com.zenrodor.java.fileencryption.FileEncryptionService;
import com.zenrodor.java.fileencryption.FileEncryptionServiceImpl;
import com.zenrodor.java.error2.AuthenticationException;
import com.zenrodor.java.error2.IntegrityException;
import com.zenrodor.java.error2.InvalidDataException;
import com.zenrodor.java.error2.KeyNotFoundException;
import com.zenrodor.java.protection.error.PasswordTooShortException;
import com.zenrodor.java.error2.ValidationException;
import com.zenrodor.java.event2.EventBus;
import com.zenrodor.java.event2.UserChangeEvent;
import com.zenrodor.java.event2.UserEvent;
import com.zenrodor.java.protection.api.CloudApi;
import com.zenrodor.java.protection.api.CloudApiFactory;
import com.zenrodor.java.protection.keyserver.error.AccountExistsException;
import com.zenrodor.java.c.e.errors.ConflictException;
import com.zenrodor.java.protection.keyserver.error.InvalidGrantException;
import com.zenrodor.java.protection.keyserver.error.LogoutException;
import com.zenrodor.java.c.e.errors.RateLimitException;
import com.zenrodor.java.storage.exception.TokenExpiredException;
import com.zenrodor.java.protection.server.exceptions.UserNotFoundException;
import com.zenrodor.java.protection.keyserver.model.UserAccount;
import com.zenrodor.java.c.h.status.AuthEvent;
import com.zenrodor.java.c.h.status.AuthResult;
import com.zenrodor.java.c.h.status.Status;
import com.zenrodor.java.settings.ZenrodorSettings;
import com.zenrodor.java.c.i.service.ServiceListener;
import com.zenrodor.java.c.i.service.SyncService;
import com.zenrodor.java.protection.user.SyncServiceFactory;
import com.zenrodor.java.keyholder2.PolicyType;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.keyholder2.UserImpl;
import com.zenrodor.java.network.Credentials;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.observables.ConnectableObservable;
import io.reactivex.subjects.BehaviorSubject;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Also receives change callbacks from the user's key holder: initSession registers this instance
 * as the change listener and resetSession removes it.
 */
public class SessionStateHolder implements ServiceListener {

    public static final String LOCAL_NAME = "Local";
    /**
     * Identity for every locally created account; createLocalAccount hashes the password together
     * with LOCAL_EMAIL and stores both in the new UserAccount.
     */
    public static final String LOCAL_EMAIL = "local@vaultly.example";
    public static final String APP_NAME = "Vaultly";

    /**
     * Starts at Idle and, as a BehaviorSubject, replays its latest event to each new subscriber,
     * so every pipeline below sees the current status at once; several pipelines also feed their
     * results back into it.
     */
    private final BehaviorSubject<AuthEvent> stateSubject = BehaviorSubject.createDefault(new AuthEvent(Status.Idle));
    /**
     * Counts only subscribers that came through observeStatesCounted; while it is zero the
     * periodic refresh is skipped.
     */
    private final AtomicInteger observerCount = new AtomicInteger(0);
    private final Lock stateLock = new ReentrantLock();
    /**
     * Held true for the whole of refreshUser so that a tick arriving during a refresh is rejected
     * by shouldRefreshUser.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    private final LogSink authenticationService;
    final LifecycleSource eventBus;
    final ZenrodorSettings settings = new ZenrodorSettings();
    final CloudApiFactory cloudApiFactory;
    final EncryptionService cryptoService;
    /**
     * Null until initSession unlocks a session and null again after resetSession; read by
     * getUserKeys, createUserKeyHolder and the refresh path.
     */
    SyncService syncService;
    /**
     * Computed once per instance and passed to every cloudApiFactory.createApi call in initSession.
     */
    final ApiEnvironment applicationServer = ApiEnvironment.forCurrentBuild();

    /**
     * All pipelines are wired here and stay subscribed for the life of the object. Because
     * stateSubject already holds Idle, the setup and restore pipelines react at once. When setup
     * is required, an AuthResult with no path and no error is pushed, and the no-error forwarder
     * turns it into a DefaultKeyRequest. Otherwise Busy is published and the stored credentials go
     * through initSession. Every AuthResult also starts a wait for the next credential event.
     */
    public SessionStateHolder(LogSink authenticationService, LifecycleSource eventBus) {
        this.authenticationService = authenticationService;
        this.eventBus = eventBus;
        this.cloudApiFactory = new CloudApiFactory();
        this.cryptoService = new DefaultEncryptionService();

        // periodically refresh the user while a session is active
        Observable.interval(15, TimeUnit.SECONDS)
                .withLatestFrom(this.stateSubject, ResultCombiner.getInstance())
                .filter(SessionPredicate.create(this))
                .switchMap(ResultFunction.create(this))
                .subscribeOn(AppInfo.getMainScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(SessionConsumer.create(this));

        // request credentials when idle and setup is required
        this.stateSubject.filter(ActiveStateFilter.getInstance())
                .observeOn(AppInfo.getMainScheduler())
                .switchMap(ActiveStateMapper.create(this))
                .filter(SessionFilter.create(this))
                .map(StateCheckMapper.getInstance())
                .subscribe(this.stateSubject);

        // restore the session from the stored settings when idle and setup is complete
        this.stateSubject.filter(StateCheckFilter.getInstance())
                .observeOn(AppInfo.getMainScheduler())
                .switchMap(AuthMapper.create(this))
                .filter(AuthFilter.create(this))
                .doOnNext(AuthConsumer.create(this))
                .map(StoredCredentialsMapper.create(this))
                .switchMap(CredentialsMapper.create(this))
                .subscribe(this.stateSubject);

        // report failed results to the authentication service
        this.stateSubject.ofType(AuthResult.class)
                .filter(ErrorFilter.getInstance())
                .map(ErrorMapper.getInstance())
                .subscribe(LogConsumer.create(this.authenticationService));
        // request credentials from the authentication service for results without error
        this.stateSubject.ofType(AuthResult.class)
                .filter(NoErrorFilter.getInstance())
                .map(CredentialRequestMapper.getInstance())
                .subscribe(StateConsumer.create(this.authenticationService));

        // share the credential events of the authentication service
        final ConnectableObservable responseCache = Observable.mergeArray(
                this.authenticationService.getProgressObservable().ofType(DefaultKeyInfo.class),
                this.authenticationService.getProgressObservable().ofType(LocalKeyFileInfo.class),
                this.authenticationService.getProgressObservable().ofType(Tokens.class),
                this.authenticationService.getProgressObservable().ofType(PasswordKeyFileInfo.class),
                this.authenticationService.getProgressObservable().ofType(PasswordKeyFileRecord.class)).publish();
        // Connecting here makes the merged stream hot: a credential event reaches only a take(1)
        // wait opened by a pending AuthResult, and events arriving while nothing waits are not
        // buffered. Because that wait sits inside a switchMap, a newer AuthResult cancels the
        // older wait.
        responseCache.connect();

        // on each credential request take the next credential event and initialize the session with it
        this.stateSubject.ofType(AuthResult.class)
                .switchMap(ResponseFunction.create(this, responseCache))
                .observeOn(AppInfo.getMainScheduler())
                .switchMap(CredentialFunction.create(this))
                .subscribe(this.stateSubject);
    }

    /**
     * Called when a credential event arrives or a restore begins, so observers see Busy before the
     * slower unlock work runs.
     */
    final void publishBusy() {
        this.stateSubject.onNext(new AuthEvent(Status.Busy));
    }

    /**
     * Rebuilds credentials from saved settings. A stored local key file path wins over tokens, and
     * tokens are used only when both the access and the refresh token are present. No exception
     * escapes: any failure is returned inside Credentials2 together with the stored path.
     * initSession treats such a generic failure as a reason to reset and ask for credentials
     * again.
     */
    private Credentials2 buildCredentialsFromSettings(ZenrodorSettings settings) {
        try {
            if (settings.getUserSettings().getPassphraseKey() == null) {
                throw new Exception("No passphrase key in user settings");
            }

            // The stored passphrase key is encoded text; a failure while decoding it or creating
            // the key also ends in the catch below.
            byte[] keyBytes = Codec.decode(settings.getUserSettings().getPassphraseKey(), Base64.DEFAULT);
            Account key = this.cryptoService.createKeyFromBytes(keyBytes);
            if (settings.getKeyServerSettings().getLocalKeyFilePath() != null) {
                return new Credentials2(key, settings.getKeyServerSettings().getLocalKeyFilePath());
            } else if (settings.getKeyServerSettings().getAccessToken() != null && settings.getKeyServerSettings().getRefreshToken() != null) {
                return new Credentials2(key, settings.getKeyServerSettings().getAccessToken(), settings.getKeyServerSettings().getRefreshToken(), settings.getKeyServerSettings().getClientState(), settings.getKeyServerSettings().getEtagCacheEntries());
            } else {
                throw new Exception("No keyserver settings");
            }
        } catch (Exception e) {
            return new Credentials2(settings.getKeyServerSettings().getLocalKeyFilePath(), e);
        }
    }

    /**
     * Re-evaluated on every settings emission, so the event is converted against the latest
     * settings; the operator body toCredentials does the conversion.
     */
    private Observable<Credentials2> requestCredentials(final ProgressEvent event) {
        // map the credential event to credentials using the current settings
        return this.settings.observe()
                .map(ProgressFunction.create(this, event));
    }

    /**
     * Creates a new account at path, protected by password, and returns credentials holding the
     * key derived from it. AccountExistsException passes through unchanged, while every other
     * failure is replaced by a new InvalidDataException. initSession reports both to the
     * authentication service as failures instead of resetting.
     */
    final Credentials2 createLocalAccount(String password, String path) {
        try {
            CancelToken cancelToken = new CancelToken();
            CloudApi api = this.cloudApiFactory.createNewApi(path);

            SecureRandom random = new SecureRandom();
            // 24 fresh random bytes serve both as the salt for key creation and, encoded, as the
            // hmac value stored in the account.
            byte[] salt = new byte[24];
            random.nextBytes(salt);
            String hmacBase64 = Codec.encode(salt, Base64.NO_WRAP);

            String passwordHash = this.cryptoService.hashPassword(password, LOCAL_EMAIL);

            com.zenrodor.java.crypto.key.KeyHolder derivedKey = this.cryptoService.createEncryptedKeyFromPassword(password, salt, UserImpl.DEFAULT_KDF_ITERATIONS, cancelToken);
            // An empty default language is stored as null, while the country is passed unchanged
            // even when empty.
            UserAccount user = new UserAccount(LOCAL_EMAIL, passwordHash, APP_NAME, LOCAL_NAME, UserImpl.DEFAULT_KDF_ITERATIONS, hmacBase64, Locale.getDefault().getLanguage().equals("") ? null :  Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(), false, derivedKey);

            // The account is written before the key is derived, so a failure here, such as an
            // existing account, returns before any credentials are built.
            api.createUser(user, cancelToken);

            // Re-derives the key from the same password, salt and 10000 used for the stored
            // encrypted key, so the returned credentials belong to the new account.
            Account key = this.cryptoService.deriveKey(password, salt, UserImpl.DEFAULT_KDF_ITERATIONS);

            return new Credentials2(key, path);
        } catch (AccountExistsException e) {
            return new Credentials2(path, e);
        } catch (Exception e) {
            Logger.getCore().errorWithException("vaultly-core create-local-account", e);
            return new Credentials2(path, new InvalidDataException());
        }
    }

    /**
     * Emits a new AuthEvent for every settings emission, running initSession with the same
     * credentials each time; callers use switchMap, so a newer credentials stream replaces this
     * one.
     */
    private Observable<AuthEvent> mapCredentialsToState(final Credentials2 credentials) {
        // initialize the session with the current settings
        return this.settings.observe()
                .map(StatusFunction.create(this, credentials));
    }

    public ZenrodorSettings getSettings() {
        return this.settings;
    }

    /**
     * Returns null when no session is unlocked; otherwise each call returns a new service instance
     * built on the current syncService.
     */
    public FileEncryptionService createUserKeyHolder() {
        if (this.syncService != null) {
            return new FileEncryptionServiceImpl(this.cryptoService, this.syncService);
        } else {
            return null;
        }
    }

    /**
     * Answers from the saved settings rather than from the unlocked session, so it can be true
     * before any session exists.
     */
    public boolean isLocal() {
        return this.settings.getKeyServerSettings().getLocalKeyFilePath() != null;
    }

    /**
     * Reads under the stateLock monitor, the same monitor resetSession holds while clearing
     * syncService.
     */
    public User getUserKeys() {
        synchronized (this.stateLock) {
            if (this.syncService == null) {
                return null;
            }

            return this.syncService.getProgress();
        }
    }

    public boolean hasUserKeys() {
        return this.getUserKeys() != null;
    }

    // The names the 001 screens call.

    public User getUser() {
        return this.getUserKeys();
    }

    public User getAccount() {
        return this.getUserKeys();
    }

    public boolean hasUser() {
        return this.hasUserKeys();
    }

    public boolean isAccountAvailable() {
        return this.hasUserKeys();
    }

    public void setFilenameEncryptionEnabled(boolean value) {
        this.setFilenameEncryption(value);
    }

    /**
     * Changes the password of the signed-in user (runChangePassword: verify the current one, the
     * minimum length, the server, then the stored key and hash).
     */
    public Completable changePassword(String currentPassword, String newPassword, CancelToken cancelToken) {
        return Completable.create(emitter -> runChangePassword(this, newPassword, currentPassword, cancelToken, emitter));
    }

    /**
     * The account settings of the signed-in user (name, e-mail address, master key): the session
     * service, null when no session is unlocked.
     */
    public SyncService getAccountService() {
        return this.syncService;
    }

    /**
     * The referral page needs the signed-in user's referral code, which only accounts of the
     * account server have.
     */
    public boolean isReferralAvailable() {
        return this.hasUserKeys() && !this.isLocal() && this.getUserKeys().getReferralCode() != null && !this.getUserKeys().getReferralCode().isEmpty();
    }

    /**
     * Imports a licence into the signed-in account. The key file verifies it against the vendor's
     * signature before it stores it, and the account server takes none, so a licence that does not
     * verify ends in the Completable's error. After an import the user is read again with the
     * licence's account type and policies.
     */
    public Completable importLicense(String license, CancelToken cancelToken) {
        return Completable.create(emitter -> runImportLicense(this, license, cancelToken, emitter));
    }

    /**
     * Clears the current user's change listener before dropping syncService, so the dropped user
     * no longer calls back into this instance. settingsTask then runs inside the same synchronized
     * block.
     */
    final void resetSession(Runnable settingsTask) {
        synchronized (this.stateLock) {
            if (this.getUserKeys() != null) {
                this.getUserKeys().setChangeListener(null);
            }

            this.syncService = null;

            settingsTask.run();
        }
    }

    /**
     * Uncounted view: subscribing here does not enable the periodic refresh.
     */
    public Observable<AuthEvent> observeStates() {
        return this.stateSubject;
    }

    /**
     * Each subscription increments observerCount and its end decrements it; that count is what
     * lets shouldRefreshUser allow refreshes.
     */
    public Observable<AuthEvent> observeStatesCounted() {
        return this.stateSubject
                .doOnSubscribe(SubscriptionConsumer.create(this))
                .doFinally(DisposeAction.create(this));
    }

    final void onObserverSubscribed() {
        int count = this.observerCount.incrementAndGet();

        Logger.getCore().info("vaultly-core on-state-holder-subscribed | state-holder-ui-observer-count: " + count);
    }

    final void onObserverDisposed() {
        int count = this.observerCount.decrementAndGet();

        Logger.getCore().info("vaultly-core on-state-holder-disposed | state-holder-ui-observer-count: " + count);
    }

    /**
     * Returns the last value held by the subject, which is Idle before anything else has been
     * published.
     */
    @Deprecated
    public AuthEvent getState() {
        return this.stateSubject.getValue();
    }

    @Deprecated
    public SyncService getUserSession() { return this.syncService; }

    /**
     * Skips the tick when there is no user, a refresh is still running, the status is not Session,
     * or no counted observer is subscribed. For example, with a session open but the only UI
     * observer using observeStates, observerCount is 0 and nothing refreshes.
     */
    private boolean shouldRefreshUser(final AuthEvent stateEvent) {
        if (this.getUserKeys() == null || this.refreshing.get() || stateEvent.getStatus() != Status.Session || this.observerCount.get() == 0) {
            Logger.getCore().info("vaultly-core check-refresh-user | suspend");

            return false;
        } else {
            Logger.getCore().info("vaultly-core check-refresh-user | run");
        }

        return true;
    }

    /**
     * Runs on the main scheduler from the timer and also after a passphrase update. The refreshing
     * flag is cleared in finally, so a failed refresh does not block later ticks.
     */
    private void refreshUser(final ZenrodorSettings settings) {
        this.refreshing.set(true);

        try {
            // only act if the user has changed
            if (this.syncService.isProtected()) {
                Logger.getCore().info("vaultly-core run-refresh-user | user changed");

                // Publishes a UserEvent for the current user before any policies are applied.
                this.resetLegacy();

                // apply the user's policies to the settings
                this.applyKeyFlags(this.syncService.getProgress(), settings);

                // These throws only route into the catch below, which drops the session: an
                // expired password and an expired key both end in Idle, differing only in
                // exception type.
                if (this.getUserKeys().isPasswordExpired()) {
                    Logger.getCore().info("vaultly-core run-refresh-user | password expired");

                    throw new KeyNotFoundException();
                } else if (this.getUserKeys().isKeyExpired()) {
                    Logger.getCore().info("vaultly-core run-refresh-user | key expired");

                    throw new AuthenticationException();
                } else {
                    // UserChangeEvent is published only when the user is still valid after the
                    // policy update.
                    this.flush();
                }
            }
        } catch (Exception e) {
            // Session-ending failures publish Idle after resetSession, which re-triggers the Idle
            // pipelines in the constructor. Other exceptions are only logged and the session
            // stays, so the next tick retries.
            if (e instanceof KeyNotFoundException || e instanceof AuthenticationException || e instanceof UserNotFoundException) {
                // drop the session and publish idle state
                this.resetSession(AnalyticsStartRunnable.create(settings));

                this.stateSubject.onNext(new AuthEvent(Status.Idle));
            } else if (e instanceof IntegrityException) {
                // drop the session and publish idle state
                this.resetSession(AnalyticsStopRunnable.create(settings));

                this.stateSubject.onNext(new AuthEvent(Status.Idle));
            } else {
                Logger.getCore().errorWithException("vaultly-core run-refresh-user | error while refreshing", e);
            }
        } finally {
            this.refreshing.set(false);
        }
    }

    /**
     * Completes at the first event whose status equals state. Because the subject replays its
     * latest value, it completes at once if that status is already current; it never errors and
     * stays open while the state is not reached.
     */
    public Completable awaitState(final Status state) {
        return this.stateSubject.skipWhile(ErrorPredicate.create(state))
                .take(1)
                .ignoreElements();
    }

    /**
     * Maps each settings emission to an AuthEvent and pushes it into the state subject; the
     * Completable finishes only when the settings observable completes.
     */
    public Completable publishSettingsState() {
        return this.settings.observe()
                .map(ErrorFunction.create(this))
                .doOnNext(StateForwarder.of(this.stateSubject))
                .ignoreElements();
    }

    /**
     * Nothing runs until the Completable is subscribed; the work and its outcome are signalled
     * through the emitter.
     */
    public Completable initializeNewUser(String passwordBase64, String identity, CancelToken cancelToken) {
        return Completable.create(ProtectionCompletable.of(this, identity, passwordBase64, cancelToken));
    }

    /**
     * Each settings emission triggers the update again with the same password and token.
     */
    public Completable updatePassphrase(String passwordBase64, CancelToken cancelToken) {
        return this.settings.observe()
                .doOnNext(ProcessResultConsumer.of(this, passwordBase64, cancelToken))
                .ignoreElements();
    }

    /**
     * Requires an unlocked user. Policies override the request, and Forbidden wins over Required:
     * value true with FilenameEncryptionForbidden stores false. With neither policy the requested
     * value is stored, and the log records both the requested and the stored value.
     */
    public void setFilenameEncryption(boolean value) {
        // update user filename encryption setting
        final boolean oldValue = this.getUserKeys().hasPolicy(PolicyType.FilenameEncryptionForbidden) ? false : (this.getUserKeys().hasPolicy(PolicyType.FilenameEncryptionRequired) ? true : value);

        this.settings.getUserSettings().setFilenameEncryption(oldValue);

        Logger.getCore().infoWithData("vaultly-core set-filename-encryption-enabled", "{\"requested\":" + value + ",\"done\":" + this.settings.getUserSettings().isFilenameEncryptionEnabled() + "}");
    }

    /**
     * Throws when the key does not unlock the user; initSession calls this after tryUnlock has
     * already accepted the key.
     */
    private void unlockWithKey(final User keys, Account key, CancelToken token) throws ValidationException, ConnectionException, CancelledException {
        keys.unlockWithKeyOrFail(key, token);
    }

    /**
     * Publishes a UserEvent for the current user, which is null when no session exists.
     */
    @Override
    public void resetLegacy() {
        EventBus.getBus().publish(new UserEvent(this.getUserKeys()));
    }

    /**
     * Publishes UserChangeEvent; called after a successful refresh and when a user is unlocked for
     * the first time.
     */
    @Override
    public void flush() {
        EventBus.getBus().publish(new UserChangeEvent(this.getUserKeys()));
    }

    /**
     * Sorts init failures into three groups and always returns e unchanged for the AuthResult.
     * Invalid grant or validation resets with CloseRunnable, the listed expected failures leave
     * the session and settings alone, and anything else resets with FinishRunnable. A
     * TokenExpiredException, for example, keeps syncService and the stored settings.
     */
    private Exception handleInitException(ZenrodorSettings settings, Exception e) {
        // invalid grant: drop the session
        boolean invalidGrant = e instanceof InvalidGrantException || e instanceof ValidationException;
        if (invalidGrant) {
            Logger.getCore().warnWithException("vaultly-core handle-init-user-exception | invalid grant", e);
            this.resetSession(CloseRunnable.of(settings));

            return e;
        }

        // expected exceptions keep the session
        boolean expectedFailure = e instanceof TokenExpiredException || e instanceof RateLimitException || e instanceof ConflictException || e instanceof IntegrityException;
        if (expectedFailure) {
            Logger.getCore().warnWithException("vaultly-core handle-init-user-exception | expected exception", e);

            return e;
        }

        Logger.getCore().errorWithException("vaultly-core handle-init-user-exception | unexpected exception", e);
        this.resetSession(FinishRunnable.of(settings));

        return e;
    }

    /**
     * Only tightens settings: with neither filename policy the user's choice stays as is, and the
     * remember-password flag is set to true here but never cleared.
     */
    private void applyKeyFlags(User keys, ZenrodorSettings settings) throws IntegrityException {
        // check filename encryption flags
        if (keys.hasPolicy(PolicyType.FilenameEncryptionForbidden)) {
            settings.getUserSettings().setFilenameEncryption(false);
        } else if (keys.hasPolicy(PolicyType.FilenameEncryptionRequired)) {
            settings.getUserSettings().setFilenameEncryption(true);
        }

        // check password save flag
        if (keys.hasPolicy(PolicyType.PasswordRememberForbidden)) {
            settings.getProtectionSettings().setPasswordRememberForbidden(true);
        }
    }

    /**
     * Setup is required when the passphrase or passphrase key is null or empty, or when there is
     * no local key file path and either token is missing. Example: passphrase and key present,
     * local path set, tokens null gives false, so the restore pipeline runs.
     */
    final boolean isSetupRequired(ZenrodorSettings settings) {
        return settings.getUserSettings().getPassphrase() == null || settings.getUserSettings().getPassphrase().length() == 0 || (settings.getUserSettings().getPassphraseKey() == null || settings.getUserSettings().getPassphraseKey().length() == 0) || (settings.getKeyServerSettings().getLocalKeyFilePath() == null && (settings.getKeyServerSettings().getAccessToken() == null || settings.getKeyServerSettings().getRefreshToken() == null));
    }

    // Bodies of the stream operators used above.

    static void runUpdatePassphrase(SessionStateHolder holder, String passwordBase64, CancelToken cancelToken, ZenrodorSettings settings) throws Exception {
        // The passphrase is updated on the server connection first; refreshUser runs only if that
        // call returned normally.
        try {
            holder.syncService.changePassphrase(passwordBase64, cancelToken);
            holder.refreshUser(settings);
        } catch (Exception e) {
            // failures are passed on to the caller
            throw e;
        }
    }

    static void runImportLicense(SessionStateHolder holder, String license, CancelToken cancelToken, CompletableEmitter emitter) {
        try {
            holder.syncService.getProtectionSettings().unlockNode(license, cancelToken);
            holder.refreshUser(holder.settings);

            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * Gives the account of a user who signed up the sign-in name and password chosen there; all
     * failures go to emitter.onError.
     */
    static void runInitializeNewUser(SessionStateHolder holder, String identity, String passwordBase64, CancelToken cancelToken, CompletableEmitter emitter) {
        try {
            holder.syncService.setCredentials(new Credentials(identity, passwordBase64), cancelToken);

            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * Checks the current password before the length rule, so a wrong current password fails with
     * ValidationException even when the new one is too short. Length is measured after trimming:
     * with a minimum of 8, "  abc1234  " trims to 7 characters and fails. All failures go to
     * emitter.onError instead of being thrown.
     */
    static void runChangePassword(SessionStateHolder holder, String password, String currentPassword, CancelToken cancelToken, CompletableEmitter emitter) throws Exception {
        try {
            int minLength = holder.getUserKeys().getMinPasswordLength();
            String trimmed = password.trim();

            if (!holder.getUserKeys().tryUnlockWithPassphrase(currentPassword, cancelToken)) {
                throw new ValidationException();
            }

            if (trimmed.length() < minLength) {
                throw new PasswordTooShortException();
            }

            // The server change happens first; the stored passphrase key and the local hash are
            // updated only after it succeeds, both from the trimmed password.
            holder.syncService.changePassphrase(trimmed, cancelToken);

            String keyBase64 = Codec.encode(holder.getUserKeys().deriveKey(trimmed).getBytes(), Base64.NO_WRAP);
            holder.settings.getUserSettings().setPassphraseKey(keyBase64);

            // Uses a fresh salt for each change; the hash is stored with its encoded salt and the
            // same 5000 passed to computePasswordHash.
            byte[] salt = holder.cryptoService.generateSalt();
            String passwordHash = holder.cryptoService.computePasswordHash(trimmed, salt, 5000);
            holder.settings.getProtectionSettings().setPasswordHash(passwordHash, Codec.encode(salt, Base64.NO_WRAP), 5000);

            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * Only LogoutException from logout is caught and logged, so the session is still reset when
     * server logout fails; other exceptions propagate before the reset.
     */
    static AuthEvent resetToIdle(SessionStateHolder holder, ZenrodorSettings settings) throws Exception {
        try {
            holder.cloudApiFactory.logout(holder.syncService.getProtectionSettings());
        } catch (LogoutException e) {
            Logger.getCore().errorWithException("vaultly-core reset", e);
        }

        holder.resetSession(ResetRunnable.of(settings));

        return new AuthEvent(Status.Idle);
    }

    /**
     * True while the awaited state has not been reached, so events are skipped until the first
     * match.
     */
    static boolean isNotInState(Status state, AuthEvent event) throws Exception {
        return event.getStatus() != state;
    }

    static void onSubscribed(SessionStateHolder holder, Disposable disposable) throws Exception {
        holder.onObserverSubscribed();
    }

    /**
     * Turns credentials into the next state. Credentials that already carry an exception are not
     * tried. InvalidDataException and AccountExistsException become a failure result, while any
     * other exception resets the session and yields an error-free AuthResult, which asks for
     * credentials again. Otherwise a session is connected, unlocked and saved into settings, and
     * Session is returned. Any failure goes through handleInitException and becomes an AuthResult
     * carrying the same local key file path.
     */
    static AuthEvent initSession(SessionStateHolder holder, Credentials2 credentials, ZenrodorSettings settings) throws Exception {
        try {
            if (credentials.getException() != null) {
                if (!(credentials.getException() instanceof InvalidDataException) && !(credentials.getException() instanceof AccountExistsException)) {
                    holder.resetSession(FailureRunnable.of(settings));

                    return new AuthResult(credentials.getLocalKeyFilePath(), null);
                }

                return new AuthResult(credentials.getLocalKeyFilePath(), credentials.getException());
            }

            CancelToken cancelToken = new CancelToken();
            // Captured before settings change below; a null passphrase marks a user unlocked for
            // the first time, which triggers NewUserUnlocked and flush.
            boolean existingUser = settings.getUserSettings().getPassphrase() != null;
            SyncService session = SyncServiceFactory.create(holder.cloudApiFactory.createApi(holder.applicationServer, credentials, settings.getKeyServerSettings()), holder.cryptoService, cancelToken);

            // A stored or given key wins, and a non-empty password is used only when no key is
            // present. Neither, or a key that tryUnlock rejects, ends as InvalidGrantException,
            // which resets the session through handleInitException.
            Account key = null;
            if (credentials.getAccount() != null) {
                key = credentials.getAccount();
            } else if (credentials.getPassword() != null && credentials.getPassword().length() > 0) {
                key = session.getProgress().deriveKey(credentials.getPassword());
            }

            if (key == null || !session.getProgress().tryUnlockWithKey(key, cancelToken)) {
                throw new InvalidGrantException();
            }

            // Policies are applied and both unlocks done before syncService is assigned, so a
            // failure in any of them leaves syncService as it was.
            holder.applyKeyFlags(session.getProgress(), settings);
            holder.unlockWithKey(session.getProgress(), key, cancelToken);
            session.unlock(cancelToken);

            holder.syncService = session;

            // getUserKeys now reads the session assigned just above.
            settings.getUserSettings().setEmail(holder.getUserKeys().getEmail());
            String keyBase64 = Codec.encode(key.getBytes(), Base64.NO_WRAP);
            settings.getUserSettings().setPassphraseKey(keyBase64);

            // With a password, a new local hash is stored with a fresh salt and 5000. With
            // key-only credentials, the encoded key itself is stored as the hash, together with
            // the user's own salt and KDF iteration count. With neither, nothing is stored.
            if (credentials.getPassword() != null && credentials.getPassword().length() > 0) {
                byte[] salt = holder.cryptoService.generateSalt();
                String passwordHash = holder.cryptoService.computePasswordHash(credentials.getPassword(), salt, 5000);
                settings.getProtectionSettings().setPasswordHash(passwordHash, Codec.encode(salt, Base64.NO_WRAP), 5000);
            } else if (holder.syncService.getProgress().getSalt() != null) {
                settings.getProtectionSettings().setPasswordHash(keyBase64, Codec.encode(holder.syncService.getProgress().getSalt(), Base64.NO_WRAP), holder.syncService.getProgress().getKdfIterations());
            }

            if (!existingUser) {
                holder.eventBus.post(LifecycleEvent.NewUserUnlocked);
                holder.flush();
            }

            // Registered last, after every step that can throw, and removed again by resetSession.
            holder.syncService.getProgress().setChangeListener(holder);

            return new AuthEvent(Status.Session);
        } catch (Exception e) {
            Exception handled = holder.handleInitException(settings, e);

            return new AuthResult(credentials.getLocalKeyFilePath(), handled);
        }
    }

    /**
     * DefaultKeyInfo and LocalKeyFileInfo reuse the stored settings, and every other event first
     * resets them. Tokens build key-and-token credentials, PasswordKeyFileRecord gives password
     * credentials for an existing file, PasswordKeyFileInfo creates a new local account, and any
     * other type fails. path is set before the calls that can fail, so a failure still carries it
     * and the resulting request or failure is the local key file variant.
     */
    static Credentials2 toCredentials(SessionStateHolder holder, ProgressEvent event, ZenrodorSettings settings) throws Exception {
        String path = null;

        try {
            if (event instanceof DefaultKeyInfo) {
                return holder.buildCredentialsFromSettings(settings);
            }

            if (event instanceof LocalKeyFileInfo) {
                path = ((LocalKeyFileInfo) event).getLocalKeyFilePath();
                return holder.buildCredentialsFromSettings(settings);
            }

            settings.reset();

            if (event instanceof Tokens) {
                Tokens tokens = (Tokens) event;
                byte[] keyBytes = Codec.decode(tokens.getPasswordKey(), Base64.DEFAULT);
                Account key = holder.cryptoService.createKeyFromBytes(keyBytes);
                return new Credentials2(key, tokens.getAccessToken(), tokens.getRefreshToken());
            }

            if (event instanceof PasswordKeyFileRecord) {
                PasswordKeyFileRecord record = (PasswordKeyFileRecord) event;
                path = record.getLocalKeyFilePath();
                return new Credentials2(record.getPasswordKey(), path);
            }

            if (!(event instanceof PasswordKeyFileInfo)) {
                throw new Exception("Could not parse result");
            }

            PasswordKeyFileInfo info = (PasswordKeyFileInfo) event;
            path = info.getLocalKeyFilePath();
            return holder.createLocalAccount(info.getPasswordKey(), path);
        } catch (Exception e) {
            return new Credentials2(path, e);
        }
    }

    /**
     * Takes exactly one credential event from the hot cache, publishes Busy, then converts the
     * event to credentials on the main scheduler.
     */
    static ObservableSource awaitCredentialEvent(SessionStateHolder holder, ConnectableObservable responseCache, AuthResult result) throws Exception {
        return responseCache.take(1)
                .doOnNext(BusyConsumer.create(holder))
                .observeOn(AppInfo.getMainScheduler())
                .switchMap(CredentialRequestFunction.create(holder));
    }

    static void onCredentialEvent(SessionStateHolder holder, ProgressEvent event) throws Exception {
        holder.publishBusy();
    }

    /**
     * A result with a local key file path asks for that file again; otherwise the default key is
     * requested.
     */
    static StateEvent toRequest(AuthResult result) throws Exception {
        if (result.getLocalKeyFilePath() != null) {
            return new KeyFileError(result.getLocalKeyFilePath());
        }

        return new AuthorizationException();
    }

    /**
     * hasNoError and hasError are complements, so every AuthResult goes to exactly one of the two
     * forwarders.
     */
    static boolean hasNoError(AuthResult result) throws Exception {
        return result.getException() == null;
    }

    /**
     * Uses the same path rule as toRequest and carries the result's exception.
     */
    static LogEntry toFailure(AuthResult result) throws Exception {
        if (result.getLocalKeyFilePath() != null) {
            return new KeyFileException(result.getLocalKeyFilePath(), result.getException());
        }

        return new AuthException(result.getException());
    }

    static boolean hasError(AuthResult result) throws Exception {
        return result.getException() != null;
    }

    static void onRestoreStarted(SessionStateHolder holder, ZenrodorSettings settings) throws Exception {
        holder.publishBusy();
    }

    /**
     * Inverse of isSetupRequired for the given settings.
     */
    static boolean isSetupComplete(SessionStateHolder holder, ZenrodorSettings settings) throws Exception {
        return !holder.isSetupRequired(settings);
    }

    static ObservableSource settingsOnIdle(SessionStateHolder holder, AuthEvent event) throws Exception {
        return holder.settings.observe();
    }

    /**
     * Checks status only; whether restore or a credential request follows is decided afterwards by
     * the setup check on settings.
     */
    static boolean isIdleForRestore(AuthEvent event) throws Exception {
        return event.getStatus() == Status.Idle;
    }

    /**
     * Ignores settings: the null path and null exception route through hasNoError to a
     * DefaultKeyRequest.
     */
    static AuthResult toCredentialRequest(ZenrodorSettings settings) throws Exception {
        return new AuthResult(null, null);
    }

    static ObservableSource settingsOnSetupCheck(SessionStateHolder holder, AuthEvent event) throws Exception {
        return holder.settings.observe();
    }

    static boolean isIdleForSetup(AuthEvent event) throws Exception {
        return event.getStatus() == Status.Idle;
    }

    static ObservableSource settingsOnRefresh(SessionStateHolder holder, AuthEvent event) throws Exception {
        return holder.settings.observe();
    }

    /**
     * The interval tick is dropped; only the latest state matters for the refresh check.
     */
    static AuthEvent latestState(Long tick, AuthEvent event) throws Exception {
        return event;
    }

    static boolean checkRefreshUser(SessionStateHolder holder, AuthEvent event) {
        return holder.shouldRefreshUser(event);
    }

    static void runRefreshUser(SessionStateHolder holder, ZenrodorSettings settings) {
        holder.refreshUser(settings);
    }

    static Credentials2 credentialsFromSettings(SessionStateHolder holder, ZenrodorSettings settings) {
        return holder.buildCredentialsFromSettings(settings);
    }

    static Observable stateFromStoredCredentials(SessionStateHolder holder, Credentials2 credentials) {
        return holder.mapCredentialsToState(credentials);
    }

    static Observable stateFromRequestedCredentials(SessionStateHolder holder, Credentials2 credentials) {
        return holder.mapCredentialsToState(credentials);
    }

    static Observable credentialsFromEvent(SessionStateHolder holder, ProgressEvent event) {
        return holder.requestCredentials(event);
    }
}
