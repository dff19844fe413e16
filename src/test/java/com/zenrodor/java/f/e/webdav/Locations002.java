package com.zenrodor.java.f.e.webdav;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.SdkEventListener;
import com.zenrodor.java.core.SettingsBuilder;
import com.zenrodor.java.core.SettingsDao;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.events.AuthEvent;
import com.zenrodor.java.events.ProgressEvent;
import com.zenrodor.java.location.sync.LocationResultEvent;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.support.Crypto;
import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.support.DatabaseProvider;
import com.zenrodor.java.support.Environment;
import com.zenrodor.java.support.Platform2;
import net.engio.mbassy.listener.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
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
        if (AppInfo.provider == null) {
            AppInfo.provider = TestPlatform.release();
        }
        Path cache = Files.createDirectories(temp.resolve("cache"));
        Path tmp = Files.createDirectories(temp.resolve("tmp"));
        Platform2.environment = (Environment) Proxy.newProxyInstance(Locations002.class.getClassLoader(), new Class<?>[]{Environment.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCachePath": return cache.toString();
                        case "getTempDirectory": return tmp.toString();
                        case "openInputStream": return new FileInputStream((String) args[0]);
                        case "openOutputStream": return new FileOutputStream((String) args[0]);
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        File database = File.createTempFile("mobile-location", ".sqlite");
        database.deleteOnExit();
        JdbcConnectionSource connection = new JdbcConnectionSource("jdbc:sqlite:" + database);
        Crypto plain = new Crypto() {
            public String encrypt2(String value) { return value; }
            public String decrypt(String value) { return value; }
        };
        DatabaseLocator.provider = new DatabaseProvider() {
            public ConnectionSource getConnectionSource() { return connection; }
            public Crypto getCrypto() { return plain; }
        };
        DatabaseManager.manager = new com.zenrodor.java.core.DatabaseProvider() {
            public ConnectionSource getConnectionSource() { return connection; }
            public Codec getCodec() { return null; }
        };
        // the app's list of locations (MobileLocationCache) makes the locations' table at start
        TableUtils.createTableIfNotExists(connection, MobileLocation.class);
        linker = signedIn(temp.resolve("account.bckey"), "a long pass phrase 42");
    }

    /** the SDK as the app builds it, signed in with a new local key-file account */
    private static AccountLinker signedIn(Path keyFile, String password) throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // the SDK may ask for the sign-in while it is being built: the answer waits for it
        CompletableFuture<AccountLinker> created = new CompletableFuture<>();
        SdkEventListener events = (SdkEventListener) Proxy.newProxyInstance(Locations002.class.getClassLoader(), new Class<?>[]{SdkEventListener.class},
                (proxy, method, args) -> {
                    Object event = args == null ? null : args[0];
                    switch (method.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == event;
                        case "onSessionStarted": started.countDown(); return null;
                        case "onEventStarted":
                            if (event instanceof AuthEvent) {
                                new Thread(() -> {
                                    // the engine tells of the request just before it enters that state
                                    while (!(created.join().getState() instanceof AuthEvent)) {
                                        Thread.onSpinWait();
                                    }
                                    created.join().login("local@vault.example", password, false, keyFile.toString());
                                }).start();
                            } else if (event instanceof ProgressEvent) {
                                new Thread(() -> ((ProgressEvent) event).notifyListener(password, false)).start();
                            }
                            return null;
                        default: return null;
                    }
                });
        String[] data = new String[1];
        SettingsDao store = new SettingsDao() {
            public String getSettingsData() { return data[0]; }
            public void setSettingsData(String settingsData) { data[0] = settingsData; }
            public void clear() { data[0] = null; }
        };
        AccountLinker sdk = new SettingsBuilder().setPlatform("test", "test").setSettingsStore(store).build(events);
        created.complete(sdk);
        sdk.createLocalAccount(keyFile.toString(), password, new CancellationToken());
        sdk.start();
        assertTrue(started.await(60, TimeUnit.SECONDS), "the local account did not sign in: " + sdk.getState());
        return sdk;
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
        boolean copy = location.getRootInfo().supports(Capability.COPY_FILE);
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
