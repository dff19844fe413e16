package com.zenrodor.java.mobile;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.api.CloudService;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.crypto.TestKeyHolders;
import com.zenrodor.java.protection.SessionStateHolder;
import com.zenrodor.java.protection.UnlockedSessions;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.task.UploadTask;
import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.filename.Base4K;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsException;
import com.zenrodor.java.persist.RemoteFolder;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.ui.database.DatabaseCrypto;
import com.zenrodor.java.ui.util.dialogs.FileOperations;
import com.zenrodor.java.ui.util.local.LocalAuthentication;
import com.zenrodor.java.ui.util.local.LocalPathFactory;
import io.reactivex.schedulers.Schedulers;
import net.engio.mbassy.listener.Handler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * File-name encryption in 001's encrypt job (a file encrypted into a local location): with the
 * user's setting on, the stored name is the Base4K cipher name with .bc, which decrypts back to
 * the plain name; off, it is the plain name plus .bc. Either way the listing shows the plain name
 * and the file decrypts to its content.
 */
class FilenameEncryptionJobTest {

    @TempDir
    Path temp;

    private Path root;
    private Path outside;
    private JdbcConnectionSource connectionSource;
    private MobileLocation location;
    private SessionStateHolder session;
    private Path nextRoot;
    private PlatformProvider previousPlatform;
    private DatabaseProvider previousDatabase;

    @BeforeEach
    void setUp() throws Exception {
        root = Files.createDirectories(temp.resolve("root"));
        outside = Files.createDirectories(temp.resolve("outside"));
        Path cache = Files.createDirectories(temp.resolve("cache"));
        Map<String, Function<Object[], Object>> platform = Map.of(
                "isDebug", a -> false,
                "isOffline", a -> true,
                "isFreeVersion", a -> true,
                "getDeviceId", a -> "test-device",
                "getCacheDirectory", a -> cache.toString(),
                "getMainScheduler", a -> Schedulers.trampoline(),
                "getIoScheduler", a -> Schedulers.io());
        previousPlatform = AppInfo.provider;
        previousDatabase = DatabaseManager.manager;
        AppInfo.provider = TestPlatform.of(platform);
        LocalFile.fileFactory = new LocalPathFactory();
        FileUtils.fileCopier = new FileOperations();
        connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + temp.resolve("zenrodor.db"));
        Codec codec = new DatabaseCrypto();
        DatabaseManager.manager = new DatabaseProvider() {
            @Override
            public ConnectionSource getConnectionSource() {
                return connectionSource;
            }

            @Override
            public Codec getCodec() {
                return codec;
            }
        };
        nextRoot = root;
        ServiceFacade.service = (CloudService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CloudService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getSession")) {
                        return new LocalAuthentication(nextRoot.toString());
                    }
                    throw new IllegalStateException("not used: " + method.getName());
                });

        // a new local location; the root item appears once the folder is accepted
        session = UnlockedSessions.of(TestKeyHolders.user("user-1", TestKeyHolders.newKeyHolder("password")));
        location = MobileLocation.create("Local", StorageType.LOCAL, session);
        location.onAuthenticationSuccess();
    }

    @AfterEach
    void tearDown() throws Exception {
        location.getTaskExecutor().shutdown();
        location.getTaskExecutor().awaitTermination(10, TimeUnit.SECONDS);
        connectionSource.close();
        DatabaseManager.manager = previousDatabase;
        AppInfo.provider = previousPlatform;
    }

    private List<MobileLocationItem> list(MobileLocationItem folder) {
        return location.listChildren(folder, CacheSource.REMOTE, SortOrder.AZ, new CancelToken()).blockingSingle();
    }

    private MobileLocationItem child(MobileLocationItem folder, String name) {
        return list(folder).stream().filter(i -> i.getDisplayName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + name + " in " + folder.getDisplayName()));
    }

    /** Runs the call that submits one task and waits until that task has ended. */
    private Task2 run(Runnable call) throws InterruptedException {
        int before = location.getRecentTasks().size();
        call.run();
        Task2 task = location.getRecentTasks().get(before);
        long end = System.currentTimeMillis() + 20000;
        while ((task.isIdle() || task.isRunning()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(task.isIdle() || task.isRunning(), "task did not end: " + task.getClass().getSimpleName());
        return task;
    }

    private Path file(Path folder, String name, String text) throws Exception {
        Files.createDirectories(folder);
        return Files.write(folder.resolve(name), text.getBytes("UTF-8"));
    }

    /** Encrypts secret.txt into the root and returns the one stored name. */
    private String encryptIntoRoot(boolean filenameEncryption) throws Exception {
        session.getSettings().getUserSettings().setFilenameEncryptionEnabled(filenameEncryption);
        Path source = file(outside, "secret.txt", "secret content");
        Task2 upload = run(() -> location.createFile(location.getRootItem(), "secret.txt", source.toString(), true));
        assertTrue(upload.isFinished(), upload.getCurrentStage() + " " + upload.getError());

        MobileLocationItem item = child(location.getRootItem(), "secret.txt");
        Path exports = Files.createDirectories(temp.resolve("exports"));
        Task2 download = run(() -> location.renameItem(item, exports.toString()));
        assertTrue(download.isFinished(), download.getCurrentStage() + " " + download.getError());
        assertEquals("secret content", Files.readString(exports.resolve("secret.txt")));

        List<Path> stored = Files.list(root).collect(Collectors.toList());
        assertEquals(1, stored.size());
        return stored.get(0).getFileName().toString();
    }

    @Test
    void storesTheCipherNameWhenFilenameEncryptionIsOn() throws Exception {
        String stored = encryptIntoRoot(true);
        assertTrue(stored.endsWith(".bc"), stored);
        assertTrue(Base4K.isBase4K(stored.substring(0, stored.length() - 3)), stored);
        assertEquals("secret.txt", session.createUserKeyHolder().decryptFilename(stored));
    }

    @Test
    void storesThePlainNameWithTheExtensionWhenItIsOff() throws Exception {
        assertEquals("secret.txt.bc", encryptIntoRoot(false));
    }
}
