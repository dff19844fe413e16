/*
 * The SyncService of one signed-in account: the account's key side (UserImpl) and the CloudApi it
 * was read from (local key file or account server). It refreshes the user when the server state
 * changed, runs the key migrations after the unlock, and writes passphrase, credential and profile
 * changes back to the key file or server; it unlocks and locks the master key of the user's
 * organization. The passcode, fingerprint, protection and key-rotation
 * operations have no caller and no key-server operation in this client: they fail with a
 * ServerException ("unsupported").
 */
package com.zenrodor.java.protection.user;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.c.i.service.SyncService;
import com.zenrodor.java.core.cloud.exception.ProviderException;
import com.zenrodor.java.core.sync.model.FingerprintKey;
import com.zenrodor.java.core.sync.model.KeyInfo;
import com.zenrodor.java.core.user.model.Key;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.error2.ValidationException;
import com.zenrodor.java.keyholder2.Group;
import com.zenrodor.java.keyholder2.Organization;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.keyholder2.UserImpl;
import com.zenrodor.java.migration.AesKeyCacheMigration;
import com.zenrodor.java.migration.AnalyticsKeyMigration;
import com.zenrodor.java.migration.KeyMigrationStep;
import com.zenrodor.java.migration.error.KeyCacheException;
import com.zenrodor.java.migration.error.KeyMigrationException;
import com.zenrodor.java.migration.error.KeyUnlockException;
import com.zenrodor.java.model.user.CloudData;
import com.zenrodor.java.network.Credentials;
import com.zenrodor.java.protection.api.CloudApi;
import com.zenrodor.java.remote.exception.RotationException;
import com.zenrodor.java.remote.model.Account;

import java.util.Arrays;
import java.util.List;

final class UserSession implements SyncService {

    private final CloudApi cloudApi;

    private final UserImpl user;

    private final EncryptionService encryptionService;

    UserSession(CloudApi cloudApi, UserImpl user, EncryptionService encryptionService) {
        this.cloudApi = cloudApi;
        this.user = user;
        this.encryptionService = encryptionService;
    }

    @Override
    public User getProgress() {
        return this.user;
    }

    @Override
    public CloudApi getProtectionSettings() {
        return this.cloudApi;
    }

    /**
     * Runs the pending key migrations of the unlocked user. They are optional: a failed one is
     * logged and the session opens anyway. A migration that would create the user's wrapping key
     * needs the key the user was unlocked with, which the session does not hold, so migrations
     * run only once the user has a wrapping key.
     */
    @Override
    public User unlock(CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException {
        List<KeyMigrationStep> steps = Arrays.asList(new AnalyticsKeyMigration(), new AesKeyCacheMigration());
        for (KeyMigrationStep step : steps) {
            cancelToken.throwIfCancelled();
            if (this.user.getWrappingKey() == null || !step.isMigrationNeeded(this.user)) {
                continue;
            }
            try {
                step.execute(this.user, this.cloudApi, this.user.getAccountKey(), cancelToken);
            } catch (CancelledException e) {
                throw e;
            } catch (Exception e) {
                if (!step.isOptional()) {
                    throw new ConnectionException();
                }
                Logger.getCore().errorWithException("user-session unlock | migration failed", e);
            }
        }
        return this.user;
    }

    /**
     * True when the server reports a changed state; the newer copy of the user is then merged into
     * the session's user.
     */
    @Override
    public boolean isProtected() throws ProviderException {
        try {
            CancelToken cancelToken = new CancelToken();
            com.zenrodor.java.model.user.User ksUser = this.cloudApi.getUserIfChanged(cancelToken);
            if (ksUser == null) {
                return false;
            }
            this.user.mergeUser(SyncServiceFactory.toUser(ksUser, this.encryptionService), cancelToken);
            return true;
        } catch (Exception e) {
            Logger.getCore().errorWithException("user-session refresh", e);
            ProviderException failure = new ProviderException();
            failure.initCause(e);
            throw failure;
        }
    }

    /**
     * Changes the sign-in name and password stored for the account (the password as the server
     * hash of it).
     */
    @Override
    public void setCredentials(Credentials credentials, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException {
        CloudData data = CloudData.create().add("username", credentials.getUsername()).add("password", this.encryptionService.hashPassword(credentials.getPassword(), credentials.getUsername()));
        this.cloudApi.updateUser(this.user.getId(), data, cancelToken);
        this.user.setEmail(credentials.getUsername());
    }

    /**
     * Re-encrypts the user's private key and wrapping key under the new passphrase and stores them
     * together with the new password hash.
     */
    @Override
    public void changePassphrase(String passphrase, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException {
        this.user.changePassphrase(passphrase, cancelToken);

        CloudData data = CloudData.create().add("privateKey", this.user.getEncryptedPrivateKey().getValue()).add("password", this.encryptionService.hashPassword(passphrase, this.user.getEmail()));
        if (this.user.getEncryptedWrappingKey() != null) {
            data.add("wrappingKey", this.user.getEncryptedWrappingKey().getValue());
        }
        if (this.user.getEncryptedOrganizationKey() != null) {
            data.add("organizationKey", this.user.getEncryptedOrganizationKey().getValue());
        }
        this.cloudApi.updateUser(this.user.getId(), data, cancelToken);
    }

    /**
     * The user as key holder when the passphrase opens its private key, otherwise null.
     */
    @Override
    public Key verifyPassphrase(String passphrase, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException {
        return this.user.tryUnlockWithPassphrase(passphrase, cancelToken) ? this.user : null;
    }

    @Override
    public void changeFirstname(String firstname, CancelToken cancelToken) throws ServerException, CancelledException {
        this.cloudApi.updateUser(this.user.getId(), CloudData.create().add("firstname", firstname), cancelToken);
        this.user.setFirstname(firstname);
    }

    @Override
    public void changeLastname(String lastname, CancelToken cancelToken) throws ServerException, CancelledException {
        this.cloudApi.updateUser(this.user.getId(), CloudData.create().add("lastname", lastname), cancelToken);
        this.user.setLastname(lastname);
    }

    /**
     * The password is checked against the user's key first; the server hash of the password is
     * salted with the sign-in name, so it is stored again with the new address.
     */
    @Override
    public void changeEmail(String email, String password, CancelToken cancelToken) throws ValidationException, ConnectionException, ServerException, CancelledException {
        if (!this.user.tryUnlockWithPassphrase(password, cancelToken)) {
            throw new ValidationException();
        }
        this.setCredentials(new Credentials(email, password), cancelToken);
    }

    @Override
    public void unlockMasterKey(String password, CancelToken cancelToken) throws ValidationException, ConnectionException, ServerException, CancelledException {
        Organization organization = this.getOrganization();
        if (organization == null) {
            Logger.getCore().error("user-session unlock-master-key | user %s has no organization", this.user.getId());
            throw new ConnectionException();
        }
        organization.unlockWithPassphrase(password, cancelToken);
    }

    /**
     * Replaces the organization's private key by a locked copy read from its stored value.
     */
    @Override
    public void lockMasterKey() {
        Organization organization = this.getOrganization();
        if (organization != null && organization.getEncryptedPrivateKey() != null) {
            organization.setEncryptedPrivateKey(this.encryptionService.parseKeyFromString(organization.getEncryptedPrivateKey().getValue()));
        }
    }

    /**
     * The organization that holds the user's master key: its key holder once an organization took
     * the user in, otherwise null.
     */
    private Organization getOrganization() {
        return this.user.getKeyHolder() instanceof Organization ? (Organization) this.user.getKeyHolder() : null;
    }

    @Override
    public void close() {
        this.user.setChangeListener(null);
    }

    private static ServerException unsupported(String operation) {
        return new ServerException(null, "unsupported", operation + " has no key-server operation in this client");
    }

    @Override
    public void changePasscode(String currentPasscode, CancelToken cancelToken) throws ServerException, CancelledException {
        throw unsupported("changePasscode");
    }

    @Override
    public void changeFingerprint(String currentToken, CancelToken cancelToken) throws ServerException, CancelledException {
        throw unsupported("changeFingerprint");
    }

    @Override
    public void changePassphraseWithFile(String filePath, String passphrase, CancelToken cancelToken) throws ValidationException, ConnectionException, ServerException, CancelledException {
        throw unsupported("changePassphraseWithFile");
    }

    @Override
    public void removePassphrase(String currentPassphrase, CancelToken cancelToken) throws ServerException, CancelledException {
        throw unsupported("removePassphrase");
    }

    @Override
    public void handleResult(Account account, CancelToken cancelToken) throws Exception {
        throw unsupported("handleResult");
    }

    @Override
    public Group validatePassphrase(String passphrase, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException {
        throw unsupported("validatePassphrase");
    }

    @Override
    public Group validatePasscode(String passcode, CancelToken cancelToken) throws KeyMigrationException, ConnectionException, ServerException, CancelledException {
        throw unsupported("validatePasscode");
    }

    @Override
    public Group validateFingerprints(List<Key> fingerprints, CancelToken cancelToken) throws KeyMigrationException, ConnectionException, ServerException, CancelledException {
        throw unsupported("validateFingerprints");
    }

    @Override
    public Group validatePasscodes(List<String> passcodes, CancelToken cancelToken) throws KeyMigrationException, ConnectionException, ServerException, CancelledException {
        throw unsupported("validatePasscodes");
    }

    @Override
    public void rotateKey(Group group, String newPassphrase, CancelToken cancelToken) throws RotationException, ServerException, CancelledException {
        throw unsupported("rotateKey");
    }

    @Override
    public void protect(Group group, CancelToken cancelToken) throws ServerException, CancelledException {
        throw unsupported("protect");
    }

    @Override
    public void applyPasscodes(List<String> passcodes, Group group, CancelToken cancelToken) throws KeyUnlockException, ConnectionException, ServerException, CancelledException {
        throw unsupported("applyPasscodes");
    }

    @Override
    public void applyFingerprints(List<FingerprintKey> fingerprintKeys, Group group, CancelToken cancelToken) throws ServerException, CancelledException {
        throw unsupported("applyFingerprints");
    }

    @Override
    public void unprotect(Group group, CancelToken cancelToken) throws KeyCacheException, ServerException, CancelledException {
        throw unsupported("unprotect");
    }

    @Override
    public void changeKeyInfo(String newPassphrase, KeyInfo newKeyInfo, CancelToken cancelToken) throws ServerException, CancelledException {
        throw unsupported("changeKeyInfo");
    }

    @Override
    public void resetPassphrase(String recoveryPassphrase, CancelToken cancelToken) throws ValidationException, ConnectionException, ServerException, CancelledException {
        throw unsupported("resetPassphrase");
    }
}
