/*
 * Test helpers: a 002 MobileLocation on a local folder (platform, database and provider set up as
 * the app does, the database in its own temporary file) and the 002 SDK it encrypts with.
 */
package com.zenrodor.java.mobilelocation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.cloud.ServiceAccess;
import com.zenrodor.java.cloud.ServiceLocator;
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
import com.zenrodor.java.localstorage.LocalStorageAccount;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.support.Crypto;
import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.support.DatabaseProvider;
import com.zenrodor.java.support.Environment;
import com.zenrodor.java.support.Platform2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TestLocations {

    /** The e-mail a local key-file account signs in with. */
    static final String LOCAL_EMAIL = "local@vault.example";

    private TestLocations() {
    }

    /** A new location whose root is the folder root (cache and temporary files under temp). */
    static MobileLocation local(Path temp, Path root, AccountLinker linker) throws Exception {
        environment(temp);
        database();
        ObjectMapper json = new ObjectMapper();
        LocalStorageAccount account = json.readValue("{\"local\":{\"rootId\":" + json.writeValueAsString(root.toString()) + "}}", LocalStorageAccount.class);
        ServiceLocator.instance = (ServiceAccess) Proxy.newProxyInstance(TestLocations.class.getClassLoader(), new Class<?>[]{ServiceAccess.class},
                (proxy, method, args) -> "getProviderRegistry".equals(method.getName()) ? account : null);

        MobileLocation location = MobileLocation.create("Local", StorageType.LOCAL, linker);
        location.updateAuthentication(new CancellationToken());
        return location;
    }

    /** The app's database in a temporary file of its own, its values kept plain. */
    public static JdbcConnectionSource database() throws Exception {
        System.setProperty("com.j256.ormlite.logger.level", "ERROR");
        // the database stays outside the temporary folder: tasks may still write while it is removed
        File database = File.createTempFile("mobile-location", ".sqlite");
        database.deleteOnExit();
        JdbcConnectionSource connection = new JdbcConnectionSource("jdbc:sqlite:" + database);
        Crypto plain = new Crypto() {
            public String encrypt(String value) { return value; }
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
        return connection;
    }

    /** The platform's folders (cache and temporary files under temp) and file access. */
    static void environment(Path temp) throws Exception {
        platform();
        Path cache = Files.createDirectories(temp.resolve("cache"));
        Path tmp = Files.createDirectories(temp.resolve("tmp"));
        Platform2.environment = (Environment) Proxy.newProxyInstance(TestLocations.class.getClassLoader(), new Class<?>[]{Environment.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCachePath": return cache.toString();
                        case "getTempDirectory": return tmp.toString();
                        case "openInputStream": return new FileInputStream((String) args[0]);
                        case "openOutputStream": return new FileOutputStream((String) args[0]);
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    /** A release platform, so that the logger of the code under test stays quiet. */
    private static void platform() {
        if (AppInfo.provider == null) {
            AppInfo.provider = TestPlatform.release();
        }
    }

    /** The 002 SDK as the app builds it, telling events of the engine's state. */
    static AccountLinker linker(SdkEventListener events) {
        platform();
        String[] data = new String[1];
        SettingsDao store = new SettingsDao() {
            public String getSettingsData() { return data[0]; }
            public void setSettingsData(String settingsData) { data[0] = settingsData; }
            public void clear() { data[0] = null; }
        };
        return new SettingsBuilder().setPlatform("test", "test").setSettingsStore(store).build(events);
    }

    /** The SDK with no account signed in (plain items need none). */
    static AccountLinker linker() {
        return linker(events((name, event) -> { }));
    }

    /** A listener that hands each call (method name, event or null) to calls. */
    private static SdkEventListener events(java.util.function.BiConsumer<String, Object> calls) {
        return (SdkEventListener) Proxy.newProxyInstance(TestLocations.class.getClassLoader(), new Class<?>[]{SdkEventListener.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "test events";
                        default:
                            calls.accept(method.getName(), args == null ? null : args[0]);
                            return null;
                    }
                });
    }

    /** The SDK signed in with a new local key-file account: its keys encrypt the location's files. */
    public static AccountLinker signedIn(Path temp, Path keyFile, String password) throws Exception {
        environment(temp);
        CountDownLatch started = new CountDownLatch(1);
        AccountLinker[] linker = new AccountLinker[1];
        linker[0] = linker(events((name, event) -> {
            if ("onSessionStarted".equals(name)) {
                started.countDown();
            } else if ("onEventStarted".equals(name) && event instanceof AuthEvent) {
                new Thread(() -> {
                    // the engine tells of the request just before it enters that state
                    while (!(linker[0].getState() instanceof AuthEvent)) {
                        Thread.onSpinWait();
                    }
                    linker[0].login(LOCAL_EMAIL, password, false, keyFile.toString());
                }).start();
            } else if ("onEventStarted".equals(name) && event instanceof ProgressEvent) {
                new Thread(() -> ((ProgressEvent) event).notifyListener(password, false)).start();
            }
        }));
        linker[0].createLocalAccount(keyFile.toString(), password, new CancellationToken());
        linker[0].start();
        if (!started.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the local account did not sign in: " + linker[0].getState());
        }
        return linker[0];
    }

    /** Waits (at most 30 s, on a loaded machine) until the task has ended. */
    static AbstractMobileLocationTask await(AbstractMobileLocationTask task) throws InterruptedException {
        for (int i = 0; i < 1500 && (task.isIdle() || task.isRunning()); i++) {
            Thread.sleep(20);
        }
        return task;
    }
}
