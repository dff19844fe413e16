/*
 * Turns core state changes, authentication events and failures, and user commands into one stream
 * of Model values, each naming the screen (Target) to show, plus an optional key file path, busy
 * flag and error. Commands that only switch screens push a Model straight into the shared subject.
 * Commands that need authentication build a credential object and dispatch it to the LogSink. The
 * subject is replayed with a cache of one, so new subscribers and lastModel() first see the most
 * recent Model; onDispose disconnects that replay.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.event.ProgressEvent;
import com.zenrodor.java.event.ErrorReason;
import com.zenrodor.java.event.LogSink;
import com.zenrodor.java.error.NotAuthenticatedException;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.protection.SessionStateHolder;
import com.zenrodor.java.auth.model.AuthException;
import com.zenrodor.java.auth.model.LocalKeyFileInfo;
import com.zenrodor.java.auth.model.PasswordKeyFileInfo;
import com.zenrodor.java.auth.model.PasswordKeyFileRecord;
import com.zenrodor.java.auth.model.KeyFileException;
import com.zenrodor.java.auth.model.KeyFileError;
import com.zenrodor.java.auth.model.DefaultKeyInfo;
import com.zenrodor.java.auth.model.AuthorizationException;
import com.zenrodor.java.auth.model.Tokens;
import com.zenrodor.java.protection.errors.CreateAccountFailedException;
import com.zenrodor.java.protection.errors.PasswordRememberForbiddenException;
import com.zenrodor.java.protection.server.exceptions.AccountDisabledException;
import com.zenrodor.java.protection.server.exceptions.AccountExpiredException;
import com.zenrodor.java.protection.server.exceptions.AccountLockedException;
import com.zenrodor.java.protection.server.exceptions.AccountNotVerifiedException;
import com.zenrodor.java.protection.server.exceptions.BcVersionInvalidException;
import com.zenrodor.java.protection.server.exceptions.ClientVersionInvalidException;
import com.zenrodor.java.protection.server.exceptions.DeviceUnlinkedException;
import com.zenrodor.java.protection.server.exceptions.EmailAlreadyRegisteredException;
import com.zenrodor.java.protection.server.exceptions.InvalidKeyFileException;
import com.zenrodor.java.protection.server.exceptions.InvalidSslException;
import com.zenrodor.java.protection.server.exceptions.InvalidTokenException;
import com.zenrodor.java.protection.server.exceptions.IpRestrictedException;
import com.zenrodor.java.protection.server.exceptions.KeyFileExistsException;
import com.zenrodor.java.protection.server.exceptions.KeyFileLoadException;
import com.zenrodor.java.protection.server.exceptions.LicenseVerificationException;
import com.zenrodor.java.protection.server.exceptions.MaintenanceException;
import com.zenrodor.java.protection.server.exceptions.ServerUnavailableException;
import com.zenrodor.java.protection.server.exceptions.UserLimitException;
import com.zenrodor.java.protection.server.exceptions.UserNotFoundException;
import com.zenrodor.java.protection.server.exceptions.WrongCredentialsException;
import com.zenrodor.java.c.h.status.Status;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observables.ConnectableObservable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class ViewModel {

    private SessionStateHolder coreService;
    private LogSink authenticationService;

    /**
     * Write side of the subject: every constructor pipeline and every navigation command emits
     * through it.
     */
    private Observer<Model> modelObserver;
    /**
     * Read side: a replay(1) view of the subject that caches only the latest Model.
     */
    private Observable<Model> modelObservable;
    /**
     * Connection of the replay, kept so onDispose can disconnect it.
     */
    private Disposable modelDisposable;

    /**
     * The subject is connected immediately, so the replay cache records models even before any
     * screen subscribes; an unconnected replay would emit nothing. The cast holds because replay
     * returns a ConnectableObservable.
     */
    public ViewModel(SessionStateHolder coreService, LogSink authenticationService) {
        this.coreService = coreService;
        this.authenticationService = authenticationService;

        PublishSubject<Model> subject = PublishSubject.create();
        this.modelObserver = subject;
        this.modelObservable = subject.replay(1);
        this.modelDisposable = ((ConnectableObservable<Model>) modelObservable).connect();

        // While the core is idle or working, re-emit the last model marked as busy
        this.coreService.observeStates()
                .filter(state -> state.getStatus() == Status.Idle || state.getStatus() == Status.Busy)
                .switchMap(state -> this.lastModel())
                .map(model -> Model.create(model).busy(true))
                .subscribe(modelObserver);

        // Entering the Session status switches to the browser screen.
        coreService.observeStates()
                .filter(state -> state.getStatus() == Status.Session)
                .map(state -> Model.create(Target.BROWSER))
                .subscribe(modelObserver);

        // Authorization events send the user to the web sign-in screen.
        authenticationService.events().ofType(AuthorizationException.class)
                .map(event -> Model.create(Target.WEBAUTH))
                .subscribe(modelObserver);

        // A key file event opens the local account select screen for the file the event names.
        authenticationService.events().ofType(KeyFileError.class)
                .map(event -> Model.create(Target.LOCAL_ACCOUNT_SELECT).localKeyFilePath(event.getLocalKeyFilePath()))
                .subscribe(modelObserver);

        // Authentication failures go back to web sign-in with a localized error; busy(false)
        // clears the flag that the Idle/Busy pipeline sets.
        authenticationService.failures().ofType(AuthException.class)
                .map(event -> Model.create(Target.WEBAUTH).busy(false).error(new Error(getErrorMessage(event.getException()), event.getException())))
                .subscribe(modelObserver);

        // Both branches keep the key file path and clear busy; only the target screen differs.
        authenticationService.failures().ofType(KeyFileException.class)
                .map(event -> {
                    // A wrong password returns to the select screen for the same file, so the
                    // password can be entered again; any other key file failure goes to the key
                    // file screen.
                    if (event.getException() instanceof WrongCredentialsException) {
                        return Model.create(Target.LOCAL_ACCOUNT_SELECT).localKeyFilePath(event.getLocalKeyFilePath()).busy(false).error(new Error(getErrorMessage(event.getException()), event.getException()));
                    }
                    
                    return Model.create(Target.LOCAL_ACCOUNT_KEYFILE).localKeyFilePath(event.getLocalKeyFilePath()).busy(false).error(new Error(getErrorMessage(event.getException()), event.getException()));
                })
                .subscribe(modelObserver);
    }

    /**
     * Subscribers first receive the cached latest Model, if any, then every later one.
     */
    public Observable<Model> model() {
        return modelObservable;
    }

    public void localAccountOverviewCommand() {
        modelObserver.onNext(Model.create(Target.LOCAL_ACCOUNT_OVERVIEW));
    }

    public void localAccountKeyfileCommand() {
        modelObserver.onNext(Model.create(Target.LOCAL_ACCOUNT_KEYFILE));
    }

    public void localAccountCreateBrowseCommand() {
        modelObserver.onNext(Model.create(Target.LOCAL_ACCOUNT_CREATE_BROWSE));
    }

    /**
     * This overload only opens the create screen for a path; the two-argument overload starts the
     * creation.
     */
    public void localAccountCreateCommand(String localKeyFilePath) {
        modelObserver.onNext(Model.create(Target.LOCAL_ACCOUNT_CREATE).localKeyFilePath(localKeyFilePath));
    }

    /**
     * Dispatches a request to create a new password key file, with a file: address converted to a
     * plain path.
     */
    public void localAccountCreateCommand(String password, String path) {
        var command = new PasswordKeyFileInfo(password, toKeyFilePath(path));
        authenticationService.dispatch(command);
    }

    public void localAccountSelectBrowseCommand() {
        modelObserver.onNext(Model.create(Target.LOCAL_ACCOUNT_SELECT_BROWSE));
    }

    public void localAccountSelectCommand(String localKeyFilePath) {
        modelObserver.onNext(Model.create(Target.LOCAL_ACCOUNT_SELECT).localKeyFilePath(localKeyFilePath));
    }

    /**
     * Dispatches a request to open an existing key file with the given password.
     */
    public void localAccountSelectCommand(String password, String path) {
        var command = new PasswordKeyFileRecord(password, toKeyFilePath(path));
        authenticationService.dispatch(command);
    }

    public void signInCommand() {
        modelObserver.onNext(Model.create(Target.WEBAUTH));
    }

    /**
     * Re-sends the credential behind the current screen. With no key file path in the last model
     * it dispatches DefaultKeyInfo; otherwise it dispatches LocalKeyFileInfo for that path. If no
     * model has been emitted yet, take(1) waits for the first one. The dispatch runs 200 ms later
     * on RxJava's computation scheduler, the default for delay.
     */
    public void retryOnErrorCommand() {
        lastModel().map(model -> {
            if (model.getLocalKeyFilePath() == null) {
                // The cast gives the lambda the return type ProgressEvent, so both branches map to
                // one type.
                return (ProgressEvent) new DefaultKeyInfo();
            }
            
            return new LocalKeyFileInfo(toKeyFilePath(model.getLocalKeyFilePath()));
        })
                .delay(200, TimeUnit.MILLISECONDS)
                .subscribe(command -> authenticationService.dispatch(command));
    }

    /**
     * Any exception from parsing the callback URL, checked or not, is dispatched as an
     * AuthException with the WEBVIEW reason.
     */
    public void webViewCallbackCommand(String url) {
        try {
            var command = Tokens.parseTokens(url);
            authenticationService.dispatch(command);
        } catch (Exception e) {
            var event = new AuthException(e, ErrorReason.WEBVIEW);
            authenticationService.dispatch(event);
        }
    }

    /**
     * Wraps a web view error the same way as a failed callback parse.
     */
    public void webAuthErrorCommand(Exception message) {
        var event = new AuthException(message, ErrorReason.WEBVIEW);
        authenticationService.dispatch(event);
	}

    /**
     * Adds the portable-move message to the current screen only when it shows no error yet; if an
     * error is already shown, nothing is emitted. The Error carries no exception.
     */
    public void macOsSierraApplicationFolderError() {
        this.lastModel().filter(model -> model.getError() == null)
                .map(model -> Model.create(model).error(new Error(Localization.getString("MSG_SierraMovePortable"), null)))
                .subscribe(model -> modelObserver.onNext(model));
    }

    public void proxySelectCommand() {
        modelObserver.onNext(Model.create(Target.PROXY_SELECT));
    }

    public void onDispose() {
        modelDisposable.dispose();
    }

    /**
     * take(1) on the replay emits the cached model and completes; if nothing is cached, it waits
     * for the next emission.
     */
    private Observable<Model> lastModel() {
        return modelObservable.take(1);
    }

    /**
     * The screens name the key file by its file: address (LocalFile.getUri); the credential events
     * carry the file's path.
     */
    private static String toKeyFilePath(String keyFile) {
        // For example, "file:/home/u/key.bck" becomes "/home/u/key.bck" on Unix, while
        // "/home/u/key.bck" passes through unchanged. The prefix check is case-sensitive, and
        // File(URI) requires an absolute, hierarchical file URI.
        return keyFile.startsWith("file:") ? new java.io.File(java.net.URI.create(keyFile)).getPath() : keyFile;
    }

    /**
     * Maps an exception to a localized message using the first matching instanceof test, so a
     * subclass of a type checked earlier gets that earlier type's message. Some pairs share a
     * message, such as both version exceptions and both SSL exceptions.
     */
    private String getErrorMessage(Exception error) {
        // A missing exception yields the generic unknown-error text.
        if (error == null) {
            return Localization.getString("MSG_UnknownError");
        } else if (error instanceof NotAuthenticatedException) {
            return Localization.getString("MSG_YouHaveNoInternetConnectionConnectAndTryAgain");
        } else if (error instanceof PasswordRememberForbiddenException) {
            return Localization.getString("MSG_PasswordRememberForbidden");
        } else if (error instanceof AccountDisabledException) {
            return Localization.getString("MSG_AccountDisabled");
        } else if (error instanceof AccountExpiredException) {
            return Localization.getString("MSG_AccountExpired");
        } else if (error instanceof AccountLockedException) {
            return Localization.getString("MSG_AccountLocked");
        } else if (error instanceof AccountNotVerifiedException) {
            return Localization.getString("MSG_AccountNotVerifiedConfirmEmailAddress");
        } else if (error instanceof BcVersionInvalidException) {
            return Localization.getString("MSG_BcVersionInvalidUpdateToLatestVersion");
        } else if (error instanceof ClientVersionInvalidException) {
            return Localization.getString("MSG_BcVersionInvalidUpdateToLatestVersion");
        } else if (error instanceof WrongCredentialsException) {
            return Localization.getString("MSG_WrongCredentials");
        } else if (error instanceof InvalidSslException) {
            return Localization.getString("MSG_ConnectionClosedInvalidSSL");
        } else if (error instanceof SSLHandshakeException) {
            return Localization.getString("MSG_ConnectionClosedInvalidSSL");
        } else if (error instanceof InvalidTokenException) {
            return Localization.getString("MSG_InvalidToken");
        } else if (error instanceof DeviceUnlinkedException) {
            return Localization.getString("MSG_DeviceUnlinkedExternally");
        } else if (error instanceof IpRestrictedException) {
            return Localization.getString("MSG_CurrentIPRestricted");
        } else if (error instanceof LicenseVerificationException) {
            return Localization.getString("MSG_CouldNotVerifyLicense");
        } else if (error instanceof MaintenanceException) {
            return Localization.getString("MSG_BcDownMaintenance");
        } else if (error instanceof ServerUnavailableException) {
            return Localization.getString("MSG_BcServerNotAvailable");
        } else if (error instanceof UserLimitException) {
            return Localization.getString("MSG_NoMoreUserCanBeCreated");
        } else if (error instanceof UserNotFoundException) {
            return Localization.getString("MSG_UserNotFound");
        } else if (error instanceof EmailAlreadyRegisteredException) {
            return Localization.getString("MSG_EmailAlreadyRegisteredForBcAccount");
        } else if (error instanceof CreateAccountFailedException) {
            return Localization.getString("MSG_CreateAccountFailed");
        } else if (error instanceof InvalidKeyFileException) {
            return Localization.getString("MSG_OpenedKeyFileInvalidMakeSureUseValid");
        } else if (error instanceof KeyFileLoadException) {
            return Localization.getString("MSG_ErrorLoadingLocalKeyFile");
        } else if (error instanceof KeyFileExistsException) {
            return Localization.getString("MSG_KeyFileAlreadyExistsChooseOtherLocationToCreate");
        } else if (error.getMessage() != null) {
            return error.getMessage();
        } else {
            // Without a message, the class name is shortened instead, e.g. IllegalStateException
            // becomes "IllegalState" and TimeoutException becomes "Timeout".
            return error.getClass().getSimpleName().replace("Exception", "").replace("Error", "");
        }
    }    
}
