package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.location.sync.ItemsEvent;
import com.zenrodor.java.mobilelocation.task.error.ConflictError;
import com.zenrodor.java.mobilelocation.task.file.CreateFolderTask;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import net.engio.mbassy.listener.Handler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 002's MobileLocation on a local folder: its own tasks list, create, upload, download, copy,
 * move, rename and delete; a name conflict and a cancelled task end in the tasks' own errors.
 */
class MobileLocation002Test {

    @TempDir
    Path temp;

    private Path root;
    private MobileLocation location;

    @BeforeEach
    void setUp() throws Exception {
        root = Files.createDirectories(temp.resolve("root"));
        location = TestLocations.local(temp, root, TestLocations.linker());
    }

    private AbstractMobileLocationTask last() {
        List<AbstractMobileLocationTask> tasks = location.getTasks();
        return tasks.get(tasks.size() - 1);
    }

    private static AbstractMobileLocationTask await(AbstractMobileLocationTask task) throws InterruptedException {
        return TestLocations.await(task);
    }

    private MobileLocationItem child(MobileLocationItem folder, String name) {
        return location.getChildren(folder).stream().filter(item -> item.getDisplayName().equals(name)).findFirst().orElse(null);
    }

    private List<String> names(MobileLocationItem folder) {
        return location.getChildren(folder).stream().map(MobileLocationItem::getDisplayName).sorted().collect(Collectors.toList());
    }

    @Test
    void listsAFolder() throws Exception {
        Files.write(root.resolve("a.txt"), "a".getBytes());
        Files.createDirectory(root.resolve("sub"));

        AbstractMobileLocationTask task = await(location.loadFolder(location.getRootFolder(), new ArrayList<>()));

        assertTrue(task.isFinished());
        assertEquals(List.of("a.txt", "sub"), names(location.getRootFolder()));
        assertTrue(child(location.getRootFolder(), "sub").isDirectory());
    }

    @Test
    void createsAFolder() throws Exception {
        location.createFolder(location.getRootFolder(), "docs", false);

        assertTrue(await(last()).isFinished());
        assertTrue(Files.isDirectory(root.resolve("docs")));
        assertEquals(root.resolve("docs").toString(), child(location.getRootFolder(), "docs").getStorageId());
    }

    @Test
    void uploadsAFileAndDownloadsItBack() throws Exception {
        Path source = Files.write(temp.resolve("report.bin"), "x".repeat(10000).getBytes());
        Path out = Files.createDirectories(temp.resolve("out"));

        location.uploadFile(location.getRootFolder(), "report.bin", source.toString(), false);
        assertTrue(await(last()).isFinished());
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(root.resolve("report.bin")));

        location.setLocalPath(child(location.getRootFolder(), "report.bin"), out.toString());
        assertTrue(await(last()).isFinished());
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(out.resolve("report.bin")));
    }

    @Test
    void uploadsAndCopiesAFolderTree() throws Exception {
        Path source = Files.createDirectories(temp.resolve("tree/inner"));
        Files.write(source.resolve("leaf.txt"), "leaf".getBytes());
        Files.write(source.getParent().resolve("top.txt"), "top".getBytes());

        location.uploadFile(location.getRootFolder(), "tree", source.getParent().toString(), false);
        assertTrue(await(last()).isFinished());
        assertEquals("leaf", Files.readString(root.resolve("tree/inner/leaf.txt")));
        assertEquals("top", Files.readString(root.resolve("tree/top.txt")));

        Files.createDirectory(root.resolve("backup"));
        await(location.loadFolder(location.getRootFolder(), new ArrayList<>()));
        location.copyItem(location, child(location.getRootFolder(), "tree"), child(location.getRootFolder(), "backup"));
        assertTrue(await(last()).isFinished(), () -> last().getState() + " " + last().getError());
        // the folder copy queues its files' copies as it walks the tree: the last may end after it
        Path leaf = root.resolve("backup/tree/inner/leaf.txt");
        for (int i = 0; i < 500 && !(Files.exists(leaf) && Files.size(leaf) == 4); i++) {
            Thread.sleep(20);
        }
        assertEquals("leaf", Files.readString(leaf));
    }

    @Test
    void copiesAFolderIntoOneOfTheSameNameWhenTheUserMerges() throws Exception {
        Path source = Files.createDirectories(root.resolve("tree/inner"));
        Files.write(source.resolve("leaf.txt"), "leaf".getBytes());
        Files.createDirectories(root.resolve("backup/tree"));
        await(location.loadFolder(location.getRootFolder(), new ArrayList<>()));
        MobileLocationItem backup = child(location.getRootFolder(), "backup");
        await(location.loadFolder(backup, new ArrayList<>()));
        Object user = new Object() {
            @Handler
            public void onItemsEvent(ItemsEvent event) {
                if (event.getTarget() != null) {
                    event.getTarget().handle(ConflictResolution.MERGE, false);
                }
            }
        };
        MobileLocationEventBus.getBus().subscribe(user);
        try {
            location.copyItem(location, child(location.getRootFolder(), "tree"), backup);

            // the merged folder's children wait for it as their parent
            Path leaf = root.resolve("backup/tree/inner/leaf.txt");
            for (int i = 0; i < 500 && !(Files.exists(leaf) && Files.size(leaf) == 4); i++) {
                Thread.sleep(20);
            }
            assertEquals("leaf", Files.readString(leaf));
        } finally {
            MobileLocationEventBus.getBus().unsubscribe(user);
        }
    }

    /** f.txt and the folder dir in the root, both listed. */
    private MobileLocationItem listedFileAndFolder() throws Exception {
        Files.write(root.resolve("f.txt"), "data".getBytes());
        Files.createDirectory(root.resolve("dir"));
        await(location.loadFolder(location.getRootFolder(), new ArrayList<>()));
        return child(location.getRootFolder(), "dir");
    }

    @Test
    void copiesAFile() throws Exception {
        MobileLocationItem dir = listedFileAndFolder();

        location.copyItem(location, child(location.getRootFolder(), "f.txt"), dir);

        assertTrue(await(last()).isFinished());
        assertEquals("data", Files.readString(root.resolve("dir/f.txt")));
        assertEquals("data", Files.readString(root.resolve("f.txt")));
        assertEquals(List.of("f.txt"), names(dir));
    }

    @Test
    void movesAFile() throws Exception {
        MobileLocationItem dir = listedFileAndFolder();

        location.moveItem(location, child(location.getRootFolder(), "f.txt"), dir);

        assertTrue(await(last()).isFinished());
        assertEquals("data", Files.readString(root.resolve("dir/f.txt")));
        assertFalse(Files.exists(root.resolve("f.txt")));
        assertNull(child(location.getRootFolder(), "f.txt"));
    }

    @Test
    void renamesAFile() throws Exception {
        listedFileAndFolder();

        location.renameItem(child(location.getRootFolder(), "f.txt"), "g.txt");

        assertTrue(await(last()).isFinished());
        assertEquals("data", Files.readString(root.resolve("g.txt")));
        assertFalse(Files.exists(root.resolve("f.txt")));
        assertEquals(List.of("dir", "g.txt"), names(location.getRootFolder()));
    }

    @Test
    void deletesAFile() throws Exception {
        listedFileAndFolder();

        location.deleteItem(child(location.getRootFolder(), "f.txt"));

        assertTrue(await(last()).isFinished());
        assertFalse(Files.exists(root.resolve("f.txt")));
        assertNull(child(location.getRootFolder(), "f.txt"));
    }

    @Test
    void aFolderNameThatExistsEndsInAConflictAndAsksTheUser() throws Exception {
        Files.createDirectory(root.resolve("docs"));
        List<ItemsEvent> asked = new CopyOnWriteArrayList<>();
        Object listener = new Object() {
            @Handler
            public void onItemsEvent(ItemsEvent event) {
                asked.add(event);
            }
        };
        MobileLocationEventBus.getBus().subscribe(listener);
        try {
            location.createFolder(location.getRootFolder(), "docs", false);
            AbstractMobileLocationTask task = await(last());

            assertTrue(task.isFailedWithError());
            assertInstanceOf(ConflictError.class, task.getError());
            assertInstanceOf(ItemAlreadyExistsError.class, task.getError());
            for (int i = 0; i < 250 && asked.isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals("docs", asked.get(0).getItem().getDisplayName());
        } finally {
            MobileLocationEventBus.getBus().unsubscribe(listener);
        }
    }

    @Test
    void storedTasksComeBackAsTheirOwnTypeAndAnInterruptedOneAsFailed() throws Exception {
        location.createFolder(location.getRootFolder(), "docs", false);
        AbstractMobileLocationTask done = await(last());
        MobileLocationItem later = new MobileLocationItem(location, location.getRootFolder().getStorageId(), location.getRootFolder().getId(), "later", 0L, false, true);
        CreateFolderTask interrupted = new CreateFolderTask(later);

        List<AbstractMobileLocationTask> restored = location.getTaskRepository().findByMobileLocation(location);

        AbstractMobileLocationTask restoredDone = restored.stream().filter(done::equals).findFirst().orElseThrow();
        AbstractMobileLocationTask restoredInterrupted = restored.stream().filter(interrupted::equals).findFirst().orElseThrow();
        assertInstanceOf(CreateFolderTask.class, restoredDone);
        assertTrue(restoredDone.isFinished());
        assertEquals("docs", ((CreateFolderTask) restoredDone).getItem().getDisplayName());
        assertTrue(restoredInterrupted.isFailedWithError());
        assertInstanceOf(GeneralError.class, restoredInterrupted.getError());
    }

    @Test
    void aCancelledTaskEndsCancelledAndCreatesNothing() throws Exception {
        MobileLocationItem item = new MobileLocationItem(location, location.getRootFolder().getStorageId(), location.getRootFolder().getId(), "never", 0L, false, true);
        CreateFolderTask task = new CreateFolderTask(item);

        task.cancel();
        task.run();

        assertTrue(task.isCancelled());
        assertFalse(Files.exists(root.resolve("never")));
        assertTrue(item.isCacheOnly());
    }
}
