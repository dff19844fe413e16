package com.zenrodor.java.egnyte;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.f.e.webdav.Locations002;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.storage.CredentialSettings;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.ui.util.platform.ProviderConfig;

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
import java.util.stream.Stream;

/*
 * Part 002's group B providers as its screens add them (MobileLocation.create and
 * updateAuthentication: Egnyte's domain and implicit grant, SugarSync's name and password, hubiC's
 * authorize page and Swift credentials, HiDrive's code and MagentaCLOUD's Telekom sign-in, against
 * stubs/providers/ProviderServer.java and stubs/providers-b/HiDriveServer.java), then the
 * location's own tasks: list, create a folder, upload a file encrypted, download it decrypted to
 * the same bytes, rename, copy (not offered by Amazon Cloud Drive), move and delete. Amazon Cloud
 * Drive and Orange sign in through the authorize page.
 */
class ProviderLocations002Test {

    static ProviderStandIn standIn;
    static Process hiDrive;
    static Path hiDriveRoot;

    @TempDir
    static Path temp;

    @BeforeAll
    static void start() throws Exception {
        standIn = ProviderStandIn.start();
        standIn.input = "zenrodor.egnyte.com";
        for (String key : new String[]{"access_key_id", "private_access_key", "application"}) {
            System.setProperty(CredentialSettings.PREFIX + "sugarsync." + key, key + "-value");
        }
        System.setProperty(CredentialSettings.PREFIX + "telekom.compact_client_id", "compact-client");
        System.setProperty(CredentialSettings.PREFIX + "telekom.compact_client_secret", "compact-secret");
        hiDriveRoot = Files.createTempDirectory("hidrive-stand-in");
        hiDrive = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File("stubs/providers-b/HiDriveServer.java").getAbsolutePath(), "--port", "0", "--root", hiDriveRoot.toString(),
                "--redirect-uri", ProviderStandIn.REDIRECT_URI).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(hiDrive.getInputStream(), StandardCharsets.UTF_8));
        reader.readLine();
        System.setProperty(HostMapping.PROPERTY, System.getProperty(HostMapping.PROPERTY) + "," + reader.readLine().substring("-Dzenrodor.hosts=".length()));
        ServiceLocator.instance = new ProviderConfig();
        // after the stand-in, whose platform is a plainer one
        Locations002.start(temp);
    }

    @AfterAll
    static void stop() throws Exception {
        hiDrive.destroy();
        hiDrive.waitFor();
        standIn.stop();
        System.clearProperty(CredentialSettings.PREFIX + "telekom.compact_client_id");
        System.clearProperty(CredentialSettings.PREFIX + "telekom.compact_client_secret");
        try (Stream<Path> paths = Files.walk(hiDriveRoot)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        for (String key : new String[]{"access_key_id", "private_access_key", "application"}) {
            System.clearProperty(CredentialSettings.PREFIX + "sugarsync." + key);
        }
    }

    @ParameterizedTest
    @EnumSource(names = {"STRATO", "MAGENTACLOUD", "EGNYTE", "ORANGE", "AMAZONCLOUDDRIVE", "SUGARSYNC", "HUBIC"})
    void addsTheLocationAndDoesTheJobs(StorageType type) throws Exception {
        try (ProviderPrompts user = new ProviderPrompts(false, "stand-in@sugarsync.example", "secret")) {
            Locations002.doesTheJobs(Locations002.addLocation(type), temp.resolve(type.name()));
        }
    }
}
