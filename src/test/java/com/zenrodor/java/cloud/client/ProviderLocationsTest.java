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

/*
 * Group B's providers as the window adds them (AppSession.initLocation: MobileLocation.create and
 * updateCredentials, which signs in through the provider's own flow against the stand-ins
 * stubs/providers/ProviderServer.java and stubs/providers-b/HiDriveServer.java), then the
 * location's own tasks: list (HiDrive's root also lists its Public folder, which opens), create a
 * folder, upload a file encrypted, download it decrypted to the same bytes, rename, copy, move
 * and delete.
 * Amazon Cloud Drive offers no copy, so its location is not asked to copy.
 */
class ProviderLocationsTest {

    static ProviderStandIn standIn;
    static Process hiDrive;
    static Path hiDriveRoot;

    @TempDir
    static Path temp;

    @BeforeAll
    static void start() throws Exception {
        standIn = ProviderStandIn.start();
        // after the stand-in, whose platform is a plainer one
        Locations.start(temp);
        standIn.input = "https://zenrodor.egnyte.com/";
        standIn.credentials = new String[]{"stand-in@sugarsync.example", "secret"};
        hiDriveRoot = Files.createTempDirectory("hidrive-stand-in");
        hiDrive = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File("stubs/providers-b/HiDriveServer.java").getAbsolutePath(), "--port", "0", "--root", hiDriveRoot.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(hiDrive.getInputStream(), StandardCharsets.UTF_8));
        reader.readLine();
        System.setProperty(HostMapping.PROPERTY, System.getProperty(HostMapping.PROPERTY) + "," + reader.readLine().substring("-Dzenrodor.hosts=".length()));
        for (String key : new String[]{"idm_client_id", "idm_client_secret", "magenta_client_id", "magenta_client_secret"}) {
            System.setProperty(CredentialSettings.PREFIX + "telekom." + key, key + "-value");
        }
        for (String key : new String[]{"accesKeyId", "privateAccessKey", "appId"}) {
            System.setProperty(CredentialSettings.PREFIX + "sugarsync." + key, key + "-value");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        hiDrive.destroy();
        hiDrive.waitFor();
        standIn.stop();
        for (String key : new String[]{"idm_client_id", "idm_client_secret", "magenta_client_id", "magenta_client_secret"}) {
            System.clearProperty(CredentialSettings.PREFIX + "telekom." + key);
        }
        for (String key : new String[]{"accesKeyId", "privateAccessKey", "appId"}) {
            System.clearProperty(CredentialSettings.PREFIX + "sugarsync." + key);
        }
        try (Stream<Path> paths = Files.walk(hiDriveRoot)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @ParameterizedTest
    @EnumSource(names = {"STRATO", "MAGENTACLOUD", "HUBIC", "AMAZONCLOUDDRIVE", "EGNYTE", "YANDEX", "ORANGE", "SUGARSYNC"})
    void addsTheLocationThroughItsSignInAndDoesTheJobs(StorageType type) throws Exception {
        MobileLocation location = Locations.addLocation(type);
        if (type == StorageType.STRATO) {
            // HiDrive's root lists the Public entry, which opens to the public folder
            Files.writeString(hiDriveRoot.resolve("public/notice.txt"), "x");
            assertEquals(List.of("notice.txt"), Locations.names(location, Locations.child(location, location.getRootItem(), "Public")));
        }
        Locations.doesTheJobs(location, temp.resolve(type.name()));
    }
}
