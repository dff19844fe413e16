package com.zenrodor.java.cloud.client;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.crypto.TestKeyHolders;
import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.events.LocationUpdateEvent;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.protection.SessionStateHolder;
import com.zenrodor.java.protection.UnlockedSessions;
import com.zenrodor.java.storage.CredentialSettings;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.support.Environment;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.ui.database.DatabaseCrypto;
import com.zenrodor.java.ui.util.dialogs.FileOperations;
import com.zenrodor.java.ui.util.local.LocalPathFactory;
import io.reactivex.schedulers.Schedulers;
import net.engio.mbassy.listener.Handler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A signed-in session with its settings database and platform, and the window's way to add a
 * location of a cloud provider and do its jobs through the location's own tasks (what
 * AppSession.initLocation and the browser do), for the provider location tests.
 */
public final class Locations {
    private static SessionStateHolder session;

    private Locations() {
    }

    /** the settings database, the platform (downloads and cache under temp) and a signed-in session */
    public static void start(Path temp) throws Exception {
        JdbcConnectionSource database = new JdbcConnectionSource("jdbc:sqlite:" + temp.resolve("zenrodor.db"));
        Codec codec = new DatabaseCrypto();
        DatabaseManager.manager = new DatabaseProvider() {
            public ConnectionSource getConnectionSource() {
                return database;
            }

            public Codec getCodec() {
                return codec;
            }
        };
        Path cache = Files.createDirectories(temp.resolve("cache"));
        AppInfo.provider = TestPlatform.of(Map.ofEntries(Map.entry("isDebug", a -> false), Map.entry("isTestMode", a -> false),
                Map.entry("isDesktop", a -> false), Map.entry("isFreeVersion", a -> true), Map.entry("getInternalsDirectory", a -> "test-device"),
                Map.entry("getTempDirectory", a -> cache.toString()),
                Map.entry("getMainScheduler", a -> Schedulers.trampoline()), Map.entry("getIoScheduler", a -> Schedulers.io())));
        Platform2.environment = (Environment) AppInfo.provider;
        LocalFile.fileFactory = new LocalPathFactory();
        FileUtils.fileCopier = new FileOperations();
        session = UnlockedSessions.of(TestKeyHolders.user("user-1", TestKeyHolders.newKeyHolder("password")));
    }

    /** the window's way: a new location for the type, signed in through its provider's flow */
    public static MobileLocation addLocation(StorageType type) throws Exception {
        MobileLocation location = MobileLocation.create(type.name(), type, session);
        CompletableFuture<LocationUpdateEvent> result = new CompletableFuture<>();
        Object listener = new Object() {
            @Handler
            public void onResult(LocationUpdateEvent event) {
                if (event.getMobileLocation() == location) {
                    result.complete(event);
                }
            }
        };
        MobileLocationEventBus.getBus().subscribe(listener);
        try {
            location.updateCredentials(new CancelToken());
            LocationUpdateEvent event = result.get(30, TimeUnit.SECONDS);
            assertNull(event.getException());
            assertEquals("SUCCEEDED", event.getStatus().name());
        } finally {
            MobileLocationEventBus.getBus().unsubscribe(listener);
        }
        return location;
    }

    public static List<String> names(MobileLocation location, MobileLocationItem folder) {
        return location.listChildren(folder, CacheSource.REMOTE, SortOrder.AZ, new CancelToken()).blockingSingle().stream()
                .map(MobileLocationItem::getDisplayName).toList();
    }

    public static MobileLocationItem child(MobileLocation location, MobileLocationItem folder, String name) {
        return location.listChildren(folder, CacheSource.REMOTE, SortOrder.AZ, new CancelToken()).blockingSingle().stream()
                .filter(i -> i.getDisplayName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + name + " in " + folder.getDisplayName()));
    }

    /** runs the call that submits one task of the location and waits until it has ended; it must have finished */
    public static void run(MobileLocation location, String job, Runnable call) throws InterruptedException {
        int before = location.getRecentTasks().size();
        call.run();
        AbstractMobileLocationTask task = location.getRecentTasks().get(before);
        long end = System.currentTimeMillis() + 30000;
        while ((task.isIdle() || task.isRunning()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(task.isFinished(), job + ": " + task.getCurrentStage() + " " + task.getError());
    }

    /** the jobs of a location, each through the location's own task */
    public static void doesTheJobs(MobileLocation location, Path local) throws Exception {
        byte[] plain = ("a line of " + local.getFileName() + "\n").repeat(2000).getBytes(StandardCharsets.UTF_8);
        Path source = Files.write(Files.createDirectories(local).resolve("secret.txt"), plain);
        Path exports = Files.createDirectories(local.resolve("exports"));
        MobileLocationItem root = location.getRootItem();

        // the stand-ins keep one tree for several providers: a folder of the location's own
        String name = "jobs " + local.getFileName();
        run(location, "new folder", () -> location.createDirectory(root, name, false));
        MobileLocationItem jobs = child(location, root, name);
        run(location, "encrypted upload", () -> location.createFile(jobs, "secret.txt", source.toString(), true));
        MobileLocationItem secret = child(location, jobs, "secret.txt");
        assertTrue(secret.isEncrypted());
        run(location, "download", () -> location.renameItem(secret, exports.toString()));
        assertArrayEquals(plain, Files.readAllBytes(exports.resolve("secret.txt")));

        run(location, "rename", () -> location.renameFile(secret, "renamed.txt"));
        run(location, "new folder", () -> location.createDirectory(jobs, "copies", false));
        run(location, "new folder", () -> location.createDirectory(jobs, "moved", false));
        // a provider without copy (Amazon Cloud Drive) is not offered it
        boolean copies = location.getRootFolder().isAllowed(Capability.COPY_FILE);
        if (copies) {
            run(location, "copy", () -> location.copyItem(location, child(location, jobs, "renamed.txt"), child(location, jobs, "copies")));
        }
        run(location, "move", () -> location.moveItem(location, child(location, jobs, "renamed.txt"), child(location, jobs, "moved")));
        assertEquals(List.of("copies", "moved"), names(location, jobs));
        assertEquals(copies ? List.of("renamed.txt") : List.of(), names(location, child(location, jobs, "copies")));

        run(location, "delete", () -> location.deleteItem(child(location, child(location, jobs, "moved"), "renamed.txt")));
        assertEquals(List.of(), names(location, child(location, jobs, "moved")));
    }
}
