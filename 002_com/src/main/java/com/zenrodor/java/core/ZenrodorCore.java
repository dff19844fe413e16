/*
 * Runs the sign-in and session lifecycle as a sequence of Event2 states, each reported to a
 * SessionStateListener. start() queues internalStart on a shared single-thread executor.
 * internalStart loads the settings and repeats login until it succeeds, is cancelled or is
 * aborted, and after a success it starts a 15-second refresh timer. Whenever input is needed, the
 * startup thread blocks on a semaphore while an AuthEvent, ProgressEvent, TransferEvent or
 * ItemEvent state waits for a UI callback. The current state is guarded by a static lock. logout,
 * changePassword, authenticate and createAccessor rely on the session that login sets.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.analytics.AnalyticsSettings;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.support.Platform;
import com.zenrodor.java.analytics2.AccountProvider;
import com.zenrodor.java.analytics2.AnalyticsTracker;
import com.zenrodor.java.encryption.EncryptionService;
import com.zenrodor.java.encryption.FileEncryptionService;
import com.zenrodor.java.events.AuthEvent;
import com.zenrodor.java.events.CancelEvent;
import com.zenrodor.java.events.Event2;
import com.zenrodor.java.events.ItemEvent;
import com.zenrodor.java.events.ProgressEvent;
import com.zenrodor.java.events.StartEvent;
import com.zenrodor.java.events.StopEvent;
import com.zenrodor.java.events.TransferEvent;
import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.exception.CryptoFailureException;
import com.zenrodor.java.exception.InvalidHeaderException;
import com.zenrodor.java.keyserver.DefaultSessionFactory;
import com.zenrodor.java.keyserver.Session;
import com.zenrodor.java.keyserver.SessionFactory;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.c.e.errors.BadGatewayException;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.c.e.errors.DeviceLimitException;
import com.zenrodor.java.c.e.errors.MethodNotAllowedException;
import com.zenrodor.java.c.e.errors.PayloadTooLargeException;
import com.zenrodor.java.c.e.errors.RateLimitException;
import com.zenrodor.java.c.e.keyserver.KeyServerUser;
import com.zenrodor.java.status.PercentStatus;
import com.zenrodor.java.usermanagement.Account;
import com.zenrodor.java.usermanagement.ServiceLifecycle;
import com.zenrodor.java.usermanagement.UserManagementService;
import com.zenrodor.java.usermanagement.UserManagementServiceImpl;
import com.zenrodor.java.keyserver.membership.SubscriptionType;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.DefaultCryptoProvider;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.keys.SymmetricKey;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZenrodorCore implements ServiceLifecycle {
    private ZenrodorSettings settings;
    private DeviceInfo deviceInfo;
    private SessionStateListener listener;
    private Event2 state;
    /**
     * Static, so every ZenrodorCore instance reads and writes its state under the same monitor.
     */
    private static final Object stateLock = new Object();
    private CancellationToken cancellationToken;
    private SessionFactory sessionFactory;
    private CryptoProvider cryptoProvider;
    private UserManagementService session;
    private AnalyticsTracker analytics;
    /**
     * Keeps refreshUser from running twice at once, for example when a timer tick overlaps a call
     * made from authenticate.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    private ScheduledExecutorService refreshExecutor;
    /**
     * Set under stateLock by start and cleared once StartEvent is current. Repeated start() calls
     * made while the state is still StopEvent therefore queue only one run.
     */
    private boolean startPending;

    protected ZenrodorCore(ZenrodorSettings zenrodorSettings, DeviceInfo deviceInfo, SessionStateListener listener) {
        this.settings = zenrodorSettings;
        this.deviceInfo = deviceInfo;
        this.listener = listener;

        synchronized (stateLock) {
            // The state begins as StopEvent, which is the only state in which start() schedules a
            // run.
            this.state = new StopEvent();
        }

        cryptoProvider = new DefaultCryptoProvider();
        sessionFactory = new DefaultSessionFactory(deviceInfo, cryptoProvider);

        Logger.getCore().infoWithData("zenrodor-core constructor", "{\"boxcryptorSettings\":" + zenrodorSettings.toString()
                + ",\"deviceInfo\":" + deviceInfo.toString() + "}");
    }

    public void startAnalytics(AnalyticsSettings settings) {
        try {
            // The account provider calls getUser each time it is asked, so it returns null until a
            // login has set the session. Any failure is logged, and analytics then keeps its
            // previous value, which is null on a first call.
            analytics = AnalyticsTracker.create(settings, new AccountProvider() {
                @Override
                public User getCurrentAccount() {
                    return ZenrodorCore.this.getUser();
                }
            }, deviceInfo.getHardwareId(), Platform.getVersion(), this.settings.getKeyServerSettings().getClientId(), Platform.getOsName());
        } catch (Exception ex) {
            Logger.getAnalytics().errorWithThrowable("zenrodor-core init-analytics | could not start analytics service", ex);
        }
    }

    public ZenrodorSettings getSettings() {
        return this.settings;
    }

    /**
     * Returns null while no session is open, so callers must check the result before using it.
     */
    public EncryptionService createAccessor() {
        if (this.session != null) {
            return new FileEncryptionService(cryptoProvider, session);
        }

        return null;
    }

    public SessionFactory getSessionFactory() {
        return this.sessionFactory;
    }

    public UserManagementService getSession() {
        return session;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public User getUser() {
        if (session == null) {
            return null;
        }

        return session.getCurrentUser();
    }

    public Event2 getState() {
        synchronized (stateLock) {
            return this.state;
        }
    }

    /**
     * Registers a new account through a guest session and does not touch this core's session or
     * state. A 24-byte random salt is encoded as unwrapped Base64 (32 characters). Keys are
     * derived from the password with that salt, and the same count of 10000 is passed both to
     * deriveKeys and into the User record, so the two values must stay equal.
     */
    public Account createAccount(String firstname, String lastname, String email, String password, String country, boolean newsletterOptin, String localKeyFilePath, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        Session session = this.sessionFactory.createGuestSession(localKeyFilePath, this.settings.getKeyServerSettings(), cancellationToken);

        SecureRandom random = new SecureRandom();
        byte[] saltBytes = new byte[24];
        random.nextBytes(saltBytes);

        String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
        String passlog = this.cryptoProvider.hashPassword(password, email);

        // Checked between the expensive steps, so a cancel stops the work before key derivation
        // and before the profile upload.
        cancellationToken.throwIfCancelled();
        KeyHolder keys = cryptoProvider.deriveKeys(password, saltBytes, 10000, cancellationToken);

        cancellationToken.throwIfCancelled();
        com.zenrodor.java.c.e.keyserver.User user;
        try {
            // getLanguage() returns an empty string when the default locale has no language, and
            // in that case null is sent instead.
            user = new com.zenrodor.java.c.e.keyserver.User(email, passlog, firstname, lastname, 10000, salt, Locale.getDefault().getLanguage().equals("") ? null : Locale.getDefault().getLanguage(), country, newsletterOptin, keys);
        } catch (com.zenrodor.java.common.json.JsonException e) {
            throw new CryptoException2(e.getMessage());
        }
        user = session.updateProfile(user, cancellationToken);



        Account account = new Account(user.getId(), user.getEmail(), user.getFirstname(), user.getLastname());
        Logger.getCore().infoWithData("zenrodor-core create-account", account.toString());
        return account;
    }

    /**
     * Static and single-threaded, so start runs from all instances execute one at a time in the
     * order they were submitted.
     */
    private static final Executor startExecutor = Executors.newSingleThreadExecutor();

    public void start() {
        synchronized (stateLock) {
            // Ignores the call unless the core is stopped and no run is already queued. This keeps
            // a second start() from queuing a duplicate internalStart.
            if (this.state instanceof StopEvent && !startPending) {
                startPending = true;
                startExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ZenrodorCore.this.internalStart();
                    }
                });
            }
        }

    }

    /**
     * Each attempt gets a fresh CancellationToken. A CancelledException, for example one raised
     * after cancelInitialization, restarts the attempt from the top. StartTerminatedException
     * moves the core to StopEvent and ends the loop, and a successful login ends in CancelEvent
     * followed by reset and finish.
     */
    final void internalStart() {
        while (true) {
            Logger.getCore().info("zenrodor-core internal-start | started");

            try {
                this.cancellationToken = new CancellationToken();
                StartEvent event = new StartEvent();
                // Entering StartEvent and clearing startPending happen in one lock hold. A
                // concurrent start() therefore sees either a pending run or a non-StopEvent state
                // and never queues a second run.
                synchronized (stateLock) {
                    notifyStateEntered(event);
                    changeState(event);
                    startPending = false;
                }

                this.settings.load();
                login(this.cancellationToken);
                this.cancellationToken.throwIfCancelled();

                // Registers this core as the user's lifecycle listener, so calls the user makes to
                // reset or finish reach the SessionStateListener. logout and resetSession detach
                // it again by passing null.
                session.getCurrentUser().setListener(this);

                startRefreshTimer();

                CancelEvent cancelEvent = new CancelEvent();
                notifyStateEntered(cancelEvent);
                changeState(cancelEvent);

                reset();
                finish();
                return;
            } catch (StartTerminatedException terminated) {
                Logger.getCore().info("zenrodor-core internal-start | terminated");

                StopEvent stopEvent = new StopEvent();
                notifyStateEntered(stopEvent);
                changeState(stopEvent);
                return;
            } catch (CancelledException cancelled) {
                // cancelled start attempts are retried from the beginning
                Logger.getCore().info("zenrodor-core internal-start | cancel");
            }
        }
    }

    /**
     * Cancels only the token of the current attempt, which internalStart then retries with a new
     * token. Before the first start this does nothing.
     */
    public void cancelInitialization() {
        if (cancellationToken != null) {
            cancellationToken.cancel();
        }
    }

    @Deprecated
    @Override
    public void reset() {
        listener.reset();
    }

    /**
     * Forwards to the listener and then tells analytics that settings are ready, but only if
     * startAnalytics succeeded.
     */
    @Override
    public void finish() {
        listener.finish();

        if (analytics != null) {
            analytics.onSettingsReady();
        }
    }

    /**
     * Fires onStateEntered only when the event does not equal the current state, and leaves the
     * state unchanged. Callers run it before changeState, so the listener is told about the new
     * state while getState still returns the old one.
     */
    private void notifyStateEntered(Event2 state) {
        synchronized (stateLock) {
            if (!this.state.equals(state)) {
                listener.onStateEntered(state);
            }
        }
    }

    /**
     * Replaces the state and fires onStateChanged, but only when the event differs by equals.
     * Re-entering an equal state fires neither callback.
     */
    private void changeState(Event2 state) {
        synchronized (stateLock) {
            if (!this.state.equals(state)) {
                this.state = state;
                listener.onStateChanged(state);
            }
        }
    }

    public void logout(CancellationToken cancellationToken) throws ApiException, CancelledException {
        // The finally block tears down the local session even when closing it on the server throws
        // or is cancelled.
        try {
            this.sessionFactory.closeSession(this.session.getApi(), cancellationToken);
        } finally {
            // Stopping the timer first keeps a refresh from running against the session while it
            // is being cleared. The full settings reset happens before StopEvent becomes current,
            // so the listener sees cleared settings.
            stopRefreshTimer();
            StopEvent stopEvent = new StopEvent();
            notifyStateEntered(stopEvent);

            this.session.getCurrentUser().setListener(null);
            this.session = null;

            this.settings.reset();
            changeState(stopEvent);
        }
    }

    /**
     * The new password is trimmed before the length check, but the old one is checked as typed.
     * For example, with a minimum of 8, "  abc1234  " trims to 7 characters and raises
     * InvalidHeaderException. A wrong old password raises CryptoAbortException before that check
     * runs.
     */
    public void changePassword(String oldPassword, String newPassword, CancellationToken cancellationToken) throws CryptoException2, ApiException, InvalidHeaderException, CryptoAbortException, CancelledException {
        int minPasswordLength = this.session.getCurrentUser().getMinPasswordLength();
        newPassword = newPassword.trim();

        if (!session.getCurrentUser().verifyPassphrase(oldPassword, cancellationToken)) {
            throw new CryptoAbortException();
        }

        if (newPassword.length() < minPasswordLength) {
            throw new InvalidHeaderException();
        }

        this.session.changePassword(newPassword, cancellationToken);

        // With remember-login on, the key derived from the new password replaces the stored key,
        // so the next start can still skip the credentials prompt.
        if (this.settings.getUserSettings().isRememberLogin()) {
            String key = Base64.encodeToString(this.session.getCurrentUser().getSymmetricKey(newPassword).getBytes(), Base64.NO_WRAP);
            this.settings.getUserSettings().setEncryptedKey(key);
        }
    }

    /**
     * Submits the token through the session API and then refreshes, which is what moves the user
     * out of its pending state.
     */
    public void authenticate(String tfaToken, CancellationToken cancellationToken) throws ApiException, CancelledException {
        session.getApi().submit(tfaToken, cancellationToken);
        this.refreshUser();
    }

    public void refreshUser() {
        // Returns at once when there is no session or user, or when another refresh holds the
        // refreshing flag. Every path after the compareAndSet sets the flag back to false.
        if (this.session == null || this.session.getCurrentUser() == null || !refreshing.compareAndSet(false, true)) {
            return;
        }

        try {
            // Only a true result from loadPendingUser triggers the policy checks, password
            // handling and finish that follow.
            if (this.session.loadPendingUser()) {
                reset();
                applyAccountFlags(settings.getUserSettings().isRememberLogin());
                if (this.session.getCurrentUser().isPasswordExpired()) {
                    Logger.getCore().info("zenrodor-core refresh-user | handle password expired");
                    Exception lastException = null;
                    // Prompts repeatedly until the password change succeeds, passing each
                    // CryptoException2 or ApiException to the next prompt. Cancelling the prompt
                    // ends the session instead.
                    while (true) {
                        try {
                            CancellationToken cancellationToken = new CancellationToken();
                            // ask is true, so the user must confirm the current passphrase before
                            // choosing a new one.
                            String passphrase = requestPassphrase(this.session.getCurrentUser().getMinPasswordLength(), this.session.getCurrentUser().isPassphraseRequired(), true, lastException, cancellationToken);
                            this.session.changePassword(passphrase, cancellationToken);
                            break;
                        } catch (CryptoException2 | ApiException exception) {
                            lastException = exception;
                        } catch (CancelledException ex) {
                            resetSession();
                            refreshing.set(false);
                            return;
                        }
                    }

                    Logger.getCore().info("zenrodor-core refresh-user | password expired handled");

                    CancelEvent event = new CancelEvent();
                    notifyStateEntered(event);
                    changeState(event);

                    finish();
                    refreshing.set(false);
                    return;

                }

                // Pending keys at this point end the session, and otherwise the listener is told
                // the session is ready.
                if (this.session.getCurrentUser().hasPendingKeys()) {
                    resetSession();
                } else {
                    finish();
                }
            }
        } catch (PayloadTooLargeException ex) {
            resetSession();
        } catch (CryptoFailureException cryptoFailure) {
            this.settings.getUserSettings().setEncryptedKey(null);
        } catch (Exception ex) {
            Logger.getCore().errorWithThrowable("zenrodor-core refresh-user | error while refreshing", ex);
        }

        refreshing.set(false);
    }

    private void startRefreshTimer() {
        // The first run comes 15 seconds after login and the next ones every 15 seconds.
        // scheduleAtFixedRate stops repeating once a run throws, and refreshUser catches Exception
        // inside its body.
        refreshExecutor = Executors.newSingleThreadScheduledExecutor();
        refreshExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                refreshUser();
            }
        }, 15, 15, TimeUnit.SECONDS);
    }

    private void stopRefreshTimer() {
        if (refreshExecutor != null) {
            // shutdown lets a refresh that is already running finish but starts no new ones.
            refreshExecutor.shutdown();
        }
    }

    /**
     * Ends the session locally without a server call. Unlike logout, it resets only the user
     * settings and leaves the login and key-server settings in place.
     */
    private void resetSession() {
        stopRefreshTimer();
        StopEvent stopEvent = new StopEvent();
        notifyStateEntered(stopEvent);
        this.session.getCurrentUser().setListener(null);
        this.session = null;
        this.settings.resetUserSettings();
        changeState(stopEvent);
    }

    /**
     * Repeats until a login succeeds. Cancellation and termination propagate to internalStart, and
     * any other failure is turned by handleInitException into the error shown by the next
     * credentials prompt.
     */
    private void login(CancellationToken cancellationToken) throws CancelledException, StartTerminatedException {
        Exception lastException = null;
        LoginSettings loginSettings = null;

        while (true) {
            try {
                // Captured before credentials are resolved. It is true when stored credentials
                // were complete, meaning no password was typed, and rotatePassphrase then makes
                // the user confirm the current passphrase.
                boolean passphraseRequired = !this.needsCredentials();

                loginSettings = this.resolveCredentials(lastException, loginSettings);
                cancellationToken.throwIfCancelled();

                // Stored user settings are cleared when none are stored, when the entered email
                // differs (stored a@x, entered b@x), or when a local key path is given and differs
                // from the configured one.
                boolean reset = this.settings.getUserSettings().getEmail() == null;
                reset = reset || !loginSettings.getEmail().equals(this.settings.getUserSettings().getEmail());
                if (loginSettings.getLocalKeyFilePath() != null) {
                    reset = reset || !loginSettings.getLocalKeyFilePath().equals(this.settings.getKeyServerSettings().getLocalKeyFilePath());
                }

                if (reset || this.settings.getUserSettings().getEmail() == null) {
                    this.settings.resetUserSettings();
                }

                Session session = this.sessionFactory.createSession(loginSettings, this.settings.getKeyServerSettings(), cancellationToken);
                cancellationToken.throwIfCancelled();

                this.session = UserManagementServiceImpl.create(session, this.cryptoProvider, loginSettings.getEmail(), loginSettings.getAccessToken(), deviceInfo.getDeviceName(), deviceInfo.getHardwareId(), cancellationToken);
                cancellationToken.throwIfCancelled();

                // The key comes from the stored copy when remember-login is on, and otherwise from
                // the entered password. A key that fails validation clears the session and raises
                // BadGatewayException, which resets the login settings and leads to a new prompt.
                SymmetricKey symmetricKey = this.resolveKeys(loginSettings.getAccessToken());
                if (!this.session.getCurrentUser().hasPendingKeys()) {
                    if (!this.session.getCurrentUser().validateKey(symmetricKey, cancellationToken)) {
                        this.session = null;
                        throw new BadGatewayException();
                    }
                }

                // May throw CryptoFailureException, which handleInitException treats as expected,
                // so the loop prompts for credentials again.
                applyAccountFlags(loginSettings.isRememberLogin());
                cancellationToken.throwIfCancelled();
                applyKeys(symmetricKey, cancellationToken);
                // After a rotation the access token holds the new passphrase, so the key is
                // derived again from it before the keys are unlocked.
                if (rotatePassphrase(loginSettings, symmetricKey, passphraseRequired, cancellationToken)) {
                    symmetricKey = this.session.getCurrentUser().getSymmetricKey(loginSettings.getAccessToken());
                }
                cancellationToken.throwIfCancelled();
                loadKeys(symmetricKey, cancellationToken);
                this.session.migrate(symmetricKey, cancellationToken);
                this.settings.getUserSettings().setEmail(this.session.getCurrentUser().getEmail());

                // Persists the key as unwrapped Base64 together with the flag, which later lets
                // needsCredentials return false on the next start.
                if (loginSettings.isRememberLogin()) {
                    String key = Base64.encodeToString(symmetricKey.getBytes(), Base64.NO_WRAP);
                    this.settings.getUserSettings().setEncryptedKey(key);
                    this.settings.getUserSettings().setRememberLogin(true);
                }

                return;
            } catch (CancelledException | StartTerminatedException ex) {
                throw ex;
            } catch (Exception ex) {
                lastException = handleInitException(ex);
            }
        }
    }

    /**
     * Returns the exception it was given, or the result of handleTooManyDevices.
     * BadGatewayException and CryptoAbortException reset the login settings. The listed transient
     * types pass through unchanged, and any other type resets the user settings and is logged as
     * an error. The finally block chooses warn or error from the expected flag.
     */
    private Exception handleInitException(Exception ex) throws CancelledException {
        boolean expected = true;

        try {
            if (ex instanceof DeviceLimitException) {
                return handleTooManyDevices((DeviceLimitException) ex);
            } else if (ex instanceof BadGatewayException || ex instanceof CryptoAbortException) {
                this.settings.resetLoginSettings();
                expected = true;
            } else {
                expected = ex instanceof CancelledException
                        || ex instanceof RateLimitException
                        || ex instanceof ConnectionException
                        || ex instanceof MethodNotAllowedException
                        || ex instanceof CryptoFailureException;

                if (expected) {
                    return ex;
                }

                this.settings.resetUserSettings();
            }

            return ex;
        } finally {
            if (expected) {
                Logger.getCore().warnWithThrowable("zenrodor-core handle-init-user-exception | expected exception", ex);
            } else {
                Logger.getCore().errorWithThrowable("zenrodor-core handle-init-user-exception | unexpected exception", ex);
            }
        }
    }

    /**
     * Only handles the case where the error carries a "user" map. Parsing problems are logged and
     * swallowed, and the original exception is always returned so the login loop shows it.
     */
    private Exception handleTooManyDevices(DeviceLimitException ex) throws CancelledException {
        if (ex.getAdditionalInformation() == null) {
            return ex;
        }

        if (!ex.getAdditionalInformation().containsKey("user")) {
            return ex;
        }

        try {
            com.zenrodor.java.c.e.keyserver.User cloudUser = new com.zenrodor.java.c.e.keyserver.User((Map) ex.getAdditionalInformation().get("user"));
            final String discountKey = "discount";
            PercentStatus discount = null;
            if (ex.getAdditionalInformation().containsKey(discountKey)) {
                discount = new PercentStatus((Map) ex.getAdditionalInformation().get(discountKey));
            }

            // Only free accounts get an ItemEvent. The thread blocks until the listener's
            // onChanged releases the semaphore, and StartEvent is then restored. An interrupt
            // while waiting becomes a CancelledException.
            if (SubscriptionType.fromString(cloudUser.getAccountType()) == SubscriptionType.FREE) {
                final Semaphore semaphore = new Semaphore(0);
                ItemEvent itemEvent = new ItemEvent(ex.getError(), cloudUser, discount, new SettingsListener() {
                    @Override
                    public void onChanged() {
                        semaphore.release();
                    }
                });
                notifyStateEntered(itemEvent);
                changeState(itemEvent);

                try {
                    semaphore.acquire();
                } catch (InterruptedException exc) {
                    Logger.getCore().errorWithThrowable("zenrodor-core handle-too-many-devices", ex);
                    throw new CancelledException();
                }

                StartEvent startEvent = new StartEvent();
                notifyStateEntered(startEvent);
                changeState(startEvent);
            }
        } catch (Exception cloudEx) {
            Logger.getCore().errorWithThrowable("zenrodor-core handle-too-many-devices | failed", cloudEx);
        }

        return ex;
    }

    /**
     * The first attempt with complete stored credentials builds LoginSettings with a null access
     * token, so the key must come from storage. After any failure, or when stored credentials are
     * incomplete, the user is prompted, prefilled with the last entered values or the stored ones.
     */
    private LoginSettings resolveCredentials(Exception lastException, LoginSettings lastLoginSettings) throws CancelledException, StartTerminatedException {
        if (lastException == null && !this.needsCredentials()) {
            return new LoginSettings(this.settings.getUserSettings().getEmail(), null, this.settings.getUserSettings().isRememberLogin(), this.settings.getKeyServerSettings().getLocalKeyFilePath());
        } else if (lastLoginSettings != null) {
            return this.requestCredentials(lastLoginSettings.getEmail(), lastLoginSettings.isRememberLogin(), lastLoginSettings.getLocalKeyFilePath(), lastException);
        } else {
            return this.requestCredentials(this.settings.getUserSettings().getEmail(), this.settings.getUserSettings().isRememberLogin(), this.settings.getKeyServerSettings().getLocalKeyFilePath(), lastException);
        }
    }

    private void applyAccountFlags(boolean rememberLogin) throws CryptoFailureException {
        // Account policy overrides the stored remember flag, and a disabled flag takes precedence
        // over an enforced one. The exception depends on the caller's flag, not on the overridden
        // setting.
        if (this.session.getCurrentUser().isRememberDisabled()) {
            this.settings.getUserSettings().setRememberLogin(false);
        } else if (this.session.getCurrentUser().isRememberEnforced()) {
            this.settings.getUserSettings().setRememberLogin(true);
        }


        if (this.session.getCurrentUser().isPasswordLoginDisabled() && rememberLogin) {
            throw new CryptoFailureException();
        }
    }


    private void applyKeys(SymmetricKey symmetricKey, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        // Only a user with pending keys gets its keys wrapped with the symmetric key and uploaded.
        // Otherwise this does nothing.
        if (!this.session.getCurrentUser().hasPendingKeys()) {
            return;
        }

        KeyHolder keys = this.cryptoProvider.wrapKeys(symmetricKey, cancellationToken);
        this.session.updateKeys(keys, cancellationToken);
    }

    /**
     * Returns false without prompting unless the password has expired. On expiry it prompts for a
     * new passphrase, re-encrypts the keys under the current key and then changes the password.
     * Finally it stores the new passphrase as the access token so the caller can derive the new
     * key.
     */
    private boolean rotatePassphrase(LoginSettings loginSettings, SymmetricKey symmetricKey, boolean passphraseRequired, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, ApiException, CancelledException {
        if (!this.session.getCurrentUser().isPasswordExpired()) {
            return false;
        }

        String passphrase = requestPassphrase(this.session.getCurrentUser().getMinPasswordLength(), this.session.getCurrentUser().isPassphraseRequired(), passphraseRequired, null, cancellationToken);
        cancellationToken.throwIfCancelled();
        StartEvent event = new StartEvent();
        notifyStateEntered(event);
        changeState(event);
        this.session.getCurrentUser().reencryptKeys(symmetricKey, cancellationToken);
        this.session.changePassword(passphrase, cancellationToken);
        loginSettings.setAccessToken(passphrase);
        return true;
    }

    private void loadKeys(SymmetricKey symmetricKey, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, CancelledException {
        this.session.getCurrentUser().unlockKeys(symmetricKey, cancellationToken);
    }

    private LoginSettings requestCredentials(String email, boolean remember, String localKeyFilePath, Exception error) throws CancelledException, StartTerminatedException {
        // The semaphore starts at zero, so acquire blocks the startup thread until the callback
        // releases it. The array and the AtomicBoolean carry the result out of the anonymous
        // class, and release happens-before the return from acquire, so the value written is
        // visible here.
        final Semaphore semaphore = new Semaphore(0);
        final LoginSettings[] loginSettings = new LoginSettings[1];
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        AuthEvent event = new AuthEvent(email, remember, localKeyFilePath, error, new LoginCallback() {
            @Override
            public void onLogin(String email, String password, boolean remember, String localKeyFilePath, boolean aborted) {
                if (!aborted) {
                    loginSettings[0] = new LoginSettings(email, password, remember, localKeyFilePath);
                } else {
                    cancelled.set(true);
                }

                semaphore.release();
            }
        });

        notifyStateEntered(event);
        changeState(event);

        // blocks until the UI has answered the credentials request
        try {
            semaphore.acquire();
        } catch (InterruptedException exc) {
            Logger.getCore().errorWithThrowable("zenrodor-core get-user-credentials-from-input", exc);
            throw new CancelledException();
        }

        // Aborting the prompt ends startup with StopEvent instead of retrying, unlike a
        // CancelledException.
        if (cancelled.get()) {
            throw new StartTerminatedException();
        }


        StartEvent startEvent = new StartEvent();
        notifyStateEntered(startEvent);
        changeState(startEvent);

        return loginSettings[0];
    }

    /**
     * ProgressEvent is entered at once, but with ask set it only becomes current after the user's
     * current passphrase verifies. Each failed check sends a CryptoAbortException and the previous
     * entry back to the TransferEvent prompt. Cancelling either prompt, or an interrupt, cancels
     * the token, so throwIfCancelled raises CancelledException.
     */
    private String requestPassphrase(int minPasswordLength, boolean enforcePasswordStrength, boolean ask, Exception error, final CancellationToken cancellationToken) throws CancelledException {
        final Semaphore semaphore = new Semaphore(0);
        final String[] loginToken = new String[1];

        ProgressEvent event = new ProgressEvent(minPasswordLength, enforcePasswordStrength, error, new TokenCallback() {
            @Override
            public void onResult(String token, boolean cancelled) {
                if (!cancelled) {
                    loginToken[0] = token;
                } else {
                    cancellationToken.cancel();
                }

                semaphore.release();
            }
        });
        notifyStateEntered(event);

        if (ask) {
            String currentPassphrase = null;
            Exception innerException = null;
            while (true) {
                currentPassphrase = requestCurrentPassphrase(enforcePasswordStrength, currentPassphrase, innerException, cancellationToken);
                if (session.getCurrentUser().verifyPassphrase(currentPassphrase, cancellationToken)) {
                    break;
                }

                innerException = new CryptoAbortException();
            }
        }

        changeState(event);

        try {
            semaphore.acquire();
        } catch (InterruptedException exc) {
            Logger.getCore().errorWithThrowable("zenrodor-core get-passphrase-from-input", exc);
            cancellationToken.cancel();
        }

        cancellationToken.throwIfCancelled();
        return loginToken[0];
    }

    /**
     * Shows a TransferEvent prefilled with the previous attempt and blocks until its callback
     * runs. Cancelling or an interrupt cancels the shared token, which makes the method throw
     * instead of returning.
     */
    private String requestCurrentPassphrase(boolean enforcePasswordStrength, String currentPassword, Exception error, final CancellationToken cancellationToken) throws CancelledException {
        final Semaphore semaphore = new Semaphore(0);
        final String[] loginToken = new String[1];

        TransferEvent event = new TransferEvent(enforcePasswordStrength, currentPassword, error, new TokenCallback() {
            @Override
            public void onResult(String token, boolean cancelled) {
                if (!cancelled) {
                    loginToken[0] = token;
                } else {
                    cancellationToken.cancel();
                }

                semaphore.release();
            }
        });

        notifyStateEntered(event);

        changeState(event);

        try {
            semaphore.acquire();
        } catch (InterruptedException exc) {
            Logger.getCore().errorWithThrowable("zenrodor-core get-current-passphrase-from-input", exc);
            cancellationToken.cancel();
        }

        cancellationToken.throwIfCancelled();
        return loginToken[0];
    }

    /**
     * True when the stored email or stored key is null or empty, or when there is no local key
     * file and either token is missing. For example, email and key are set, the path is null, and
     * the access token is present but the refresh token is null, which gives true.
     */
    private boolean needsCredentials() {
        if (this.settings.getUserSettings().getEmail() == null || this.settings.getUserSettings().getEmail().length() == 0) {
            return true;
        } else if (this.settings.getUserSettings().getEncryptedKey() == null || this.settings.getUserSettings().getEncryptedKey().length() == 0) {
            return true;
        }

        if (this.settings.getKeyServerSettings().getLocalKeyFilePath() == null && (this.settings.getKeyServerSettings().getAccessToken() == null || this.settings.getKeyServerSettings().getRefreshToken() == null)) {
            return true;
        }

        return false;
    }

    private SymmetricKey resolveKeys(String token) throws CryptoException2 {
        SymmetricKey symmetricKey;

        // With remember-login on, the stored Base64 key is decoded and used, and the token is
        // ignored. Otherwise the current user derives the key from the token.
        if (this.settings.getUserSettings().isRememberLogin()) {
            byte[] raw = Base64.decode(this.settings.getUserSettings().getEncryptedKey(), Base64.DEFAULT);
            try {
                symmetricKey = this.cryptoProvider.createSymmetricKey(raw);
            } catch (com.zenrodor.java.error2.CryptoException e) {
                throw new CryptoException2(e.getMessage());
            }
        } else {
            symmetricKey = this.session.getCurrentUser().getSymmetricKey(token);
        }

        return symmetricKey;
    }
}
