package com.zenrodor.java.core;

import com.zenrodor.java.analytics.AnalyticsSettings;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.c.e.errors.InternalServerErrorException;
import com.zenrodor.java.c.e.errors.UnprocessableEntityException;
import com.zenrodor.java.c.e.errors.ValidationException;
import com.zenrodor.java.c.e.keyserver.User;
import com.zenrodor.java.common.async.LocationCanceledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.crypto.KeyValidationException;
import com.zenrodor.java.core.crypto.filename.FileNameCryptoException;
import com.zenrodor.java.core.crypto.header.KeyHeader;
import com.zenrodor.java.core.crypto.header.KeyHeaderException;
import com.zenrodor.java.core.encryption.filename.CipherException;
import com.zenrodor.java.core.encryption.filename.FilenameCipher;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.encryption.EncryptionService;
import com.zenrodor.java.encryption.NoAccessException;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.events.AuthEvent;
import com.zenrodor.java.events.CancelEvent;
import com.zenrodor.java.events.Event2;
import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.exception.InvalidHeaderException;
import com.zenrodor.java.header.FileHeader;
import com.zenrodor.java.header.FileHeaderView;
import com.zenrodor.java.header.HeaderException;
import com.zenrodor.java.keyholder2.PolicyType;
import com.zenrodor.java.keyserver.LocalKeyServer2;
import com.zenrodor.java.keyserver.membership.OrganizationImpl;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.usermanagement.Account;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The SDK of the 002 app, as its screens reach it through SDK(): answers the engine's requests
 * (credentials while it is in the AuthEvent state), runs the account jobs on the signed-in user
 * and hands file, folder-key and name encryption to the user's EncryptionService. Built by
 * {@link SettingsBuilder}; the engine's state changes go on to the {@link SdkEventListener}.
 */
public class AccountLinker implements SessionStateListener {

    /** The e-mail a local key-file account carries (the local key server shows it for a user without one). */
    static final String LOCAL_ACCOUNT_EMAIL = "local@vault.example";

    final ZenrodorCore client;
    private final SdkEventListener listener;
    private final Executor executor;

    AccountLinker(ZenrodorSettings settings, DeviceInfo deviceInfo, SdkEventListener listener, Executor executor) {
        this.listener = listener;
        this.executor = executor;
        this.client = new ZenrodorCore(settings, deviceInfo, this);
    }

    // ----- engine state

    @Override
    public void onStateEntered(Event2 event) {
        this.listener.onEventStarted(event);
    }

    @Override
    public void onStateChanged(Event2 event) {
        this.listener.onEventFinished(event);
    }

    /** The signed-in user's data is about to be (re)loaded: the previous session's view ends. */
    @Override
    public void reset() {
        this.listener.onSessionEnded();
    }

    /** The signed-in user is loaded and unlocked. */
    @Override
    public void finish() {
        this.listener.onSessionStarted();
    }

    public Event2 getState() {
        return this.client.getState();
    }

    public Event2 getCurrentEvent() {
        return getState();
    }

    /** Starts the engine when it is stopped; it then asks for credentials or signs in with the stored ones. */
    public void start() {
        this.client.start();
    }

    /**
     * Answers the engine's request for credentials (state AuthEvent); a local key-file account
     * passes the path of its key file.
     */
    public void login(String email, String password, boolean rememberPassword, String localKeyFilePath) {
        Event2 state = getState();
        if (state instanceof AuthEvent) {
            ((AuthEvent) state).notifyListener(email, password, rememberPassword, localKeyFilePath, false);
        } else {
            Logger.getCore().info("zenrodor-sdk login | no credentials requested");
        }
    }

    /** Aborts the sign-in: a pending credentials request is declined, a running one cancelled. */
    public void cancelLogin() {
        Event2 state = getState();
        if (state instanceof AuthEvent) {
            AuthEvent request = (AuthEvent) state;
            request.notifyListener(request.getEmail(), null, request.isRememberLogin(), request.getLocalKeyFilePath(), true);
        } else {
            this.client.cancelInitialization();
        }
    }

    public boolean isLoggedIn() {
        return getState() instanceof CancelEvent && hasUser();
    }

    /** Signs out in the background: the tokens are revoked and the stored login is cleared. */
    public void signOut() {
        this.executor.execute(new SignOutRunnable(this));
    }

    public void logout(CancellationToken cancellationToken) throws ApiException, CancelledException {
        this.client.logout(cancellationToken);
    }

    public void setAnalyticsSettings(AnalyticsSettings analyticsSettings) {
        this.executor.execute(new StartAnalyticsRunnable(this, analyticsSettings));
    }

    // ----- accounts

    public Account createAccount(String firstname, String lastname, String email, String password, String country, boolean newsletter, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        return this.client.createAccount(firstname, lastname, email, password, country, newsletter, null, cancellationToken);
    }

    /** Creates a local key-file account at the path (the key file must not exist yet) with the password. */
    public Account createLocalAccount(String localKeyFilePath, String password, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        return this.client.createAccount(null, null, LOCAL_ACCOUNT_EMAIL, password, null, false, localKeyFilePath, cancellationToken);
    }

    /** The id of the account in a key file, with which the key file is signed in to. */
    public String getUserIdFromKeyFile(String localKeyFilePath) throws UnprocessableEntityException, ValidationException, InternalServerErrorException {
        LocalKeyServer2 keyStore = new LocalKeyServer2(localKeyFilePath);
        try {
            keyStore.load();
        } catch (UnprocessableEntityException | ValidationException | InternalServerErrorException e) {
            throw e;
        } catch (ApiException e) {
            // a file that cannot be read as a key file is no valid key file
            UnprocessableEntityException invalid = new UnprocessableEntityException();
            invalid.initCause(e);
            throw invalid;
        }
        List<User> users = keyStore.getUsers();
        if (users == null || users.isEmpty()) {
            throw new UnprocessableEntityException();
        }
        return users.get(0).getId();
    }

    public boolean hasUser() {
        return this.client.getUser() != null;
    }

    public UserInfo getUser() {
        com.zenrodor.java.keyserver.membership.User user = this.client.getUser();
        return user != null ? new UserInfo(user) : null;
    }

    public boolean isLocal() {
        return this.client.getSettings().getKeyServerSettings().getLocalKeyFilePath() != null;
    }

    public void setFirstName(String firstname, CancellationToken cancellationToken) throws ApiException, CancelledException {
        this.client.getSession().changeFirstname(firstname, cancellationToken);
    }

    public void setLastName(String lastname, CancellationToken cancellationToken) throws ApiException, CancelledException {
        this.client.getSession().changeLastname(lastname, cancellationToken);
    }

    public void changeEmail(String email, String password, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, ApiException, CancelledException {
        this.client.getSession().changeEmail(email, password, cancellationToken);
        this.client.getSettings().getUserSettings().setEmail(email);
    }

    public void changePassword(String oldPassword, String newPassword, CancellationToken cancellationToken) throws CryptoException2, ApiException, InvalidHeaderException, CryptoAbortException, CancelledException {
        this.client.changePassword(oldPassword, newPassword, cancellationToken);
    }

    /**
     * Imports a licence into the signed-in account: the key file verifies it against the
     * vendor's signature before it stores it (a licence that does not verify ends in
     * BadRequestException); the account server keeps its accounts' licences itself.
     */
    public void importLicense(String rawLicense, CancellationToken cancellationToken) throws ApiException, CancelledException {
        this.client.getSession().getApi().submit(rawLicense, cancellationToken);
    }

    /** Unlocks the master key of the user's organization with its password (a wrong one: CryptoAbortException). */
    public void unlockMasterKey(String password, CancellationToken cancellationToken) throws CryptoAbortException, CryptoException2, CancelledException {
        OrganizationImpl organization = organization();
        if (organization == null) {
            throw new CryptoAbortException();
        }
        organization.unlockWithPassphrase(password, cancellationToken);
    }

    public void lockMasterKey() {
        OrganizationImpl organization = organization();
        if (organization != null) {
            organization.lock();
        }
    }

    private OrganizationImpl organization() {
        com.zenrodor.java.keyserver.membership.User user = this.client.getUser();
        return user != null && user.getOrganization() instanceof OrganizationImpl ? (OrganizationImpl) user.getOrganization() : null;
    }

    // ----- stored password

    /** Stores the key of the (verified) password, so the next start signs in without asking. */
    public void rememberPassword(String password, CancellationToken cancellationToken) throws CryptoException2, CryptoAbortException, CancelledException {
        com.zenrodor.java.keyserver.membership.User user = this.client.getUser();
        if (!user.verifyPassphrase(password, cancellationToken)) {
            throw new CryptoAbortException();
        }
        String key = Base64.encodeToString(user.getSymmetricKey(password).getBytes(), Base64.NO_WRAP);
        this.client.getSettings().getUserSettings().setRememberLogin(true);
        this.client.getSettings().getUserSettings().setEncryptedKey(key);
    }

    public boolean isPasswordRemembered() {
        String key = this.client.getSettings().getUserSettings().getEncryptedKey();
        return this.client.getSettings().getUserSettings().isRememberLogin() && key != null && !key.isEmpty();
    }

    public void clearStoredPassword() {
        this.client.getSettings().getUserSettings().setRememberLogin(false);
        this.client.getSettings().getUserSettings().setEncryptedKey(null);
    }

    // ----- limits and features of the account

    /** The account's location limits; null while no user is signed in. */
    public Limits getLimits() {
        com.zenrodor.java.keyserver.membership.User user = this.client.getUser();
        return user != null ? new Limits(user.getMaxLocations()) : null;
    }

    public boolean isItemLimitEnabled() {
        com.zenrodor.java.keyserver.membership.User user = this.client.getUser();
        return user != null && user.hasPolicy(PolicyType.RootfoldersMax);
    }

    /**
     * Whether names are encrypted: the user's setting, unless the account's policy forbids
     * (free accounts) or requires it.
     */
    public boolean isFilenameEncryptionEnabled() {
        com.zenrodor.java.keyserver.membership.User user = this.client.getUser();
        if (user != null && user.hasPolicy(PolicyType.FilenameEncryptionForbidden)) {
            return false;
        }
        if (user != null && user.hasPolicy(PolicyType.FilenameEncryptionRequired)) {
            return true;
        }
        return this.client.getSettings().getUserSettings().isFilenameEncryptionEnabled();
    }

    public boolean isFileNameEncryptionEnabled() {
        return isFilenameEncryptionEnabled();
    }

    public void setFilenameEncryptionEnabled(boolean enabled) {
        this.client.getSettings().getUserSettings().setFilenameEncryptionEnabled(enabled);
    }

    // ----- encryption of files, folder keys and names

    private EncryptionService accessor() throws KeyValidationException {
        EncryptionService accessor = this.client.createAccessor();
        if (accessor == null) {
            throw new KeyValidationException();
        }
        return accessor;
    }

    /** Encrypts the source into the target under a new file key for the holder of the (folder) header. */
    public KeyHeader encryptToFile(KeyHeader header, File source, File target, ProgressListener<Long> progressListener, CancellationToken cancellationToken) throws KeyValidationException, KeyHeaderException, EncryptionException, LocationCanceledException {
        try {
            return accessor().encryptFile((FileHeaderView) header, source, target, progressListener::onProgress, cancellationToken);
        } catch (NoAccessException e) {
            throw new KeyValidationException();
        } catch (HeaderException e) {
            throw new KeyHeaderException(e);
        } catch (CryptoException2 e) {
            throw encryptionFailed(e);
        } catch (CancelledException e) {
            throw new LocationCanceledException();
        }
    }

    public KeyHeader decryptToFile(File source, File target, ProgressListener<Long> progressListener, CancellationToken cancellationToken) throws KeyValidationException, KeyHeaderException, EncryptionException, LocationCanceledException {
        try {
            return accessor().decryptFile(source, target, progressListener::onProgress, cancellationToken);
        } catch (NoAccessException e) {
            throw new KeyValidationException();
        } catch (HeaderException e) {
            throw new KeyHeaderException(e);
        } catch (CryptoException2 e) {
            throw encryptionFailed(e);
        } catch (CancelledException e) {
            throw new LocationCanceledException();
        }
    }

    private static EncryptionException encryptionFailed(Exception cause) {
        EncryptionException failure = new EncryptionException(cause.getMessage());
        failure.initCause(cause);
        return failure;
    }

    public String encryptName(String name, KeyHeader header, boolean isDirectory) throws KeyValidationException, FileNameCryptoException {
        try {
            return accessor().encryptFilename(name, (FileHeaderView) header, isDirectory);
        } catch (CipherException e) {
            throw new FileNameCryptoException(e);
        }
    }

    public String decryptName(String name) throws FileNameCryptoException {
        try {
            return accessor().decryptFilename(name);
        } catch (CipherException | KeyValidationException e) {
            throw new FileNameCryptoException(e);
        }
    }

    public boolean isEncryptedName(String name) {
        return FilenameCipher.isCiphertext(name);
    }

    /**
     * The name an item takes when renamed to targetName: an encrypted item's new name is
     * encrypted under its key when names are encrypted, else an encrypted file keeps the .bc
     * suffix; a plain item takes the name as it is.
     */
    public String renameItem(String path, String targetName, KeyHeader key, boolean isDirectory) throws KeyValidationException, FileNameCryptoException {
        if (key == null) {
            return targetName;
        }
        if (isFilenameEncryptionEnabled()) {
            return encryptName(targetName, key, isDirectory);
        }
        return isDirectory ? targetName : targetName + FilenameCipher.FILE_EXTENSION;
    }

    /** The user can open the header (holds a key it is encrypted for). */
    public boolean isKeyValid(KeyHeader key) {
        com.zenrodor.java.keyserver.membership.User user = this.client.getUser();
        return user != null && ((FileHeaderView) key).canDecrypt(user);
    }

    /** A new folder key for a folder in the parent folder (for the user itself at a location's root). */
    public KeyHeader createFolderKey(KeyHeader parentKey) throws KeyValidationException, KeyHeaderException, CryptoException {
        com.zenrodor.java.keyserver.membership.User user = this.client.getUser();
        if (user == null) {
            throw new KeyValidationException();
        }
        try {
            if (parentKey == null) {
                return FileHeader.create(user);
            }
            return FileHeader.build((FileHeaderView) parentKey, true, user, accessor());
        } catch (HeaderException e) {
            throw new KeyHeaderException(e);
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyHeaderException(e);
        }
    }

    /** The id of a key: its header as a string, which {@link #loadKey(String)} reads back. */
    public String computeKeyId(KeyHeader key) throws KeyHeaderException {
        try {
            return accessor().writeHeader((FileHeaderView) key);
        } catch (HeaderException | KeyValidationException e) {
            throw new KeyHeaderException(e);
        }
    }

    public KeyHeader loadKey(String keyId) throws KeyValidationException, KeyHeaderException {
        try {
            return accessor().readHeaderString(keyId);
        } catch (NoAccessException e) {
            throw new KeyValidationException();
        } catch (HeaderException e) {
            throw new KeyHeaderException(e);
        }
    }

    /** Reads the folder key stored in a folder's header file. */
    public KeyHeader readKey(File headerFile) throws KeyValidationException, KeyHeaderException {
        try {
            return accessor().readFolderHeader(headerFile);
        } catch (NoAccessException e) {
            throw new KeyValidationException();
        } catch (HeaderException e) {
            throw new KeyHeaderException(e);
        }
    }
}
