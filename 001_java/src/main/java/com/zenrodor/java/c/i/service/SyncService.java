/*
 * Declares the contract for unlocking an account, checking and changing its passphrase, passcodes
 * and fingerprints, rotating its key, and protecting or unprotecting it. Almost every operation
 * takes a CancelToken and declares CancelledException, so callers must handle cancellation as well
 * as server failures. The Group returned by the validate methods is the type that rotateKey,
 * protect, applyPasscodes, applyFingerprints and unprotect take. Which methods also declare
 * ConnectionException or migration and key errors differs per method and is fixed by each throws
 * clause.
 */
package com.zenrodor.java.c.i.service;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.protection.api.CloudApi;
import com.zenrodor.java.core.cloud.exception.ProviderException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.migration.error.KeyCacheException;
import com.zenrodor.java.migration.error.KeyMigrationException;
import com.zenrodor.java.migration.error.KeyUnlockException;
import com.zenrodor.java.core.sync.model.FingerprintKey;
import com.zenrodor.java.keyholder2.Group;
import com.zenrodor.java.core.user.model.Key;
import com.zenrodor.java.core.sync.model.KeyInfo;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.error2.ValidationException;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.remote.exception.RotationException;
import com.zenrodor.java.remote.model.Account;
import com.zenrodor.java.network.Credentials;

import java.util.List;

public interface SyncService {
    /**
     * These two accessors take no token and declare no checked exceptions, unlike the operations
     * below.
     */
    User getProgress();

    CloudApi getProtectionSettings();
    User unlock(CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException;
    /**
     * The only query that can fail with ProviderException. It takes no CancelToken, so a caller
     * cannot cancel it through a token.
     */
    boolean isProtected() throws ProviderException;

    void setCredentials(Credentials credentials, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException;
    void changePassphrase(String currentPassphrase, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException;
    /**
     * Unlike changePassphrase, this method and changeFingerprint do not declare
     * ConnectionException.
     */
    void changePasscode(String currentPasscode, CancelToken cancelToken) throws ServerException, CancelledException;
    void changeFingerprint(String currentToken, CancelToken cancelToken) throws ServerException, CancelledException;
    /**
     * This is the only change operation that also declares ValidationException, alongside
     * resetPassphrase.
     */
    void changePassphraseWithFile(String filePath, String passphrase, CancelToken cancelToken) throws ValidationException, ConnectionException, ServerException, CancelledException;
    void removePassphrase(String currentPassphrase, CancelToken cancelToken) throws ServerException, CancelledException;
    Key verifyPassphrase(String passphrase, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException;
    /**
     * Declares a bare Exception, so callers must catch every checked exception, not just the
     * server and cancellation ones.
     */
    void handleResult(Account account, CancelToken cancelToken) throws Exception;

    Group validatePassphrase(String passphrase, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException;
    /**
     * Passcode and fingerprint validation also declare KeyMigrationException, which passphrase
     * validation does not.
     */
    Group validatePasscode(String passcode, CancelToken cancelToken) throws KeyMigrationException, ConnectionException, ServerException, CancelledException;
    Group validateFingerprints(List<Key> fingerprints, CancelToken cancelToken) throws KeyMigrationException, ConnectionException, ServerException, CancelledException;
    Group validatePasscodes(List<String> passcodes, CancelToken cancelToken) throws KeyMigrationException, ConnectionException, ServerException, CancelledException;

    /**
     * Takes a Group of the kind the validate methods return. Failures of the rotation itself
     * surface as RotationException.
     */
    void rotateKey(Group group, String newPassphrase, CancelToken cancelToken) throws RotationException, ServerException, CancelledException;
    void protect(Group group, CancelToken cancelToken) throws ServerException, CancelledException;
    /**
     * The only apply method that declares KeyUnlockException and ConnectionException.
     * applyFingerprints declares neither.
     */
    void applyPasscodes(List<String> passcodes, Group group, CancelToken cancelToken) throws KeyUnlockException, ConnectionException, ServerException, CancelledException;
    void applyFingerprints(List<FingerprintKey> fingerprintKeys, Group group, CancelToken cancelToken) throws ServerException, CancelledException;
    /**
     * Unprotecting adds KeyCacheException to the usual server and cancellation failures.
     */
    void unprotect(Group group, CancelToken cancelToken) throws KeyCacheException, ServerException, CancelledException;

    void changeKeyInfo(String newPassphrase, KeyInfo newKeyInfo, CancelToken cancelToken) throws ServerException, CancelledException;

    void resetPassphrase(String recoveryPassphrase, CancelToken cancelToken) throws ValidationException, ConnectionException, ServerException, CancelledException;

    // The account settings of the signed-in user (001 SessionStateHolder.getAccountService()).

    void changeFirstname(String firstname, CancelToken cancelToken) throws ServerException, CancelledException;

    void changeLastname(String lastname, CancelToken cancelToken) throws ServerException, CancelledException;

    /**
     * Changes the sign-in e-mail address; the password must open the user's key, otherwise
     * ValidationException.
     */
    void changeEmail(String email, String password, CancelToken cancelToken) throws ValidationException, ConnectionException, ServerException, CancelledException;

    /**
     * Unlocks the master key (the private key of the user's organization) with its password; a
     * wrong password ends in ValidationException.
     */
    void unlockMasterKey(String password, CancelToken cancelToken) throws ValidationException, ConnectionException, ServerException, CancelledException;

    /**
     * Drops the unlocked master key again; it stays locked until the next unlockMasterKey.
     */
    void lockMasterKey();
    /**
     * Takes no token and declares no checked exception, so callers cannot cancel it or be told it
     * failed through a checked exception.
     */
    void close();
}
