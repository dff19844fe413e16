package com.zenrodor.java.task.directory;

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
import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsEvent;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.ConflictAction;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.protection.UnlockedSessions;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.task.CancelToken;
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

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/*
 * The folder tasks of 001 on a local-folder location: a folder copy and a folder download into a
 * zip, run as the window starts them, checked on the disk and on the task's own runner.
 */
class DirectoryTasksTest {

    @TempDir
    Path temp;

    private Path root;
    private JdbcConnectionSource connectionSource;
    private MobileLocation location;
    private PlatformProvider previousPlatform;
    private DatabaseProvider previousDatabase;

    @BeforeEach
    void setUp() throws Exception {
        root = Files.createDirectories(temp.resolve("root"));
        Path cache = Files.createDirectories(temp.resolve("cache"));
        Map<String, Function<Object[], Object>> platform = Map.of(
                "isDebug", a -> false,
                "isDesktop", a -> true,
                "isFreeVersion", a -> true,
                "getInternalsDirectory", a -> "test-device",
                "getTempDirectory", a -> cache.toString(),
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
        ServiceFacade.service = (CloudService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CloudService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getSession")) {
                        return new LocalAuthentication(root.toString());
                    }
                    throw new IllegalStateException("not used: " + method.getName());
                });
        location = MobileLocation.create("Local", StorageType.LOCAL,
                UnlockedSessions.of(TestKeyHolders.user("user-1", TestKeyHolders.newKeyHolder("password"))));
        location.onAuthenticationSuccess();
    }

    @AfterEach
    void tearDown() throws Exception {
        // the location's task pool is not public; its last writes must end before the folder goes
        Method taskExecutor = MobileLocation.class.getDeclaredMethod("getTaskExecutor");
        taskExecutor.setAccessible(true);
        ExecutorService tasks = (ExecutorService) taskExecutor.invoke(location);
        tasks.shutdown();
        tasks.awaitTermination(10, TimeUnit.SECONDS);
        connectionSource.close();
        DatabaseManager.manager = previousDatabase;
        AppInfo.provider = previousPlatform;
    }

    private MobileLocationItem child(MobileLocationItem folder, String name) {
        return location.listChildren(folder, CacheSource.REMOTE, SortOrder.AZ, new CancelToken()).blockingSingle().stream()
                .filter(i -> i.getDisplayName().equals(name)).findFirst().orElseThrow();
    }

    /** Runs the call that submits one task and waits until that task has ended. */
    private AbstractMobileLocationTask run(Runnable call) throws InterruptedException {
        int before = location.getRecentTasks().size();
        call.run();
        AbstractMobileLocationTask task = location.getRecentTasks().get(before);
        long end = System.currentTimeMillis() + 20000;
        while ((task.isIdle() || task.isRunning()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(task.isIdle() || task.isRunning(), "task did not end: " + task.getClass().getSimpleName());
        return task;
    }

    @Test
    void aFinishedFolderCopyEndsItsRunnerThread() throws Exception {
        Files.createDirectories(root.resolve("src"));
        Files.writeString(root.resolve("src/f.txt"), "data");
        Files.createDirectories(root.resolve("copies"));
        MobileLocationItem rootItem = location.getRootItem();

        AbstractMobileLocationTask copy = run(() -> location.copyItem(location, child(rootItem, "src"), child(rootItem, "copies")));

        assertTrue(copy.isFinished(), copy.getCurrentStage().toString());
        assertTrue(((ParentedTask) copy).getExecutor().awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    void aFolderDownloadedIntoAZipWritesTheZipAlsoWhenItsLastEntryIsAFolder() throws Exception {
        Files.createDirectories(root.resolve("empty"));
        Path exports = Files.createDirectories(temp.resolve("exports"));

        AbstractMobileLocationTask download = run(() -> location.renameItem(child(location.getRootItem(), "empty"), exports.toString()));

        // the stage turns finished just before the zip is written
        long end = System.currentTimeMillis() + 5000;
        while (!Files.exists(exports.resolve("empty.zip")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Files.exists(exports.resolve("empty.zip")));
        assertTrue(download.isFinished(), download.getCurrentStage().toString());
    }

    @Test
    void aFileCopiedOrUploadedOverAnExistingOneIsOverwrittenWhenTheUserSaysSo() throws Exception {
        Files.createDirectories(root.resolve("src"));
        Files.writeString(root.resolve("src/f.txt"), "new");
        Files.createDirectories(root.resolve("dest/src"));
        Files.writeString(root.resolve("dest/src/f.txt"), "old");
        Path local = Files.createDirectories(temp.resolve("local/src"));
        Files.writeString(local.resolve("f.txt"), "uploaded");
        Files.createDirectories(root.resolve("up/src"));
        Files.writeString(root.resolve("up/src/f.txt"), "old");
        MobileLocationItem rootItem = location.getRootItem();
        // the window has listed the folder it pastes into, not the folder inside it
        child(child(rootItem, "dest"), "src");
        child(child(rootItem, "up"), "src");
        Object decider = new Object() {
            @Handler
            public void onConflict(ItemAlreadyExistsEvent conflict) {
                conflict.getResolver().resolve(conflict.getFlags().contains(ConflictAction.MERGE) ? ConflictAction.MERGE : ConflictAction.OVERWRITE, false);
            }
        };
        MobileLocationEventBus.getBus().subscribe(decider);
        try {
            AbstractMobileLocationTask copy = run(() -> location.copyItem(location, child(rootItem, "src"), child(rootItem, "dest")));
            // the folder creation that met dest/src stays failed: finished with a sub-task error
            assertTrue(copy.isFinishedWithSubtaskError(), copy.getCurrentStage().toString());
            assertEquals("new", Files.readString(root.resolve("dest/src/f.txt")));

            AbstractMobileLocationTask upload = run(() -> location.createFile(child(rootItem, "up"), "src", local.toString(), false));
            assertFalse(upload.isFailedWithError(), upload.getCurrentStage().toString());
            assertEquals("uploaded", Files.readString(root.resolve("up/src/f.txt")));
        } finally {
            MobileLocationEventBus.getBus().unsubscribe(decider);
        }
    }
}
