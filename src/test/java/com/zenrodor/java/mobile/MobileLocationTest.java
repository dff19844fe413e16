package com.zenrodor.java.mobile;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.filename.Base4K;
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
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.e.e.error.ErrorPersister;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.task.UploadTask;
import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsEvent;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.persist.RemoteFolder;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.task.directory.ParentedTask;
import com.zenrodor.java.task.directory.UploadDirectoryTask;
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

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 001's MobileLocation on a local folder (the local-disk provider), driven through its own calls
 * and tasks as the window uses them: list a folder, create a folder, upload, download, rename,
 * move, copy and delete files and folders, copy a folder from another location, encrypt a file
 * into the location and decrypt it back, encrypt a folder in place; a name conflict and a
 * cancelled task end in the tasks' own stages and errors, and a file met in a folder copy or
 * upload is overwritten when the user says so.
 */
class MobileLocationTest {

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

    private Path file(Path folder, String name, String text) throws Exception {
        Files.createDirectories(folder);
        return Files.write(folder.resolve(name), text.getBytes("UTF-8"));
    }

    @Test
    void listsTheFilesAndFoldersOfAFolder() throws Exception {
        file(root, "b.txt", "bb");
        file(root.resolve("a"), "inner.txt", "x");

        List<MobileLocationItem> children = list(location.getRootItem());

        assertEquals(List.of("a", "b.txt"), children.stream().map(MobileLocationItem::getDisplayName).collect(Collectors.toList()));
        assertTrue(children.get(0).isDirectory());
        assertEquals(2, children.get(1).getDisplayFileSize());
        assertEquals(List.of("inner.txt"), list(children.get(0)).stream().map(MobileLocationItem::getDisplayName).collect(Collectors.toList()));
    }

    @Test
    void createsAFolderAndUploadsAndDownloadsAFile() throws Exception {
        AbstractMobileLocationTask created = run(() -> location.createDirectory(location.getRootItem(), "docs", false));
        assertTrue(created.isFinished());
        assertTrue(Files.isDirectory(root.resolve("docs")));

        MobileLocationItem docs = child(location.getRootItem(), "docs");
        Path source = file(outside, "report.txt", "report content");
        AbstractMobileLocationTask upload = run(() -> location.createFile(docs, "report.txt", source.toString(), false));
        assertTrue(upload.isFinished());
        assertEquals("report content", Files.readString(root.resolve("docs/report.txt")));

        Path exports = Files.createDirectories(temp.resolve("exports"));
        AbstractMobileLocationTask download = run(() -> location.renameItem(child(docs, "report.txt"), exports.toString()));
        assertTrue(download.isFinished());
        assertEquals("report content", Files.readString(exports.resolve("report.txt")));
    }

    @Test
    void encryptsAFileIntoTheLocationAndDecryptsItBack() throws Exception {
        Path source = file(outside, "secret.txt", "secret content");

        AbstractMobileLocationTask upload = run(() -> location.createFile(location.getRootItem(), "secret.txt", source.toString(), true));
        assertTrue(upload.isFinished(), upload.getCurrentStage() + " " + upload.getError());
        List<Path> stored = Files.list(root).collect(Collectors.toList());
        assertEquals(1, stored.size());
        assertFalse(new String(Files.readAllBytes(stored.get(0)), "ISO-8859-1").contains("secret content"));

        MobileLocationItem item = child(location.getRootItem(), "secret.txt");
        assertTrue(item.isEncrypted());
        Path exports = Files.createDirectories(temp.resolve("exports"));
        AbstractMobileLocationTask download = run(() -> location.renameItem(item, exports.toString()));
        assertTrue(download.isFinished(), download.getCurrentStage() + " " + download.getError());
        assertEquals("secret content", Files.readString(exports.resolve("secret.txt")));
    }

    @Test
    void aFileChangedInTheLocationIsDownloadedAgainNotTakenFromTheCache() throws Exception {
        Path stored = file(root, "doc.txt", "first");
        Path exports = Files.createDirectories(temp.resolve("exports"));
        assertTrue(run(() -> location.renameItem(child(location.getRootItem(), "doc.txt"), exports.toString())).isFinished());

        Files.writeString(stored, "second");
        Files.setLastModifiedTime(stored, FileTime.fromMillis(System.currentTimeMillis() + 60000));
        Files.delete(exports.resolve("doc.txt"));
        AbstractMobileLocationTask again = run(() -> location.renameItem(child(location.getRootItem(), "doc.txt"), exports.toString()));

        assertTrue(again.isFinished(), again.getCurrentStage() + " " + again.getError());
        assertEquals("second", Files.readString(exports.resolve("doc.txt")));
    }

    @Test
    void uploadsAFolderTree() throws Exception {
        file(outside.resolve("tree/sub"), "deep.txt", "deep");
        file(outside.resolve("tree"), "top.txt", "top");

        AbstractMobileLocationTask upload = run(() -> location.createFile(location.getRootItem(), "tree", outside.resolve("tree").toString(), false));

        assertTrue(upload.isFinished(), upload.getCurrentStage().toString());
        assertEquals("deep", Files.readString(root.resolve("tree/sub/deep.txt")));
        assertEquals("top", Files.readString(root.resolve("tree/top.txt")));
    }

    @Test
    void renamesMovesCopiesAndDeletes() throws Exception {
        file(root, "a.txt", "alpha");
        Files.createDirectories(root.resolve("target"));
        MobileLocationItem rootItem = location.getRootItem();

        assertTrue(run(() -> location.renameFile(child(rootItem, "a.txt"), "b.txt")).isFinished());
        assertEquals("alpha", Files.readString(root.resolve("b.txt")));
        assertFalse(Files.exists(root.resolve("a.txt")));

        MobileLocationItem target = child(rootItem, "target");
        assertTrue(run(() -> location.copyItem(location, child(rootItem, "b.txt"), target)).isFinished());
        assertEquals("alpha", Files.readString(root.resolve("target/b.txt")));
        assertTrue(Files.exists(root.resolve("b.txt")));

        Files.createDirectories(root.resolve("moved"));
        assertTrue(run(() -> location.moveItem(location, child(rootItem, "b.txt"), child(rootItem, "moved"))).isFinished());
        assertEquals("alpha", Files.readString(root.resolve("moved/b.txt")));
        assertFalse(Files.exists(root.resolve("b.txt")));

        assertTrue(run(() -> location.deleteItem(child(child(rootItem, "moved"), "b.txt"))).isFinished());
        assertFalse(Files.exists(root.resolve("moved/b.txt")));
    }

    @Test
    void copiesAndMovesAFolderWithItsContent() throws Exception {
        file(root.resolve("src/inner"), "f.txt", "data");
        Files.createDirectories(root.resolve("copies"));
        MobileLocationItem rootItem = location.getRootItem();

        AbstractMobileLocationTask copy = run(() -> location.copyItem(location, child(rootItem, "src"), child(rootItem, "copies")));
        assertTrue(copy.isFinished(), copy.getCurrentStage().toString());
        assertEquals("data", Files.readString(root.resolve("copies/src/inner/f.txt")));
        assertTrue(Files.exists(root.resolve("src/inner/f.txt")));

        Files.createDirectories(root.resolve("moved"));
        AbstractMobileLocationTask move = run(() -> location.moveItem(location, child(rootItem, "src"), child(rootItem, "moved")));
        assertTrue(move.isFinished(), move.getCurrentStage().toString());
        assertEquals("data", Files.readString(root.resolve("moved/src/inner/f.txt")));
        assertFalse(Files.exists(root.resolve("src")));
    }

    @Test
    void encryptsAFolderInPlace() throws Exception {
        file(root.resolve("plain/inner"), "f.txt", "folder content");

        AbstractMobileLocationTask crypt = run(() -> location.restoreItem(child(location.getRootItem(), "plain")));

        assertTrue(crypt.isFinished(), crypt.getCurrentStage() + " " + crypt.getError());
        assertFalse(Files.exists(root.resolve("plain")));
        MobileLocationItem encrypted = child(location.getRootItem(), "plain_encrypted");
        assertTrue(encrypted.isEncrypted());
        Path exports = Files.createDirectories(temp.resolve("exports"));
        AbstractMobileLocationTask download = run(() -> location.renameItem(child(child(encrypted, "inner"), "f.txt"), exports.toString()));
        assertTrue(download.isFinished(), download.getCurrentStage() + " " + download.getError());
        assertEquals("folder content", Files.readString(exports.resolve("f.txt")));
    }

    @Test
    void copiesAFolderFromAnotherLocation() throws Exception {
        nextRoot = Files.createDirectories(temp.resolve("other"));
        file(nextRoot.resolve("photos/2026"), "a.jpg", "jpeg");
        MobileLocation other = MobileLocation.create("Other", StorageType.LOCAL, session);
        other.onAuthenticationSuccess();

        AbstractMobileLocationTask copy = run(() -> location.copyItem(other, child(other.getRootItem(), "photos"), location.getRootItem()));

        assertTrue(copy.isFinished(), copy.getCurrentStage() + " " + copy.getError());
        assertEquals("jpeg", Files.readString(root.resolve("photos/2026/a.jpg")));
        assertTrue(Files.exists(nextRoot.resolve("photos/2026/a.jpg")));
    }

    @Test
    void aFolderCopiedOntoAFolderOfTheSameNameIsMergedWhenTheUserSaysSo() throws Exception {
        file(root.resolve("src"), "new.txt", "new");
        file(root.resolve("dest/src"), "old.txt", "old");
        MobileLocationItem rootItem = location.getRootItem();
        list(child(rootItem, "dest"));
        Object decider = new Object() {
            @Handler
            public void onConflict(ItemAlreadyExistsEvent conflict) {
                assertTrue(conflict.getFlags().contains(ConflictAction.MERGE));
                conflict.getResolver().resolve(ConflictAction.MERGE, false);
            }
        };
        MobileLocationEventBus.getBus().subscribe(decider);
        try {
            AbstractMobileLocationTask copy = run(() -> location.copyItem(location, child(rootItem, "src"), child(rootItem, "dest")));

            // the folder creation that met the existing folder stays failed, so the copy ends
            // finished with a sub-task error; the content lands in the existing folder
            assertTrue(copy.isFinishedWithSubtaskError(), copy.getCurrentStage().toString());
            assertEquals("new", Files.readString(root.resolve("dest/src/new.txt")));
            assertEquals("old", Files.readString(root.resolve("dest/src/old.txt")));
        } finally {
            MobileLocationEventBus.getBus().unsubscribe(decider);
        }
    }

    @Test
    void anUploadOverAnExistingNameEndsInTheConflictError() throws Exception {
        // the first copy is uploaded by the location itself; the second one meets it
        Path first = file(outside, "doc.txt", "old");
        assertTrue(run(() -> location.createFile(location.getRootItem(), "doc.txt", first.toString(), false)).isFinished());
        Path source = file(outside.resolve("again"), "doc.txt", "new");

        AbstractMobileLocationTask upload = run(() -> location.createFile(location.getRootItem(), "doc.txt", source.toString(), false));

        assertTrue(upload.hasFailed());
        assertTrue(upload.getError() instanceof ItemAlreadyExistsError, String.valueOf(upload.getError()));
        assertEquals("old", Files.readString(root.resolve("doc.txt")));
    }

    @Test
    void aCancelledUploadEndsCancelledAndWritesNothing() throws Exception {
        Path source = file(outside, "doc.txt", "abc");
        MobileLocationItem item = new MobileLocationItem(location, location.getRootItem().getStorageId(), location.getRootItem().getId(),
                "doc.txt", 3, false, false);
        item.setFileSystemPath(source.toString());
        UploadTask task = new UploadTask(item);

        task.cancel();
        task.run();

        assertEquals(TaskStatus.CANCELLED, task.getCurrentStage());
        assertFalse(Files.exists(root.resolve("doc.txt")));
    }

    @Test
    void aFolderUploadCancelledBeforeItRunsDoesNotStayRunning() throws Exception {
        Path tree = file(outside.resolve("tree"), "top.txt", "top").getParent();
        MobileLocationItem item = new MobileLocationItem(location, location.getRootItem().getStorageId(), location.getRootItem().getId(),
                "tree", 0, false, true);
        item.setFileSystemPath(tree.toString());
        UploadDirectoryTask task = new UploadDirectoryTask(item);

        task.cancel();
        task.run();

        assertFalse(task.isIdle() || task.isRunning(), String.valueOf(task.getCurrentStage()));
        assertFalse(Files.exists(root.resolve("tree")));
    }

    @Test
    void aTaskErrorFromTheStorageIsReadBackFromItsColumn() throws Exception {
        ErrorPersister column = ErrorPersister.getSingleton();
        Object stored = column.javaToSqlArg(null, new StorageError(new StorageException(HttpStatus.fromInt(507), "quota", "m-1")));

        StorageError read = (StorageError) column.sqlArgToJava(null, stored, 0);

        assertEquals(507, read.getErrorCode());
        assertEquals("quota", read.getApiErrorMessage());
    }

    @Test
    void aTakenFolderNameGetsTheNextFreeNumber() throws Exception {
        Files.createDirectories(root.resolve("new"));
        Files.createDirectories(root.resolve("new (1)"));
        MobileLocationItem rootItem = location.getRootItem();
        list(rootItem);

        assertEquals("new (2)", location.makeUniqueName(rootItem, new RemoteFolder("new", true), new CancelToken()).getDisplayName());
        assertEquals("free", location.makeUniqueName(rootItem, new RemoteFolder("free", true), new CancelToken()).getDisplayName());
    }

    // file-name encryption in the encrypt job: on, the stored name is the Base4K cipher name with
    // .bc, which decrypts back to the plain name; off, the plain name plus .bc
    /** Encrypts secret.txt into the root and returns the one stored name. */
    private String encryptIntoRoot(boolean filenameEncryption) throws Exception {
        session.getSettings().getUserSettings().setFilenameEncryptionEnabled(filenameEncryption);
        Path source = file(outside, "secret.txt", "secret content");
        AbstractMobileLocationTask upload = run(() -> location.createFile(location.getRootItem(), "secret.txt", source.toString(), true));
        assertTrue(upload.isFinished(), upload.getCurrentStage() + " " + upload.getError());

        MobileLocationItem item = child(location.getRootItem(), "secret.txt");
        Path exports = Files.createDirectories(temp.resolve("exports"));
        AbstractMobileLocationTask download = run(() -> location.renameItem(item, exports.toString()));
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

    @Test
    void aFinishedFolderCopyEndsItsRunnerThread() throws Exception {
        Files.createDirectories(root.resolve("src"));
        Files.writeString(root.resolve("src/f.txt"), "data");
        Files.createDirectories(root.resolve("copies"));
        MobileLocationItem rootItem = location.getRootItem();

        AbstractMobileLocationTask copy = run(() -> location.copyItem(location, child(rootItem, "src"), child(rootItem, "copies")));

        assertTrue(copy.isFinished(), copy.getCurrentStage().toString());
        // the task's own executor is not public
        Method executor = ParentedTask.class.getDeclaredMethod("getExecutor");
        executor.setAccessible(true);
        assertTrue(((ExecutorService) executor.invoke(copy)).awaitTermination(5, TimeUnit.SECONDS));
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
