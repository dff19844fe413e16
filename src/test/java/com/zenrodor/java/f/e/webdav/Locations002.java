package com.zenrodor.java.f.e.webdav;

import com.j256.ormlite.table.TableUtils;
import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.location.sync.LocationResultEvent;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.TestLocations;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.StorageType;
import net.engio.mbassy.listener.Handler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Part 002's side of the provider location tests: the platform and database as the app sets them
 * up, its SDK signed in with a new local key-file account (whose keys encrypt), and the way its
 * screens add a location of a cloud provider (MobileLocation.create, updateAuthentication) and do
 * its jobs through the location's own tasks.
 */
public final class Locations002 {
    private static AccountLinker linker;

    private Locations002() {
    }

    /** the platform's folders under temp, a settings database and a signed-in local key-file account */
    public static void start(Path temp) throws Exception {
        // the app's list of locations (MobileLocationCache) makes the locations' table at start
        TableUtils.createTableIfNotExists(TestLocations.database(), MobileLocation.class);
        linker = TestLocations.signedIn(temp, temp.resolve("account.bckey"), "a long pass phrase 42");
    }

    /** a new location of the type, signed in through its provider's flow */
    public static MobileLocation addLocation(StorageType type) throws Exception {
        MobileLocation location = MobileLocation.create(type.name(), type, linker);
        CompletableFuture<LocationResultEvent> result = new CompletableFuture<>();
        Object listener = new Object() {
            @Handler
            public void onResult(LocationResultEvent event) {
                if (event.getMobileLocation() == location) {
                    result.complete(event);
                }
            }
        };
        MobileLocationEventBus.getBus().subscribe(listener);
        try {
            location.updateAuthentication(new CancellationToken());
            LocationResultEvent event = result.get(30, TimeUnit.SECONDS);
            assertNull(event.getError());
            assertEquals("SUCCEEDED", event.getResult().name());
        } finally {
            MobileLocationEventBus.getBus().unsubscribe(listener);
        }
        return location;
    }

    /** submits one task through call and waits until it has ended; it must have finished */
    public static void run(MobileLocation location, String job, Runnable call) throws InterruptedException {
        int before = location.getTasks().size();
        call.run();
        await(location.getTasks().get(before), job);
    }

    private static void await(AbstractMobileLocationTask task, String job) throws InterruptedException {
        for (int i = 0; i < 1500 && (task.isIdle() || task.isRunning()); i++) {
            Thread.sleep(20);
        }
        assertTrue(task.isFinished(), job + ": " + task.getClass().getSimpleName() + " " + task.getState() + " " + task.getError());
    }

    /** the folder's children as the remote listing gives them */
    public static List<String> names(MobileLocation location, MobileLocationItem folder) throws InterruptedException {
        await(location.loadFolder(folder, new ArrayList<>()), "list");
        return location.getChildren(folder).stream().map(MobileLocationItem::getDisplayName).sorted().toList();
    }

    public static MobileLocationItem child(MobileLocation location, MobileLocationItem folder, String name) throws InterruptedException {
        names(location, folder);
        return location.getChildren(folder).stream().filter(item -> item.getDisplayName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + name + " in " + folder.getDisplayName()));
    }

    /**
     * the jobs of a location, each through the location's own task: new folder, encrypted upload,
     * decrypted download, rename, copy, move, delete
     */
    public static void doesTheJobs(MobileLocation location, Path local) throws Exception {
        byte[] plain = ("a line of " + local.getFileName() + "\n").repeat(2000).getBytes(StandardCharsets.UTF_8);
        String file = "secret " + local.getFileName() + ".txt";
        Path source = Files.write(Files.createDirectories(local).resolve(file), plain);
        Path exports = Files.createDirectories(local.resolve("exports"));
        MobileLocationItem root = location.getRootFolder();

        // the servers keep one tree for several providers: a folder of the location's own
        String name = "jobs " + local.getFileName();
        run(location, "new folder", () -> location.createFolder(root, name, false));
        MobileLocationItem jobs = child(location, root, name);
        run(location, "encrypted upload", () -> location.uploadFile(jobs, file, source.toString(), true));
        MobileLocationItem secret = child(location, jobs, file);
        assertTrue(secret.isEncrypted());
        run(location, "download", () -> location.setLocalPath(secret, exports.toString()));
        assertArrayEquals(plain, Files.readAllBytes(exports.resolve(file)));

        run(location, "rename", () -> location.renameItem(secret, "renamed.txt"));
        run(location, "new folder", () -> location.createFolder(jobs, "copies", false));
        run(location, "new folder", () -> location.createFolder(jobs, "moved", false));
        MobileLocationItem renamed = child(location, jobs, "renamed.txt");
        MobileLocationItem copies = child(location, jobs, "copies");
        MobileLocationItem moved = child(location, jobs, "moved");
        // a provider without copy (Amazon Cloud Drive) is not offered it
        boolean copy = location.getCloudFacade().supports(Capability.COPY_FILE);
        if (copy) {
            run(location, "copy", () -> location.copyItem(location, renamed, copies));
        }
        run(location, "move", () -> location.moveItem(location, renamed, moved));
        assertEquals(List.of("copies", "moved"), names(location, jobs));
        assertEquals(copy ? List.of("renamed.txt") : List.of(), names(location, copies));

        MobileLocationItem movedFile = child(location, moved, "renamed.txt");
        run(location, "delete", () -> location.deleteItem(movedFile));
        assertEquals(List.of(), names(location, moved));
    }
}
