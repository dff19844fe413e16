package com.zenrodor.java.protection;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.auth.model.KeyFileException;
import com.zenrodor.java.auth.model.PasswordKeyFileInfo;
import com.zenrodor.java.auth.model.PasswordKeyFileRecord;
import com.zenrodor.java.c.h.status.AuthResult;
import com.zenrodor.java.c.h.status.Status;
import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.event.LogEntry;
import com.zenrodor.java.event.LogSink;
import com.zenrodor.java.error2.ValidationException;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.keyholder2.PolicyType;
import com.zenrodor.java.protection.server.exceptions.LicenseVerificationException;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.protection.keyserver.error.InvalidGrantException;
import com.zenrodor.java.server.CacheAccess;
import com.zenrodor.java.support.Environment;
import com.zenrodor.java.support.Platform2;

import io.reactivex.schedulers.Schedulers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The local key-file account through the program's session state (001's CoreService). */
class SessionStateHolderTest {

    @TempDir
    Path dir;

    private JdbcConnectionSource connectionSource;
    private DatabaseProvider previousManager;
    private PlatformProvider previousProvider;

    @BeforeEach
    void platform() throws Exception {
        previousManager = DatabaseManager.manager;
        previousProvider = AppInfo.provider;
        AppInfo.provider = TestPlatform.of(Map.of("isDebug", args -> false,
                "getMainScheduler", args -> Schedulers.single(), "getIoScheduler", args -> Schedulers.io()));
        // the database stays outside the temporary folder: the settings may still be written while it is removed
        java.io.File database = java.io.File.createTempFile("zenrodor", ".db");
        database.deleteOnExit();
        connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + database);
        DatabaseManager.manager = new DatabaseProvider() {
            @Override
            public ConnectionSource getConnectionSource() {
                return connectionSource;
            }

            @Override
            public Codec getCodec() {
                throw new IllegalStateException("not used");
            }
        };
        // the file access the platform layer gives the key file
        Platform2.environment = (Environment) Proxy.newProxyInstance(Environment.class.getClassLoader(), new Class<?>[]{Environment.class},
                (proxy, method, args) -> method.getName().equals("openInputStream") ? new FileInputStream((String) args[0]) : new FileOutputStream((String) args[0]));
        if (CacheAccess.cacheProvider == null) {
            CacheAccess.cacheProvider = () -> new Member<>("test-client", "test-secret");
        }
    }

    @AfterEach
    void restore() throws Exception {
        connectionSource.close();
        DatabaseManager.manager = previousManager;
        AppInfo.provider = previousProvider;
    }

    private static void awaitStatus(SessionStateHolder holder, Status status) {
        holder.observeStates().filter(event -> event.getStatus() == status).timeout(60, TimeUnit.SECONDS).blockingFirst();
    }

    /** Waits until the holder asks for credentials again (an AuthResult is its latest state). */
    private static void awaitRequest(SessionStateHolder holder) throws InterruptedException {
        holder.observeStates().filter(event -> event instanceof AuthResult).timeout(60, TimeUnit.SECONDS).blockingFirst();
        Thread.sleep(300);
    }

    @Test
    void localAccountIsCreatedWithAPasswordAndOpenedAgainOnlyWithIt() throws Exception {
        LogSink authentication = new LogSink();
        SessionStateHolder holder = new SessionStateHolder(authentication, new LifecycleSource());
        String keyFile = dir.resolve("account.key").toString();

        // create: a new key file, and the session opens on it
        awaitRequest(holder);
        authentication.publishProgress(new PasswordKeyFileInfo("correct horse 1", keyFile));
        awaitStatus(holder, Status.Session);
        assertTrue(Files.size(Path.of(keyFile)) > 0);
        assertEquals(SessionStateHolder.LOCAL_EMAIL, holder.getUser().getEmail());
        assertTrue(holder.isLocal());
        assertTrue(holder.createUserKeyHolder() != null);

        // lock: sign out, the session and the stored key are gone
        holder.publishSettingsState().blockingAwait();
        awaitRequest(holder);
        assertNull(holder.getUser());

        // a wrong password is refused with the key file's failure, and no session opens
        authentication.publishProgress(new PasswordKeyFileRecord("wrong horse 1", keyFile));
        LogEntry failure = authentication.getErrorObservable().timeout(60, TimeUnit.SECONDS).blockingFirst();
        KeyFileException keyFileFailure = assertInstanceOf(KeyFileException.class, failure);
        assertEquals(keyFile, keyFileFailure.getLocalKeyFilePath());
        assertInstanceOf(InvalidGrantException.class, failure.getException());
        assertNull(holder.getUser());

        // the right password opens the account again
        awaitRequest(holder);
        authentication.publishProgress(new PasswordKeyFileRecord("correct horse 1", keyFile));
        awaitStatus(holder, Status.Session);
        assertEquals(SessionStateHolder.LOCAL_EMAIL, holder.getUser().getEmail());
    }

    @Test
    void theAccountSettingsAndANewPasswordAreKeptInTheKeyFileAndALicenceMustVerify() throws Exception {
        LogSink authentication = new LogSink();
        SessionStateHolder holder = new SessionStateHolder(authentication, new LifecycleSource());
        String keyFile = "file://" + dir.resolve("account.bckey");
        awaitRequest(holder);
        authentication.publishProgress(new PasswordKeyFileInfo("correct horse 1", keyFile));
        awaitStatus(holder, Status.Session);

        // a new local account is a free one: the key file's limits reach the 001 user
        assertEquals(LicenseType.LOCAL_FREE, holder.getUser().getAccountType());
        assertEquals(1, holder.getUser().getMaxLocations());
        assertTrue(holder.getUser().hasPolicy(PolicyType.FilenameEncryptionForbidden));
        // a licence that does not carry the vendor's signature is refused, the account stays free
        assertInstanceOf(LicenseVerificationException.class, holder.importLicense("not a licence", new CancelToken()).blockingGet());
        assertEquals(LicenseType.LOCAL_FREE, holder.getUser().getAccountType());
        assertTrue(!holder.isReferralAvailable());

        holder.getAccountService().changeFirstname("Ada", new CancelToken());
        assertThrows(ValidationException.class, () -> holder.getAccountService().changeEmail("ada@example.org", "wrong horse 1", new CancelToken()));
        holder.changePassword("correct horse 1", "staple battery 2", new CancelToken()).blockingAwait();

        holder.publishSettingsState().blockingAwait();
        awaitRequest(holder);
        authentication.publishProgress(new PasswordKeyFileRecord("correct horse 1", keyFile));
        assertInstanceOf(InvalidGrantException.class, authentication.getErrorObservable().timeout(60, TimeUnit.SECONDS).blockingFirst().getException());
        awaitRequest(holder);
        authentication.publishProgress(new PasswordKeyFileRecord("staple battery 2", keyFile));
        awaitStatus(holder, Status.Session);
        assertEquals("Ada", holder.getUser().getFirstname());
        assertEquals(SessionStateHolder.LOCAL_EMAIL, holder.getUser().getEmail());
    }
}
